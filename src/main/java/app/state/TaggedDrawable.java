/*
 * Abstract holder for an alpha value and an arbitrary tag object, which start at 0.0 and null.
 * setAlpha stores any float as given, with no clamping to a range.
 */
package app.state;

import android.graphics.drawable.Drawable;

public abstract class TaggedDrawable {
    private float alpha;
    private Object tag;
    private Drawable drawable;

    public TaggedDrawable() {
        this.alpha = 0.0f;
        this.tag = null;
        this.drawable = null;
    }

    public Object getTag() {
        return this.tag;
    }

    public float getAlpha() {
        return this.alpha;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
