/*
 * A TextView whose text fades in from a given colour to the colour it had before. Call
 * setFadeInDuration first, because setFadeInMaskColor reads the duration when it builds the
 * animator and starts it at once. With the default of 0 ms, the text jumps straight to its own
 * colour.
 */
package com.quarebex.vpn;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FadeInTextView extends TextView {
    private int fadeInDuration;

    public FadeInTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFadeInDuration(int ms) {
        fadeInDuration = ms;
    }

    /** Starts the fade: the text goes from the mask colour to its own colour. */
    public void setFadeInMaskColor(int colour) {
        ValueAnimator fade = ValueAnimator.ofObject(new ArgbEvaluator(), colour, getCurrentTextColor());
        fade.setDuration(fadeInDuration);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setTextColor((int) animation.getAnimatedValue());
            }
        });
        // The mask is shown at once, so the text already has it before the animator's first
        // update.
        setTextColor(colour);
        fade.start();
    }
}
