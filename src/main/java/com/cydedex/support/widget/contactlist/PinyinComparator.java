/*
 * Orders ContactInfo by sort letter. "#" goes before every other letter and "@" after every other
 * letter. Any other pair of values is compared as ordinary strings, and equal letters compare as
 * 0.
 */
package com.cydedex.support.widget.contactlist;

import com.cydedex.data.ContactInfo;

import java.util.Comparator;

public class PinyinComparator implements Comparator<ContactInfo> {

    @Override
    public int compare(ContactInfo o1, ContactInfo o2) {
        // @排在后面，#排在前面
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            return 0;
        } else if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
            return 1;
        } else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
            return -1;
        } else {
            return o1.getSortLetters().compareTo(o2.getSortLetters());
        }
    }
}
