package com.lanmetra.thechurchapp.handlers.common;

import android.view.KeyEvent;

import com.lanmetra.thechurchapp.ReactPlatformBridge;

import java.util.HashMap;

/**
 * A React Native screen. React Native cannot run here: key events go to it through the bridge, and
 * it consumes none.
 */
public class ReactNativeHandlerFragment extends HandlerFragment {
    public boolean dispatchKeyEvent(KeyEvent event) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("keyCode", event.getKeyCode());
        params.put("action", event.getAction());
        ReactPlatformBridge.Companion.sendEvent(requireContext(), "keyEvent", params);
        // False leaves the event to the normal handling; the bridge only receives its key code and
        // action.
        return false;
    }
}
