/*
 * Keeps one flat list of message entries, each a map of groupId, id, developerPayload and message.
 * A group is the set of entries sharing a groupId, in the order they were added, and readers
 * filter the list on every call. Every change rewrites the whole file, so a new process that loads
 * it sees the same groups.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the messages of each notification group with their notification ids and developer
 * payloads, in a file beside localPush.buf, since alarms often fire in a new process. Group id 0
 * is no group.
 */
class MRGSPushNotificationGrouping {
    private static MRGSPushNotificationGrouping mInstance;
    private final String mSavePath;
    private final MRGSList mMessages;

    /**
     * The context is used only on the first call, to find the save folder.
     */
    static synchronized MRGSPushNotificationGrouping instance(Context context) {
        if (mInstance == null) {
            mInstance = new MRGSPushNotificationGrouping(context);
        }
        return mInstance;
    }

    private MRGSPushNotificationGrouping(Context context) {
        mSavePath = MRGSFileManager.getWritableAppPath(context) + "localPushGroups.buf";
        MRGSList saved = MRGSList.open(mSavePath);
        mMessages = saved != null ? saved : new MRGSList();
    }

    /**
     * Example: add(5, 1, p, "a") then add(5, 2, q, "b") leave two entries, so getGroupMessages(5)
     * gives [a, b] and getNotificationId(5) returns 1.
     */
    synchronized void add(int groupId, int notifId, MRGSMap developerPayload, String msg) {
        if (groupId == 0) {
            return;
        }
        MRGSMap message = new MRGSMap();
        message.put("groupId", groupId);
        message.put("id", notifId);
        message.put("developerPayload", developerPayload);
        message.put("message", msg);
        mMessages.add(message);
        mMessages.save(mSavePath);
    }

    boolean isGroupVisible(int groupId) {
        return groupId != 0 && !_values(groupId, "id").isEmpty();
    }

    /**
     * The id of the group's first message: it stays while the group lives, so each new message
     * replaces the summary.
     */
    int getNotificationId(int groupId) {
        // Needs at least one entry for the group, so callers check isGroupVisible first.
        return (Integer) _values(groupId, "id").get(0);
    }

    List<String> getGroupMessages(int groupId) {
        return _values(groupId, "message");
    }

    List<MRGSMap> getGroupPayloads(int groupId) {
        return _values(groupId, "developerPayload");
    }

    /**
     * Forgets the group, so the next message with its id starts a new one.
     */
    synchronized void remove(int groupId) {
        MRGSLog.v("MRGSPushNotificationGrouping remove group " + groupId);
        for (Iterator<Object> iterator = mMessages.iterator(); iterator.hasNext(); ) {
            // Matching by equals against the boxed int works because entries hold Integer values,
            // both when added and after a reload from the file.
            if (((MRGSMap) iterator.next()).get("groupId").equals(groupId)) {
                iterator.remove();
            }
        }
        mMessages.save(mSavePath);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> List<T> _values(int groupId, String key) {
        List<T> values = new ArrayList<>();
        for (Object message : mMessages) {
            if (((MRGSMap) message).get("groupId").equals(groupId)) {
                values.add((T) ((MRGSMap) message).get(key));
            }
        }
        return values;
    }
}
