/*
 * Holds an animator update listener given at construction, plus X and Y scale factors that start
 * unscaled.
 */
package app.animation;

import android.animation.ValueAnimator;

public class ScaleAnimator {

    private ValueAnimator.AnimatorUpdateListener updateListener;

    protected float scaleX = 1.0f;

    protected float scaleY = 1.0f;

    public ScaleAnimator(ValueAnimator.AnimatorUpdateListener listener) {

        this.updateListener = listener;
    }

}
