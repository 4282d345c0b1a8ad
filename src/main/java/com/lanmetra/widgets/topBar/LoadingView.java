package com.lanmetra.widgets.topBar;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner in the top bar, where the title will show.
 */
public class LoadingView extends FrameLayout {
    public LoadingView(Context context) {
        super(context);
        // The spinner keeps its own size and is centred in whatever space the bar gives it.
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
