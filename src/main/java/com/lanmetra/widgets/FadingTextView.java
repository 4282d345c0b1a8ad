/*
 * Fades text in on every change: each text change makes the view fully transparent, then animates
 * it back to opaque over 300 milliseconds.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A title whose new text fades in.
 */
public class FadingTextView extends TextView {
    public FadingTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        setAlpha(0f);
        animate().alpha(1f).setDuration(300);
    }
}
