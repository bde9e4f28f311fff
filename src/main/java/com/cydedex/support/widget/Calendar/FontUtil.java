package com.cydedex.support.widget.Calendar;

import android.graphics.Paint;

/** Text measures of a Paint for views that place text by hand. */
public class FontUtil {

    private FontUtil() {
    }

    /** Height of one line: from the top of the tallest glyph to the bottom of the lowest. */
    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /** Distance from the top of the line to the baseline. */
    public static float getFontLeading(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.leading - fm.ascent;
    }

    /** Width of the text drawn with this Paint. */
    public static float getFontlength(Paint paint, String text) {
        return paint.measureText(text);
    }
}
