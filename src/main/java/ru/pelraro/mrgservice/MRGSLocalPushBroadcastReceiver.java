/*
 * Entry point of an alarm's broadcast: it makes sure the library is started in this process, then
 * passes the context and the alarm's intent to the service's showNotification.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm of a local push and hands it to the service to show.
 */
public class MRGSLocalPushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MRGSLog.v("MRGSLocalPushBroadcastReceiver onReceive");

        // Alarms often fire in a new process where the app has not started the library; an
        // alarm is only set while local push is on.
        if (MRGService.getAppContext() == null) {
            MRGService.start(context, true);
        }
        MRGSLocalPushService.instance().showNotification(context, intent);
    }
}
