/*
 * Limits the length an EditText-style input can reach, counting each character in the range U+4E00
 * to U+9FA5 as two and every other char as one. filter computes the length the text would have
 * after the edit and rejects the whole insertion when it would exceed maxLength.
 */
package com.cydedex.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MaxLengthInputFilter implements InputFilter {
    int maxLength;

    /**
     * 计算字符中汉字的个数
     *
     * @param str 字符
     * @return 汉字的个数
     */
    public static int countChineseChars(String str) {
        int total = 0;
        // 匹配中文的正则表达式
        Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
        // 定义一个Matcher对象
        Matcher m = p.matcher(str);
        while (m.find()) {
            // The pattern has no groups, so groupCount() is 0 and this inner loop adds exactly 1
            // per matched character.
            for (int i = 0; i <= m.groupCount(); i++) {
                total++;
            }
        }

        return total;
    }

    public MaxLengthInputFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // 汉字按两个字符计算长度
        if ((dest.toString().length() - (dend - dstart) + countChineseChars(dest.toString()) - countChineseChars(dest.subSequence(dstart, dend).toString()) + (end - start) + countChineseChars(source.subSequence(start, end).toString())) > maxLength) {
            // Following the InputFilter contract, an empty string drops the insertion entirely and
            // null accepts it unchanged.
            return "";
        }
        return null;
    }
}
