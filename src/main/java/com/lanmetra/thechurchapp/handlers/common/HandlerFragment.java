/*
 * Builds its view in code: a vertical white list with one black 18sp text row per title from its
 * NavigationHandler. NavigationHandler.createFragment sets the handler before the fragment is
 * shown; a fragment without one shows an empty list.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmetra.util.ThemeBuilder;

/**
 * The content of a navigation handler: the titles of its items, one row each.
 */
public class HandlerFragment extends Fragment {
    NavigationHandler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        if (handler != null) {
            for (String title : handler.getItemTitles()) {
                TextView row = new TextView(inflater.getContext());
                row.setText(title);
                row.setTextColor(Color.BLACK);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // Padding is in pixels, not density-independent units.
                row.setPadding(48, 36, 48, 36);
                list.addView(row);
            }
        }
        return list;
    }

    /**
     * True when the fragment used the back key itself.
     */
    public boolean onBackKeyPressed() { return false; }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards to the Fragment's own callback, so subclasses that override
        // onRequestPermissionsResult receive results passed in from outside.
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Both theme getters return null here; subclasses may return their own builders.
     */
    public ThemeBuilder.Builder getThemeBuilderForBottomBar() { return null; }

    public ThemeBuilder.Builder getThemeBuilderForTopBar() { return null; }
}
