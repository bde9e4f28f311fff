package app.pinyin;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Convert double-byte/multi-Pinyin CJK Character to PinYin
 * 将中文汉字转为中文拼音（含多音字）
 */

public abstract class PinyinHelper {

    private final static String[] EMPTY = new String[] {};

    /**
     * Format PinYin Strings
     * 格式化 中文拼音
     */
    public static String[] getFormattedPinyin(char input, HanyuPinyinOutputFormat pinyinFormat) throws BadHanyuPinyinOutputFormatCombination
    {
        // Never returns null. A char with no pinyin yields an empty array.
        return formatPinyin(input, pinyinFormat);
    }

    /**
     * Get PinYin Strings, then format every string as described in the output format.
     * Return an empty array if no pinyin was found for the input char.
     *
     * @see PinyinHelper#getFormattedPinyin(char, HanyuPinyinOutputFormat)
     */
    private static String[] formatPinyin(char input ,HanyuPinyinOutputFormat pinyinFormat)
            throws BadHanyuPinyinOutputFormatCombination
    {
        String[] pinyin;
        pinyin = lookupPinyin(input);

        if(pinyin != null)
        {
            // Formats in place. splitPinyin builds a new array on every lookup, so no cached data
            // is altered.
            for(int i = 0; i < pinyin.length; i++)
                pinyin[i] = PinyinFormatter.formatSingle(pinyin[i], pinyinFormat);
            return pinyin;
        }
        // The shared empty array has length zero, so callers cannot change it.
        return EMPTY;
    }

    /**
     * Lookup the PinYin of an input char
     *
     * @param input <code>char</code> to find PinYin Strings for
     * @return a Array of String if found, otherwise <code>null</code>
     */
    private static String[] lookupPinyin(char input)
    {
        return PinyinTable.getInstance().getPinyinArray(input);
    }

    /**
     * Unformatted PinYin Strings of a character, or <code>null</code> if none is found
     * 得到未格式化的中文拼音
     */
    public static String[] getRawPinyin(char input)
    {
        // Unlike getFormattedPinyin, this returns null when nothing is found.
        return lookupPinyin(input);
    }
}
