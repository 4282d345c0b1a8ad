package com.lanmetra.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewUtils {
    public static void setVisibility(View view, boolean visible) {
        if (view != null) {
            // GONE, not INVISIBLE, so a hidden view takes no space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Inflates with the root's layout parameters, without adding the view to it.
     */
    public static View inflate(int layout, ViewGroup root, Context context) {
        // The caller adds the view; with a null root no layout parameters are made.
        return LayoutInflater.from(context).inflate(layout, root, false);
    }

    /**
     * With hideWhenEmpty, a view without text is hidden.
     */
    public static void setText(TextView view, String text, boolean hideWhenEmpty) {
        view.setText(text);
        if (hideWhenEmpty) {
            // Text of spaces only also hides the view.
            setVisibility(view, StringUtil.hasText(text));
        }
    }
}
