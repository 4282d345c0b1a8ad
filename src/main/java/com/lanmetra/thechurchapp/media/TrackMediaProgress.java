package com.lanmetra.thechurchapp.media;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Runs the React Native task named by the "headlessTask" extra. React Native cannot run here, so
 * the extras are handed to a local broadcast of that name, the channel the host reads, and the
 * service stops.
 */
public class TrackMediaProgress extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without extras nothing is broadcast, but the service still stops.
        if (intent != null && intent.getExtras() != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(intent.getStringExtra("headlessTask")).putExtras(intent.getExtras()));
        }
        // Stopping by start id leaves the service running if a later start is already queued;
        // START_NOT_STICKY keeps a killed service from restarting.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
