package com.lanmetra.thechurchapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Bridge to the React Native host. React Native cannot run here, so each call is handed to a local
 * broadcast whose action is the event name: the channel the host reads.
 */
class ReactPlatformBridge {
    companion object {
        fun startReactNative(context: Context, bundle: Bundle) {
            // The bundle's extras are copied onto an intent whose action is "startReactNative".
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("startReactNative").putExtras(bundle))
        }

        fun sendEvent(context: Context, event: String, params: Map<*, *>?) {
            val intent = Intent(event)
            // Keys and values go through toString, so itemId 3 arrives as the string extra "3". A
            // null value is put as a null string.
            params?.forEach { (key, value) -> intent.putExtra(key.toString(), value?.toString()) }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }
}
