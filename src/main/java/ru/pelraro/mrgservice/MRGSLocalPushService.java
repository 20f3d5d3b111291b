/*
 * Schedules notifications that the app raises itself, keeps a JSON record of each one in a file,
 * and renders them when the alarm broadcast is handed back to showNotification. A lazily created
 * singleton holds the in-memory list and two delegate wrappers, and the public static methods
 * route to private instance methods on it. Adding a push packs every display detail into Intent
 * extras on a broadcast aimed at MRGSLocalPushBroadcastReceiver, so _addLocalPush must write the
 * same extra keys that showNotification, getGroupNotification and getNotificationBuilder read. The
 * remaining static methods wrap Android 8 notification channel and channel-group management and do
 * nothing on older versions.
 */
package ru.pelraro.mrgservice;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Each public entry point goes through instance(), so the stored list is loaded from disk before
 * any add, remove or query touches it.
 */
public class MRGSLocalPushService {
    private static MRGSLocalPushService mInstance;
    /**
     * Holds one JSON record per added push, in the order added. Every add and removal writes the
     * whole list back to mSavePath, so the file mirrors memory after each change.
     */
    private final MRGSList notificationsList = new MRGSList();
    /**
     * Stays null until initPath runs, because building the path needs a Context.
     */
    private String mSavePath = null;
    /**
     * The wrappers are created here and never replaced. The public setters only swap the delegate
     * inside them, so getDelegate and getGroupDelegate never return null.
     */
    private MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter mSingleDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter();
    private MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper mGroupDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper();

    /**
     * Synchronized lazy creation, so concurrent first callers share one instance and the file is
     * loaded only once.
     */
    static synchronized MRGSLocalPushService instance() {
        if (mInstance == null) {
            MRGSLog.v("MRGSLocalPushService create new instance");

            // mInstance is assigned before loadLocalPush runs, because loading re-adds each record
            // through the static addLocalPush, which calls instance(). Because the field is
            // already set, that call returns this same object and does not try to create the
            // singleton a second time.
            mInstance = new MRGSLocalPushService();
            mInstance.loadLocalPush(MRGService.getAppContext());
        }
        return mInstance;
    }

    /**
     * Idempotent. Each method that saves or loads calls it first, because it resolves the file
     * path only once from the app context.
     */
    private void initPath(Context context) {
        if (mSavePath == null) {
            mSavePath = MRGSFileManager.getWritableAppPath(context) + "localPush.buf";
        }
    }

    private void loadLocalPush(Context context) {

        MRGSLog.v("MRGSLocalPushService loadLocalPush");

        initPath(context);

        // open may return null, for example when no file has been written yet. The null check
        // below then leaves the list empty.
        MRGSList list = MRGSList.open(mSavePath);

        // Re-adding appends to notificationsList, so the list is cleared first. Otherwise the
        // loaded records would be doubled.
        notificationsList.clear();

        if (list != null) {
            for (Object notifyJson : list) {
                if (notifyJson != null) {
                    MRGSPushNotification notification = MRGSPushNotification.create(notifyJson.toString());

                    // Re-adding goes through the full add path. Pushes whose date is still in the
                    // future get their alarm set again, past ones are only stored, and the file is
                    // rewritten. When local push is disabled, _addLocalPush returns early, so
                    // nothing is re-added and the in-memory list stays empty.
                    addLocalPush(notification);
                }
            }
        }

        MRGSLog.v("MRGSLocalPushService loadLocalPush = " + notificationsList);
    }

    /**
     * Package-private accessor that returns the wrapper rather than the delegate the app set, so
     * callers can invoke it without a null check.
     */
    MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getDelegate() {
        return mSingleDelegate;
    }

