/*
 * Rebuilds the launcher's dynamic shortcuts from the current app instance's navigation items, one
 * shortcut for each item with a title. Each call replaces the whole dynamic set, so calling
 * loadData again after the current instance changes keeps the shortcuts matching its tabs.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher shortcuts: one for each of the current app's tabs.
 */
public class AppShortcutManager {
    private static final AppShortcutManager instance = new AppShortcutManager();

    public static AppShortcutManager getInstance() { return instance; }

    public void loadData() {
        Context context = TheChurchApp.getAppContext();
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        List<NavigationItem> items = ApplicationInstance.getCurrentInstance().getStructure().getNavigationItems();
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        // Stops at the end of the list or at the launcher's per-activity limit. Untitled items
        // still use up an index and count toward the limit.
        for (int i = 0; items != null && i < items.size() && i < manager.getMaxShortcutCountPerActivity(); i++) {
            String title = items.get(i).getTitle();
            if (StringUtil.hasText(title)) {
                // The id comes from the item's position, so the same tab keeps its id across
                // reloads. Every shortcut opens MainActivity with no extras.
                shortcuts.add(new ShortcutInfo.Builder(context, "tab" + i).setShortLabel(title)
                        .setIntent(new Intent(Intent.ACTION_VIEW).setClass(context, MainActivity.class)).build());
            }
        }
        // Replaces every earlier dynamic shortcut; an empty list removes them all.
        manager.setDynamicShortcuts(shortcuts);
    }
}
