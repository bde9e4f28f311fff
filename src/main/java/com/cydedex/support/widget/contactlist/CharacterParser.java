package com.cydedex.support.widget.contactlist;

/** Spells names for sorting: each Chinese character as its pinyin (lower case, no tone), others as they are. */
public class CharacterParser {

    private static final CharacterParser INSTANCE = new CharacterParser();

    private CharacterParser() {
    }

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    public String getSelling(String chs) {
        if (chs == null || chs.isEmpty()) {
            return "";
        }
        synchronized (Character2Spell.class) {
            return Character2Spell.getPinYin(chs);
        }
    }
}
