/*
 * Forwards every incoming push message to GCMService while a wake lock is held.
 */
package com.welnolix.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.welnolix.service.GCMService;

/**
 * Hands each GCM message to GCMService, holding a wake lock until the service completes it.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Retargets the received intent itself, extras included, to GCMService in this app's
        // package.
        ComponentName service = new ComponentName(context.getPackageName(), GCMService.class.getName());
        // startWakefulService holds a partial wake lock until the service calls
        // completeWakefulIntent, so the device cannot sleep before the message is handled.
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
