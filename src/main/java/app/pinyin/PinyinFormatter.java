package app.pinyin;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Formats one raw dictionary entry such as "lu:4" (tone number last, "u:" for ü) by the tone,
 * ü and case options of the format.
 */
abstract class PinyinFormatter {
    private static final String VOWELS = "aeiouv";
    private static final String[] MARKED = {"āáǎà", "ēéěè", "īíǐì", "ōóǒò", "ūúǔù", "ǖǘǚǜ"};

    static String formatSingle(String pinyin, HanyuPinyinOutputFormat format)
            throws BadHanyuPinyinOutputFormatCombination {
        HanyuPinyinToneType tone = format.getToneType();
        HanyuPinyinVCharType vChar = format.getVCharType();
        if (tone == HanyuPinyinToneType.WITH_TONE_MARK && vChar != HanyuPinyinVCharType.WITH_U_UNICODE) {
            throw new BadHanyuPinyinOutputFormatCombination("tone marks need WITH_U_UNICODE");
        }
        String s = pinyin.toLowerCase();
        if (tone == HanyuPinyinToneType.WITHOUT_TONE) {
            s = s.replaceAll("[1-5]", "");
        } else if (tone == HanyuPinyinToneType.WITH_TONE_MARK) {
            s = markTone(s.replace("u:", "v"));
        }
        if (vChar == HanyuPinyinVCharType.WITH_V) {
            s = s.replace("u:", "v");
        } else if (vChar == HanyuPinyinVCharType.WITH_U_UNICODE) {
            s = s.replace("u:", "ü");
        }
        return format.getCaseType() == HanyuPinyinCaseType.UPPERCASE ? s.toUpperCase() : s;
    }

    /** "zhong1" gives "zhōng"; the mark goes on a, else e, else the o of "ou", else the last vowel. */
    private static String markTone(String s) {
        char last = s.isEmpty() ? ' ' : s.charAt(s.length() - 1);
        if (last < '1' || last > '5') {
            return s.replace('v', 'ü');
        }
        String body = s.substring(0, s.length() - 1);
        int at = body.indexOf('a');
        if (at < 0) at = body.indexOf('e');
        if (at < 0) at = body.indexOf("ou");
        if (at < 0) {
            for (int i = body.length() - 1; i >= 0 && at < 0; i--) {
                if (VOWELS.indexOf(body.charAt(i)) >= 0) at = i;
            }
        }
        if (at >= 0 && last != '5') {
            char marked = MARKED[VOWELS.indexOf(body.charAt(at))].charAt(last - '1');
            body = body.substring(0, at) + marked + body.substring(at + 1);
        }
        return body.replace('v', 'ü');
    }
}
