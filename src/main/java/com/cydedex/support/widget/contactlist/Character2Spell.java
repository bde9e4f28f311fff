/*
 * Converts Chinese text to pinyin with pinyin4j, in three forms: the full lowercase spelling
 * without tones, the first letter of the first character, or the first letter of each character.
 * Every method clears and refills the one static StringBuffer and then returns it as a String, so
 * each call overwrites the buffer contents left by the previous call. Characters with a code above
 * 128 are looked up; all others are copied through unchanged.
 */
package com.cydedex.support.widget.contactlist;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class Character2Spell {

    /**
     * Shared by all three methods; each method calls setLength(0) first so output from an earlier
     * call never leaks in.
     */
    public static StringBuffer sb = new StringBuffer();


    /**
     * 返回中文的拼音
     */
    public static String getPinYin(String str) {
        sb.setLength(0);
        char[] chars = str.toCharArray();
        HanyuPinyinOutputFormat pf = new HanyuPinyinOutputFormat();
        pf.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        pf.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < chars.length; i++) {
            // ASCII letters, digits and punctuation skip the lookup and are appended as they are,
            // e.g. "A张" keeps the "A".
            if (chars[i] > 128) {
                try {
                    // Takes the first reading when a character has several. If the lookup throws,
                    // the exception is logged and that character adds nothing to the result.
                    sb.append(PinyinHelper.toHanyuPinyinStringArray(chars[i], pf)[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                sb.append(chars[i]);
            }
        }
        return sb.toString();
    }

    /**
     * 返回中文的首字母
     */
    public static String getPinYinFirstLetter(String str) {
        sb.setLength(0);
        // Only the first character is looked at; an empty string throws here.
        char aChar = str.charAt(0);
        String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(aChar);
        // With no pinyin for the character, the character itself is returned, e.g. "Bob" gives
        // "B".
        if (pinyins != null) {
            sb.append(pinyins[0].charAt(0));
        }else {
            sb.append(aChar);
        }
        return sb.toString();
    }

    /**
     * 返回各个中文的首字母
     */
    public static String getPinYinHeadChar(String str) {
        sb.setLength(0);
        char[] chars = str.toCharArray();
        HanyuPinyinOutputFormat pf = new HanyuPinyinOutputFormat();
        pf.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        pf.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > 128) {
                try {
                    // Same loop as getPinYin, but only the first letter of each reading is kept;
                    // ASCII characters still pass through whole.
                    sb.append(PinyinHelper.toHanyuPinyinStringArray(chars[i], pf)[0].charAt(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                sb.append(chars[i]);
            }
        }
        return sb.toString();
    }
}
