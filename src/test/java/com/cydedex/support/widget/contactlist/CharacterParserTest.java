package com.cydedex.support.widget.contactlist;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Contact names are sorted by their spelling: Chinese characters as toneless pinyin, other letters as written. */
public class CharacterParserTest {

    @Test
    public void spellsChineseAsPinyinAndKeepsLatin() {
        CharacterParser parser = CharacterParser.getInstance();
        assertEquals("zhangsan", parser.getSelling("张三"));
        assertEquals("Tom li", parser.getSelling("Tom 李"));
        assertEquals("", parser.getSelling(""));
    }
}
