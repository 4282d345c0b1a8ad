/*
 * Builds a row of equal-width text tabs whose view ids are their indexes; setSelectedItemId
 * highlights one tab, stores its id and reports it to the listener, whether the selection came
 * from a click or from code.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The bottom tab bar: one tab per title, whose id is its index. The selected tab shows in full,
 * the others dimmed.
 */
public class BottomNavigationView extends LinearLayout {
    private int selectedItemId = -1;
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onItemSelected(int itemId);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setItems(List<String> titles) {
        removeAllViews();
        // setItems calls no listener, so every tab stays dimmed until setSelectedItemId is called.
        selectedItemId = -1;
        for (int i = 0; i < titles.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setId(i);
            tab.setText(titles.get(i));
            tab.setTextColor(Color.WHITE);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 32, 0, 32);
            tab.setAlpha(0.6f);
            tab.setOnClickListener(view -> setSelectedItemId(view.getId()));
            // Width 0 with weight 1 splits the row evenly among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) { this.listener = listener; }

    public int getSelectedItemId() { return selectedItemId; }

    public void setSelectedItemId(int itemId) {
        // An id outside 0 to count-1, such as -1, dims every tab but is still stored and passed
        // on, and the listener is called even when the id has not changed.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == itemId);
            getChildAt(i).setAlpha(i == itemId ? 1f : 0.6f);
        }
        selectedItemId = itemId;
        if (listener != null) {
            listener.onItemSelected(itemId);
        }
    }
}
