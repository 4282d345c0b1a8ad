package com.lanmetra.thechurchapp;

/**
 * The main screen of a sub-app, opened on top of the root app's MainActivity.
 */
public class SubAppMainActivity extends MainActivity {
}
