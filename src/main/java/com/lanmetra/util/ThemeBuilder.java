/*
 * Collects colours through chained setters and applies them in build. The background colours the
 * window's status or navigation bar and, when a target is set, the target view, whose TextViews
 * get the text colour at every depth.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Colours of a bar: its background and the colour of its text. The top bar's background also
 * colours the status bar, the bottom bar's the navigation bar.
 */
public class ThemeBuilder {
    public static class Builder {
        private final Context context;
        /**
         * Both colours stay 0, which is fully transparent, until their setters are called.
         */
        private int color;
        private int background;
        /**
         * Only Gravity.TOP colours the status bar; every other value colours the navigation bar.
         */
        private int gravity = Gravity.TOP;
        private View target;

        public Builder(Context context) { this.context = context; }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setBackground(int background) {
            this.background = background;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * The bar view that build also colours.
         */
        public Builder applyTo(View target) {
            this.target = target;
            return this;
        }

        public void build() {
            // A context that is not an Activity has no window here, so only the target view is
            // coloured.
            if (context instanceof Activity) {
                if (gravity == Gravity.TOP) {
                    ((Activity) context).getWindow().setStatusBarColor(background);
                } else {
                    ((Activity) context).getWindow().setNavigationBarColor(background);
                }
            }
            if (target != null) {
                target.setBackgroundColor(background);
                tint(target);
            }
        }

        /**
         * Recurses through every ViewGroup, so nested labels are tinted too. Subclasses of
         * TextView, such as Button, also get the text colour.
         */
        private void tint(View view) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    tint(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