    /**
     * setDelegate and setDelegateEx both hand their argument to the same single-notification
     * wrapper. The two group setters do the same with the group wrapper.
     */
    public static void setDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        instance().mSingleDelegate.setDelegate(delegate);
    }

    public static void setGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        instance().mGroupDelegate.setDelegate(delegate);
    }

    public static void setDelegateEx(MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        instance().mSingleDelegate.setDelegate(delegate);
    }

    public static void setGroupDelegateEx(MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate) {
        instance().mGroupDelegate.setDelegate(delegate);
    }

    MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getGroupDelegate() {
        return mGroupDelegate;
    }

    /**
     * Reports whether the user has blocked notifications for the app. Scheduling below does not
     * consult it.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    @Deprecated
    public static void addLocalPush(Context context, MRGSPushNotification notification) {
        instance()._addLocalPush(notification);
    }

    public static void addLocalPush(MRGSPushNotification notification) {
        instance()._addLocalPush(notification);
    }

    /**
     * Builds a broadcast Intent that carries everything needed to draw the notification later,
     * schedules it with AlarmManager if its date is still ahead, and records the push's JSON.
     * Display never reads the stored record back; it uses only the extras.
     */
    private void _addLocalPush(MRGSPushNotification notification) {
        // Returns before touching the list or the alarm, so nothing is stored or scheduled while
        // local push is switched off.
        if (!MRGService.instance()._isLocalPushEnabled) {
            MRGSLog.v("MRGSLocalPushService is disabled. So addLocalPush does nothing.");
            return;
        }

        MRGSLog.v("MRGSLocalPushService addLocalPush");

        Context context = MRGService.getAppContext();

        int notificationId = notification.getId();
        String msg = notification.getMessage();

        initPath(context);

        String packageName = context.getPackageName();
        // Starts as the package name and is replaced by the app label when the lookup succeeds. If
        // the lookup throws, the title fallback below uses the package name.
        String bundleDisplayName = context.getPackageName();

        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                bundleDisplayName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        // Looks the icon name up as a drawable first and as a mipmap only if that fails.
        // getIdentifier returns 0 when neither exists, and 0 is passed on as the small icon.
        int icon = context.getResources().getIdentifier(notification.getIcon(), "drawable", packageName);
        if (icon == 0) {
            icon = context.getResources().getIdentifier(notification.getIcon(), "mipmap", packageName);
        }

        String title = notification.getTitle();

        // A push without its own title shows the app label.
        if (title == null)
            title = bundleDisplayName;

        // Compared with System.currentTimeMillis and handed to AlarmManager as epoch milliseconds,
        // which getTime() already is.
        long when = notification.getDate().getTime();

        String sound = notification.getSound();

        int badgeNumber = notification.getBadgeNumber();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(context, MRGSLocalPushBroadcastReceiver.class);
        notificationIntent.putExtra("MRGSNotificationTitle", title);
        notificationIntent.putExtra("MRGSNotificationMessage", msg);
        notificationIntent.putExtra("MRGSNotificationId", notificationId);
        notificationIntent.putExtra("MRGSNotificationIcon", icon);
        notificationIntent.putExtra("MRGSNotificationSound", sound);
        notificationIntent.putExtra("MRGSNotificationBadgeNumber", badgeNumber);
        notificationIntent.putExtra("MRGSNotificationGroupId", notification.getGroupId());
        notificationIntent.putExtra("MRGSNotificationGroupMessage", notification.getGroupMessage());
        notificationIntent.putExtra("MRGSNotificationGroupTitle", notification.getGroupTitle());
        notificationIntent.putExtra("MRGSNotificationCustomViewId", notification.getCustomViewId());
        notificationIntent.putExtra("MRGSNotificationCustomGroupCounterId", notification.getCustomGroupCounterId());
        // Only the developer payload is null-checked. The three custom maps are dereferenced
        // directly, so the notification must supply non-null maps for them.
        final MRGSMap customImage = notification.getCustomImage();
        final MRGSMap customText = notification.getCustomText();
        final MRGSMap customTextStrings = notification.getCutomTextStrings();
        final MRGSMap developerPayload = notification.getDeveloperPayload();

        // Maps travel as JSON text because Intent extras cannot hold MRGSMap. The display side
        // parses them back with MRGSJson.mapWithString, and empty maps are left out entirely.
        if (developerPayload != null && developerPayload.size() > 0) {
            notificationIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayload.asJsonString());
        }
        if (customImage.size() > 0) {
            notificationIntent.putExtra("MRGSNotificationCustomImage", customImage.asJsonString());
        }
        if (customText.size() > 0) {
            notificationIntent.putExtra("MRGSNotificationCustomText", customText.asJsonString());
        }
        if (customTextStrings.size() > 0) {
            notificationIntent.putExtra("MRGSNotificationCustomTextStrings", customTextStrings.asJsonString());
        }

        // Resolved only as a drawable. A failed lookup stores 0, which getNotificationBuilder
        // treats as no large icon.
        if (notification.getLargeIcon() != null) {
            int bigIcon = context.getResources().getIdentifier(notification.getLargeIcon(), "drawable", packageName);
            notificationIntent.putExtra("MRGSLargeNotificationIcon", bigIcon);
        }

        // Channel extras are written only when set. getNotificationBuilder then falls back to the
        // DEFAULT_* channel and group for any that are missing.
        if (notification.getChannelId() != null)
            notificationIntent.putExtra("MRGSLargeNotificationChannelId", notification.getChannelId());

        if (notification.getChannelName() != null)
            notificationIntent.putExtra("MRGSLargeNotificationChannelName", notification.getChannelName());

        if (notification.getChannelGroupId() != null)
            notificationIntent.putExtra("MRGSLargeNotificationChannelGroupId", notification.getChannelGroupId());

        if (notification.getChannelGroupName() != null)
            notificationIntent.putExtra("MRGSLargeNotificationChannelGroupName", notification.getChannelGroupName());

        // A push dated now or in the past is stored but never scheduled. It fires only if it is
        // re-added with a later date.
        if (when > System.currentTimeMillis()) {
            // The notification id is the request code. Adding again with the same id reuses the
            // same PendingIntent, replacing its extras through FLAG_UPDATE_CURRENT and the earlier
            // alarm through set. The list, however, gains another entry.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        }

        notificationsList.add(notification.getJson());
        notificationsList.save(mSavePath);
    }

    @Deprecated
    public static void removeLocalPush(Context context, int notificationId) {
        instance()._removeLocalPush(notificationId);
    }

    public static void removeLocalPush(int notificationId) {
        instance()._removeLocalPush(notificationId);
    }

    /**
     * Cancels the alarm and deletes every stored record whose id matches. Records that fail to
     * parse are skipped or logged, and they do not stop the scan.
     */
    private void _removeLocalPush(int notificationId) {

        Context context = MRGService.getAppContext();

        initPath(context);

        for (int i = 0; i < notificationsList.size(); i++) {
            try {
                // Records are kept as JSON and re-parsed on every lookup. A null result means the
                // entry could not be turned into a notification.
                MRGSPushNotification notification = MRGSPushNotification.create(notificationsList.get(i).toString());

                if (notification == null) continue;

                int notifyId = notification.getId();

                if (notifyId == notificationId) {
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // The extras are left off on purpose. PendingIntent matching compares the
                    // component and request code, not extras, so this rebuilds the same
                    // PendingIntent that _addLocalPush scheduled and cancel removes that alarm.
                    Intent notificationIntent = new Intent(context, MRGSLocalPushBroadcastReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    am.cancel(pendingIntent);
                    notificationsList.remove(i);
                    // The file is rewritten after each individual removal, not once at the end.
                    notificationsList.save(mSavePath);

                    MRGSLog.v("Local Notification Manager removed notification by id " + notificationId);
                    // the next element has shifted into index i
                    i--;
                }
            } catch (Throwable tr) {
                // Catches each element separately, so one bad record is logged and the loop moves
                // on to the next index.
                Log.e(MRGSLog.LOG_TAG, tr.getMessage(), tr);
            }
        }
    }

    public static MRGSPushNotification getLocalPush(int notificationId) {
        return instance()._getLocalPush(notificationId);
    }

    /**
     * Scans the whole list and keeps overwriting the result, so the last record with the id wins.
     * If none matches, it returns null.
     */
    private MRGSPushNotification _getLocalPush(int notificationId) {
        MRGSPushNotification notification = null;

        for (int i = 0; i < notificationsList.size(); i++) {
            MRGSPushNotification notify = MRGSPushNotification.create(notificationsList.get(i).toString());
            int notifyId = notify.getId();

            if (notifyId == notificationId) {
                notification = notify;
            }
        }

        return notification;
    }

    public static MRGSList getAllLocalPushes() {
        return instance()._getAllLocalPushes();
    }

    /**
     * Builds a new list of freshly parsed notification objects, skipping null records. Changing
     * the returned list does not change what is stored.
     */
    private MRGSList _getAllLocalPushes() {

        MRGSList list = new MRGSList();

        for (int i = 0; i < notificationsList.size(); i++) {
            Object obj = notificationsList.get(i);

            if (obj != null) {
                MRGSPushNotification notify = MRGSPushNotification.create(obj.toString());
                list.add(notify);
            }
        }

        return list;
    }

    /**
     * Renders a fired push from the extras written by _addLocalPush. It always tells the single
     * delegate, draws the notification only when the app is not active, and then removes the
     * stored record and its alarm.
     */
    void showNotification(Context context, Intent intent) {
        // Declared outside the try so the removal after the catch can use it. If reading fails
        // before the id is read, id 0 is removed.
        int notifId = 0;

        try {
            MRGSLog.v("MRGSLocalPush showNotification");

            notifId = intent.getIntExtra("MRGSNotificationId", 0);
            int groupId = intent.getIntExtra("MRGSNotificationGroupId", 0);
            String msg = intent.getStringExtra("MRGSNotificationMessage");
            String title = intent.getStringExtra("MRGSNotificationTitle");
            String developerPayloadString = intent.getStringExtra("MRGSNotificationDeveloperPayload");

            MRGSMap developerPayload;
            if (developerPayloadString != null) {
                // Absent payload becomes an empty map, so delegates and grouping never receive
                // null.
                developerPayload = MRGSJson.mapWithString(developerPayloadString);
            } else {
                developerPayload = new MRGSMap();
            }

            if (mSingleDelegate != null) {
                // The delegate hears about every fired push, including when the app is active and
                // nothing is drawn.
                mSingleDelegate.receivedNotification(notifId, title, msg, developerPayload, true);
            }

            if (!MRGService.instance()._isAppActive) {

                Intent notificationIntent = new Intent(context, MRGSGCMActivity.class);
                notificationIntent.putExtra("MRGSNotificationTitle", title);
                notificationIntent.putExtra("MRGSNotificationMessage", msg);
                notificationIntent.putExtra("MRGSNotificationId", notifId);
                notificationIntent.putExtra("MRGSNotificationIsLocal", true);

                if (developerPayloadString != null) {
                    notificationIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayloadString);
                }

                notificationIntent.putExtra("MRGSNotificationGroupId", groupId);

                // CLEAR_TOP together with SINGLE_TOP lets a running MRGSGCMActivity on top receive
                // the tap as a new intent instead of being stacked again.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The request code is offset from the id, so id 5 uses 1005. FLAG_UPDATE_CURRENT
                // makes a later push with the same id replace these extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId + 1000,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                // The message is registered with the group before the visibility check, so the
                // group view and count already include this push.
                MRGSPushNotificationGrouping.instance(context).add(groupId, notifId, developerPayload, msg);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (MRGSPushNotificationGrouping.instance(context).isGroupVisible(groupId)) {

                    Notification groupNotification = getGroupNotification(context, intent, pendingIntent);
                    groupNotification.deleteIntent = getDeleteIntent(context, groupId);
                    // A visible group is posted under the grouping's own id, so each new message
                    // replaces the previous group notification instead of adding one.
                    notificationManager.notify(MRGSPushNotificationGrouping.instance(context).getNotificationId(groupId), groupNotification);
                } else {
                    NotificationCompat.Builder builder = getNotificationBuilder(context, intent, pendingIntent);
                    Notification singleNotification = builder.build();
                    singleNotification.deleteIntent = getDeleteIntent(context, groupId);
                    // Ungrouped pushes are posted under their own id. Firing the same id again
                    // replaces the one on screen.
                    notificationManager.notify(notifId, singleNotification);
                }

                // Отсылка метрики о показе локал пуша
                MRGSMetrics.addMetric(-6, 1, 0, notifId);
            } else {
                MRGSLog.v("App is active. Local push will not be shown.");
            }

        } catch (Throwable tr) {
            MRGSLog.error(tr);
        }

        // Runs after the catch, so the record is dropped whether display succeeded, failed or was
        // skipped because the app was active.
        removeLocalPush(notifId);
    }

    /**
     * Builds the group summary in one of two ways. When a custom counter view is set, it renders
     * the push's own layout with a group count. Otherwise it renders an inbox list under the group
     * title and group message.
     */
    private static Notification getGroupNotification(Context context, Intent notificationData, PendingIntent pi) {

        // Carries only the group title, group message, icons, sound and non-empty channel fields.
        // Custom view and badge extras are absent, so the inbox path builds a plain notification
        // with no number.
        Intent groupData = new Intent();
        groupData.putExtra("MRGSNotificationMessage", notificationData.getStringExtra("MRGSNotificationGroupMessage"));
        groupData.putExtra("MRGSNotificationIcon", notificationData.getIntExtra("MRGSNotificationIcon", 0));
        groupData.putExtra("MRGSLargeNotificationIcon", notificationData.getIntExtra("MRGSLargeNotificationIcon", 0));
        groupData.putExtra("MRGSNotificationTitle", notificationData.getStringExtra("MRGSNotificationGroupTitle"));
        groupData.putExtra("MRGSNotificationSound", notificationData.getStringExtra("MRGSNotificationSound"));

        String channelId = notificationData.getStringExtra("MRGSLargeNotificationChannelId");
        if (!MRGSStringUtils.isEmpty(channelId))
            groupData.putExtra("MRGSLargeNotificationChannelId", channelId);

        String channelName = notificationData.getStringExtra("MRGSLargeNotificationChannelName");
        if (!MRGSStringUtils.isEmpty(channelName))
            groupData.putExtra("MRGSLargeNotificationChannelName", channelName);

        String channelGroupId = notificationData.getStringExtra("MRGSLargeNotificationChannelGroupId");
        if (!MRGSStringUtils.isEmpty(channelGroupId))
            groupData.putExtra("MRGSLargeNotificationChannelGroupId", channelGroupId);

        String channelGroupName = notificationData.getStringExtra("MRGSLargeNotificationChannelGroupName");
        if (!MRGSStringUtils.isEmpty(channelGroupName))
            groupData.putExtra("MRGSLargeNotificationChannelGroupName", channelGroupName);

        int customCounterId = notificationData.getIntExtra("MRGSNotificationCustomGroupCounterId", 0);
        int groupId = notificationData.getIntExtra("MRGSNotificationGroupId", 0);

        Notification notification;
        if (customCounterId != 0) {
            // Writes the count into the caller's Intent, which is the only place
            // MRGSNotificationGroupCount is set. It is what lets getNotificationBuilder show the
            // counter view.
            notificationData.putExtra("MRGSNotificationGroupCount", MRGSPushNotificationGrouping.instance(context).getGroupMessages(groupId).size());
            NotificationCompat.Builder builder = getNotificationBuilder(context, notificationData, pi);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = getNotificationBuilder(context, groupData, pi);
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(builder);

            // The newest message goes in as the first line, followed by the stored group messages.
            String lastMessage = notificationData.getStringExtra("MRGSNotificationMessage");
            inbox.addLine(lastMessage);

            int count = 0;
            int more = 0;
            List<String> messages = MRGSPushNotificationGrouping.instance(context).getGroupMessages(groupId);
            for (String msg : messages) {
                // Adds at most six stored messages, positions 0 to 5, and counts the rest. With
                // nine stored messages, six lines appear after the newest one and the summary
                // reads "+3 more".
                if (count <= 5) {
                    inbox.addLine(msg);
                } else {
                    more += 1;
                }

                ++count;
            }

            if (more > 0) {
                inbox.setSummaryText("+" + more + " more");
            }

            notification = inbox.build();
            // Set after build, so tapping the inbox summary also dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        return notification;
    }

    /**
     * Request code is the group id, and FLAG_CANCEL_CURRENT replaces any earlier delete intent for
     * that group. Different groups get separate PendingIntents, each carrying its own group_id
     * extra.
     */
    private static PendingIntent getDeleteIntent(Context context, int groupId) {
        Intent intent = new Intent(context, MRGSNotificationDeleteReceiver.class);
        intent.putExtra("group_id", groupId);

        return PendingIntent.getBroadcast(context, groupId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Turns the extras of one Intent into a builder: icon, title, text, big-text style, optional
     * custom layout, large icon, badge number and sound. On Android 8 and later it also ensures
     * the target channel exists.
     */
    private static NotificationCompat.Builder getNotificationBuilder(Context context, Intent intent, PendingIntent pendingIntent) {
        String msg = intent.getStringExtra("MRGSNotificationMessage");
        int icon = intent.getIntExtra("MRGSNotificationIcon", 0);
        int bigIcon = intent.getIntExtra("MRGSLargeNotificationIcon", 0);

        Bitmap largeIcon = null;
        if (bigIcon != 0) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), bigIcon);
        }

        String title = intent.getStringExtra("MRGSNotificationTitle");
        String sound = intent.getStringExtra("MRGSNotificationSound");
        int badgeNumber = intent.getIntExtra("MRGSNotificationBadgeNumber", 0);
        int customViewId = intent.getIntExtra("MRGSNotificationCustomViewId", 0);

        NotificationCompat.Builder builder;
        // Android 8 and later require a channel, so missing channel or group values fall back to
        // the DEFAULT_* constants before getChannelId creates the channel if needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = intent.getStringExtra("MRGSLargeNotificationChannelId");
            String channelName = intent.getStringExtra("MRGSLargeNotificationChannelName");
            String channelGroupId = intent.getStringExtra("MRGSLargeNotificationChannelGroupId");
            String channelGroupName = intent.getStringExtra("MRGSLargeNotificationChannelGroupName");

            if (channelId == null)
                channelId = DEFAULT_CHANNEL_ID;

            if (channelName == null)
                channelName = DEFAULT_CHANNEL_NAME;

            if (channelGroupId == null)
                channelGroupId = DEFAULT_GROUP_ID;

            if (channelGroupName == null)
                channelGroupName = DEFAULT_GROUP_NAME;

            MRGSLog.vp("getNotificationBuilder channelId: " + channelId + " channelName: " + channelName + " channelGroupId: " + channelGroupId + " channelGroupName: " + channelGroupName);

            builder = new NotificationCompat.Builder(context, getChannelId(context, channelId, channelName, channelGroupId, channelGroupName, sound));
        } else {
            // Below Android 8 the builder is created without a channel.
            builder = new NotificationCompat.Builder(context);
        }


        // setWhen uses the time of display, not the scheduled date.
        builder
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(msg)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        // The custom layout is applied only when a layout resource id was supplied. It is used for
        // both the collapsed and the expanded view.
        if (customViewId != 0) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), customViewId);

            if (intent.hasExtra("MRGSNotificationCustomImage")) {
                final String customImage = intent.getStringExtra("MRGSNotificationCustomImage");

                if (!TextUtils.isEmpty(customImage)) {
                    // Keys are view ids written as strings and values are drawable resource ids. A
                    // key that is not numeric makes Integer.valueOf throw, and showNotification's
                    // catch handles it.
                    for (Map.Entry<Object, Object> entry : MRGSJson.mapWithString(customImage).entrySet()) {
                        rv.setImageViewResource(Integer.valueOf((String) entry.getKey()), (Integer) entry.getValue());
                    }
                }
            }

            // The text maps apply on their own, with or without custom images.
            final String customText = intent.getStringExtra("MRGSNotificationCustomText");
            if (!TextUtils.isEmpty(customText)) {
                for (Map.Entry<Object, Object> entry : MRGSJson.mapWithString(customText).entrySet()) {
                    final String resId = (String) entry.getKey();
                    // In this map each value is a string resource id that is resolved to text
                    // here. The next map instead carries the literal text.
                    final String text = context.getResources().getString((Integer) entry.getValue());
                    rv.setTextViewText(Integer.valueOf(resId), text);
                }
            }

            final String customTextStrings = intent.getStringExtra("MRGSNotificationCustomTextStrings");
            if (!TextUtils.isEmpty(customTextStrings)) {
                for (Map.Entry<Object, Object> entry : MRGSJson.mapWithString(customTextStrings).entrySet()) {
                    final String resId = (String) entry.getKey();
                    final String text = (String) entry.getValue();
                    rv.setTextViewText(Integer.valueOf(resId), text);
                }
            }

            // Defaults to 0 when the Intent did not come through the group path, so the counter
            // view is hidden.
            int notificationCount = intent.getIntExtra("MRGSNotificationGroupCount", 0);
            final int counterId = intent.getIntExtra("MRGSNotificationCustomGroupCounterId", 0);
            if (counterId != 0) {
                // The counter is shown only for two or more messages. A count of 0 or 1 hides the
                // view.
                if (notificationCount > 1) {
                    rv.setTextViewText(counterId, String.valueOf(notificationCount));
                    rv.setViewVisibility(counterId, View.VISIBLE);
                } else {
                    rv.setViewVisibility(counterId, View.GONE);
                }
            }

            builder.setCustomContentView(rv);
            builder.setCustomBigContentView(rv);
        }

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (badgeNumber > 0) {
            builder.setNumber(badgeNumber);
        }

        int defaults = Notification.DEFAULT_VIBRATE;
        if (sound != null) {
            if (sound.equals("default")) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                builder.setSound(soundUri);
            }
        } else {
            defaults |= Notification.DEFAULT_SOUND;
        }
        builder.setDefaults(defaults);
        return builder;
    }

    /**
     * Fallbacks used by getNotificationBuilder when a push names no channel or group of its own.
     */
    static final String DEFAULT_CHANNEL_ID = "MRGS_DEFAULT_CHANNEL";
    static final String DEFAULT_CHANNEL_NAME = "Default";
    static final String DEFAULT_GROUP_ID = "MRGS_DEFAULT_CHANNEL_GROUP";
    static final String DEFAULT_GROUP_NAME = "Default";

    /**
     * Returns the id of an existing channel unchanged, so the sound, group and other settings here
     * apply only when the channel is first created. It returns null when the system service is
     * unavailable.
     */
    @TargetApi(Build.VERSION_CODES.O)
    static String getChannelId(Context context, String channelId, String channelName, String groupId, String groupName, String sound) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            List<NotificationChannel> channels = nm.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getId().equals(channelId)) {
                    return channel.getId();
                }
            }

            // The channel's group is created or found first, so setGroup below refers to a group
            // that exists.
            String group = getNotificationChannelGroupId(context, groupId, groupName);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            // New channels made here have lights and vibration off. The builder's vibrate default
            // therefore does not make these channels vibrate.
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);

            // An empty or null sound leaves the channel with the system default sound. A name is
            // resolved as a raw resource in this package.
            if (!MRGSStringUtils.isEmpty(sound)) {
                final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                Uri soundPath = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                notificationChannel.setSound(soundPath, audioAttributes);
            }

            notificationChannel.setGroup(group);

            nm.createNotificationChannel(notificationChannel);
            return channelId;
        }

        return null;
    }

    /**
     * Finds a channel group by id or creates it with the given name. It returns null only when the
     * system service is unavailable.
     */
    @TargetApi(Build.VERSION_CODES.O)
    static String getNotificationChannelGroupId(Context context, String groupId, String name) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            List<NotificationChannelGroup> groups = nm.getNotificationChannelGroups();
            for (NotificationChannelGroup group : groups) {
                if (group.getId().equals(groupId)) {
                    return group.getId();
                }
            }

            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupId, name);

            nm.createNotificationChannelGroup(notificationChannelGroup);

            return groupId;
        }

        return null;
    }

    /**
     * Maps the public channel description onto an Android channel with default importance and a
     * fixed blue light color. Below Android 8 it does nothing.
     */
    public static void createNotificationChannel(Context context, MRGSPushNotification.MRGSPushNotificationChannel channel) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                final NotificationChannel notificationChannel = new NotificationChannel(channel.Id, channel.Name, NotificationManager.IMPORTANCE_DEFAULT);

                if (!MRGSStringUtils.isEmpty(channel.Description))
                    notificationChannel.setDescription(channel.Description);

                notificationChannel.enableLights(channel.ShowLights);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(channel.ShouldVibrate);
                // The group id is passed through as given. This method does not create the group,
                // unlike getChannelId.
                notificationChannel.setGroup(channel.Group);

                if (!MRGSStringUtils.isEmpty(channel.Sound)) {
                    final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();

                    Uri soundPath = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channel.Sound);
                    notificationChannel.setSound(soundPath, audioAttributes);
                }

                MRGSLog.vp("createNotificationChannel: " + channel.toString());

                nm.createNotificationChannel(notificationChannel);
            }
        }
    }

    public static void createNotificationChannelsGroup(Context context, MRGSPushNotification.MRGSPushNotificationChannelsGroup group) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                final NotificationChannelGroup channelGroup = new NotificationChannelGroup(group.Id, group.Name);

                MRGSLog.vp("createNotificationChannelsGroup: " + group.toString());

                nm.createNotificationChannelGroup(channelGroup);
            }
        }
    }

    /**
     * Copies each system channel into the public channel type. Below Android 8, or without a
     * notification manager, it returns an empty list rather than null.
     */
    public static List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(Context context) {
        MRGSLog.function();

        List<MRGSPushNotification.MRGSPushNotificationChannel> list;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                List<NotificationChannel> notificationChannels = nm.getNotificationChannels();

                list = new ArrayList<>(notificationChannels.size());

                for (NotificationChannel notificationChannel : notificationChannels) {
                    MRGSPushNotification.MRGSPushNotificationChannel channel = new MRGSPushNotification.MRGSPushNotificationChannel();
                    channel.Id = notificationChannel.getId();
                    channel.Description = notificationChannel.getDescription();
                    channel.Group = notificationChannel.getGroup();
                    channel.Name = notificationChannel.getName().toString();
                    channel.ShouldVibrate = notificationChannel.shouldVibrate();
                    channel.ShowLights = notificationChannel.shouldShowLights();
                    // The sound is reported as its URI string, or null when the channel has none.
                    channel.Sound = notificationChannel.getSound() != null ? notificationChannel.getSound().toString() : null;

                    list.add(channel);
                }

                return list;
            }
        }

        list = new ArrayList<>();
        return list;
    }

    /**
     * Same conversion for channel groups, keeping only the id and name. It returns an empty list
     * on older systems or without a manager.
     */
    public static List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelsGroups(Context context) {
        MRGSLog.function();

        List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> list;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                List<NotificationChannelGroup> channelGroups = nm.getNotificationChannelGroups();

                list = new ArrayList<>(channelGroups.size());

                for (NotificationChannelGroup channelGroup : channelGroups) {
                    MRGSPushNotification.MRGSPushNotificationChannelsGroup group = new MRGSPushNotification.MRGSPushNotificationChannelsGroup();
                    group.Id = channelGroup.getId();
                    group.Name = channelGroup.getName().toString();

                    list.add(group);
                }

                return list;
            }
        }

        list = new ArrayList<>();
        return list;
    }

    /**
     * Deletes the channel with the given id on Android 8 and later. On older systems the call has
     * no effect.
     */
    public static void deleteNotificationChannel(Context context, String channelId) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                nm.deleteNotificationChannel(channelId);
            }
        }
    }

    /**
     * Deletes the channel group with the given id on Android 8 and later, and does nothing on
     * older systems.
     */
    public static void deleteNotificationChannelGroup(Context context, String groupId) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
                nm.deleteNotificationChannelGroup(groupId);
            }
        }
    }
}
