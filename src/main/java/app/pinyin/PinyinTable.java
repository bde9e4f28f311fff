/*
 * Holds one lazily built Trie, loaded from bundled text resources, that maps a character's
 * uppercase hex code to a parenthesized, comma-separated pinyin list. A lookup converts the char
 * to its hex key, rejects missing or placeholder records and splits the remaining list into an
 * array. It returns null when nothing valid is found.
 */
package app.pinyin;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.sourceforge.pinyin4j.multipinyin.Trie;

/**
 * A Singleton for the actual PinYin dictionaries and data structures
 * 单例的 PinYin 字典和数据结构
 */

class PinyinTable {

    private Trie dictionary = null;

    private void setDictionary(Trie dict)
    {
        dictionary = dict;
    }

    /**
     * The main table loads first, then the multi-pinyin data. An IOException is printed and skips
     * the later steps, leaving whatever had loaded so far.
     */
    private void loadDictionaries()
    {
        try
        {
            setDictionary(new Trie());
            getDictionary().load(ResourceStreams.openResource("/pinyindb/unicode_to_hanyu_pinyin.txt"));
            getDictionary().loadMultiPinyin(ResourceStreams.openResource("/pinyindb/multi_pinyin.txt"));
            getDictionary().loadMultiPinyinExtend();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException io)
        {
            io.printStackTrace();
        }
    }

    private String getPinyin(char input)
    {

        String result = null;

        // A char with value 0x4e2d becomes the key "4E2D".
        String codePoint = Integer.toHexString(input).toUpperCase();
        Trie pinyinRecord = getDictionary().get(codePoint);

        if(pinyinRecord != null)
        {
            result = pinyinRecord.getPinyin();
        }

        if (isValidPinyin(result))
        {
            return result;
        }

        return null;
    }

    private boolean isValidPinyin(String pinyin)
    {
        // Only values wrapped in parentheses count, and "(none0)" is treated as no entry.
        return pinyin != null && (!pinyin.equals("(none0)"))
                && pinyin.startsWith("(") && pinyin.endsWith(")");
    }

    static PinyinTable getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    Trie getDictionary()
    {
        return dictionary;
    }

    String[] getPinyinArray(char input)
    {
        return splitPinyin(getPinyin(input));
    }

    String[] splitPinyin(String pinyin)
    {
        if(pinyin != null)
        {
            final int indexS = pinyin.indexOf("(");
            final int indexE = pinyin.lastIndexOf(")");
            // Takes the text between the first '(' and the last ')', so "(zhong1,zhong4)" gives
            // ["zhong1", "zhong4"].
            return pinyin.substring(indexS + 1, indexE).split(",");
        }
        return null;
    }

    private PinyinTable()
    {
        loadDictionaries();
    }

    /**
     * The holder class is initialized on the first getInstance call, so the dictionaries load
     * once, lazily, under the JVM's class initialization lock.
     */
    private abstract static class InstanceHolder {
        final static PinyinTable INSTANCE = new PinyinTable();
    }
}
