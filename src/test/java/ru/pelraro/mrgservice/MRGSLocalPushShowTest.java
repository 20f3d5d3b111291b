/*
 * Robolectric tests that schedule local pushes, fire their alarms and check what reaches the
 * notification manager, the delegates and the saved push list. The helpers below wrap the base
 * class: schedule gives each push a distinct time, customView renders a notification's remote
 * layout, and tap launches MRGSGCMActivity with a notification's content intent. Each test
 * schedules pushes, then calls fireAlarms, then inspects posted notifications or the recorded
 * heard strings.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MRGSLocalPushShowTest extends LocalPushTestBase {
    /**
     * Starts one hour ahead and grows by one millisecond per scheduled push, so the first push
     * gets now+3600000 and the second now+3600001.
     */
    private long mDate = System.currentTimeMillis() + 3600_000L;

    private void schedule(int id, String moreJson) {
        MRGSLocalPushService.addLocalPush(push(id, mDate++, moreJson));
    }

    private View customView(Notification notification) {
        // Inflates the RemoteViews into a throwaway FrameLayout parent so tests can find child
        // views by id.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private void tap(Notification notification) {
        // Launches the activity with the intent saved in the notification's content PendingIntent,
        // which is how a tap is replayed here.
        Robolectric.buildActivity(MRGSGCMActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
    }

    @Test
    public void aFiredAlarmIsPostedInANewProcessAndLeavesTheSavedList() throws Exception {
        schedule(1, ",\"largeIcon\":\"icon\",\"sound\":\"default\",\"badgeNumber\":3");
        newProcess();
        // Taken before firing so the metrics check below reads only the entry that firing adds.
        int metrics = MRGSMetrics.mMetrics.size();

        fireAlarms();

        Notification shown = posted(1);
        // No title was given, so the package name is expected as the title.
        assertEquals(app.getPackageName(), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("m1", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(resource("icon", "drawable"), shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(3, shown.number);
        assertEquals(MRGSLocalPushService.DEFAULT_CHANNEL_ID, shown.getChannelId());
        assertEquals(MRGSLocalPushService.DEFAULT_GROUP_ID,
                app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()).getGroup());
        // The index is the size taken before firing, so this is the first metrics entry recorded
        // by the fired push.
        assertArrayEquals(new int[]{-6, 1, 0, 1}, MRGSMetrics.mMetrics.get(metrics));
        // After firing, the saved list on disk must be empty.
        assertEquals("[]", MRGSList.open(app.getFilesDir() + "/localPush.buf").toString());
    }

    @Test
    public void whileTheAppIsActiveNothingIsPostedAndTheEntryStillLeaves() {
        // With the app marked active, firing posts nothing, yet the saved entry is still removed.
        MRGService.instance()._isAppActive = true;
        schedule(2, "");

        fireAlarms();

        assertNull(posted(2));
        assertEquals(0, MRGSLocalPushService.getAllLocalPushes().size());
    }

    @Test
    public void aDelegateAndAnExDelegateEachHearAFiredPush() {
        MRGSLocalPushService.setDelegate(new Recorder());
        schedule(3, ",\"title\":\"T\"");
        fireAlarms();
        MRGSLocalPushService.setDelegateEx(new Recorder());
        schedule(4, ",\"developerPayload\":{\"k\":\"v\"}");
        fireAlarms();

        // Expected strings show that setDelegate hears "received" with the given title, and
        // setDelegateEx hears "receivedEx" with the package name as title and the payload as a
        // map.
        assertEquals(List.of("received 3 T m3 true", "receivedEx 4 " + app.getPackageName() + " m4 {k=v} true"), heard);
    }

    @Test
    public void aGroupIsOneSummaryUnderTheGroupsIdWithTheLinesBeyondSixCounted() {
        // Schedules eight pushes, ids 10 to 17, all in group 7.
        for (int id = 10; id < 18; id++) {
            schedule(id, ",\"groupId\":7,\"groupTitle\":\"Group\",\"groupMessage\":\"8 new\"");
        }

        fireAlarms();

        // Only one notification is posted for the whole group, under the first push's id.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        Notification summary = posted(10);
        assertEquals("Group", summary.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("m17 m10 m15", lines[0] + " " + lines[1] + " " + lines[6]);
        // Eight grouped messages give a summary text counting two extra.
        assertEquals("+2 more", summary.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void dismissingAGroupForgetsIt() throws Exception {
        schedule(20, ",\"groupId\":8");
        schedule(21, ",\"groupId\":8");
        fireAlarms();

        posted(20).deleteIntent.send();
        // Runs the main looper so the delete broadcast is handled before the next push is
        // scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        schedule(22, ",\"groupId\":8");
        fireAlarms();

        // Only the message sent after the dismissal remains in group 8.
        assertEquals(List.of("m22"), MRGSPushNotificationGrouping.instance(app).getGroupMessages(8));
        assertNotNull(posted(22));
    }

    @Test
    public void aCustomViewShowsItsImageLiteralTextAndGroupCount() {
        int text = resource("push_text", "id");
        int image = resource("push_image", "id");
        int counter = resource("push_counter", "id");
        for (int id = 30; id < 32; id++) {
            // Keys in customImage and customTextStrings are view ids written as JSON strings, and
            // the values are a drawable id and literal text.
            schedule(id, ",\"groupId\":9,\"customViewId\":" + resource("custom_push", "layout")
                    + ",\"customGroupCounterId\":" + counter + ",\"customImage\":{\"" + image + "\":" + resource("icon", "drawable")
                    + "},\"customTextStrings\":{\"" + text + "\":\"Literal\"}");
        }

        fireAlarms();

        View view = customView(posted(30));
        assertEquals("Literal", ((TextView) view.findViewById(text)).getText().toString());
        // The counter view shows the number of pushes in group 9, here two.
        assertEquals("2", ((TextView) view.findViewById(counter)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(image)).getDrawable());
    }

    @Test
    public void customTextFromAResourceShowsWithoutAnImage() {
        int text = resource("push_text", "id");
        schedule(40, ",\"customViewId\":" + resource("custom_push", "layout")
                + ",\"customText\":{\"" + text + "\":" + resource("push_greeting", "string") + "}");

        fireAlarms();

        assertEquals("Hello from a resource", ((TextView) customView(posted(40)).findViewById(text)).getText().toString());
    }

    @Test
    public void aTapOnASingleNotificationTellsTheExDelegate() {
        MRGSLocalPushService.setDelegateEx(new Recorder());
        schedule(50, ",\"title\":\"T\",\"developerPayload\":{\"k\":\"v\"}");
        fireAlarms();
        // Cleared so that only the callback caused by the tap is checked.
        heard.clear();

        tap(posted(50));

        assertEquals(List.of("clickEx 50 T m50 {k=v} true"), heard);
    }

    @Test
    public void aTapOnAGroupTellsTheGroupDelegateAndForgetsTheGroup() {
        MRGSLocalPushService.setGroupDelegate(new Recorder());
        schedule(60, ",\"groupId\":6");
        schedule(61, ",\"groupId\":6");
        fireAlarms();

        tap(posted(60));

        assertEquals(List.of("group 6 [m60, m61]"), heard);
        // After the tap, the group delegate has heard both messages and the group holds none.
        assertTrue(MRGSPushNotificationGrouping.instance(app).getGroupMessages(6).isEmpty());
    }
}
