/*
 * Handles a notification tap. If the group id names a group still held by grouping, the tap goes
 * to the group delegate; otherwise the single delegate gets the intent's extras. Either way it
 * then opens the app's launch activity and finishes itself.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a notification: tells the delegate, or for a group the group delegate, and
 * opens the app.
 */
public class MRGSGCMActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.v("MRGSGCMActivity onCreate");

        // A tap can start a fresh process, so the library is started here before its delegates are
        // reached.
        if (MRGService.getAppContext() == null) {
            MRGService.start(this, true);
        }

        Intent intent = getIntent();
        // The default 0 for a missing extra is never a visible group, so such taps take the
        // single-notification path.
        int groupId = intent.getIntExtra("MRGSNotificationGroupId", 0);
        MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(this);

        if (grouping.isGroupVisible(groupId)) {
            MRGSLocalPushService.instance().getGroupDelegate().clickOnNotificationGroup(groupId,
                    grouping.getGroupMessages(groupId), grouping.getGroupPayloads(groupId));
            // The group is forgotten once reported, so its next message starts a new group rather
            // than repeating old ones.
            grouping.remove(groupId);
        } else {
            // A missing payload gives an empty map, while text that is not a JSON object makes
            // mapWithString return null, and the delegate receives that null.
            String payload = intent.getStringExtra("MRGSNotificationDeveloperPayload");
            MRGSLocalPushService.instance().getDelegate().clickOnNotification(
                    intent.getIntExtra("MRGSNotificationId", 0),
                    intent.getStringExtra("MRGSNotificationTitle"),
                    intent.getStringExtra("MRGSNotificationMessage"),
                    payload != null ? MRGSJson.mapWithString(payload) : new MRGSMap(),
                    intent.getBooleanExtra("MRGSNotificationIsLocal", false));
        }

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
