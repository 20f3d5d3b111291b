/*
 * Runs when a notification is dismissed and drops the stored messages of the group its intent
 * names.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears that a local push was dismissed and forgets its group.
 */
public class MRGSNotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which add never stores, so nothing is removed.
        MRGSPushNotificationGrouping.instance(context).remove(intent.getIntExtra("group_id", 0));
    }
}
