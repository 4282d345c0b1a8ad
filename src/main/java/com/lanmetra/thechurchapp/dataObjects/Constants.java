/*
 * Holds the resource id that BaseActivity uses to find the toolbar title.
 */
package com.lanmetra.thechurchapp.dataObjects;

public class Constants {
    public static final int ACTIONBAR_TITLE_ID = ui.R.id.actionbar_title;
}
