/*
 * Keeps a single message id in LocalStorage and compares incoming ids against it.
 */
package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Which message the user has read, kept on the device: the id of the last one read.
 */
public class ReadMessageStore {
    private static final String KEY = "m4399_read_message_id";

    /** No message (an empty id) counts as read, so nothing is signalled. */
    public boolean isRead(String id) {
        // Only the last id is stored. After markRead("b"), isRead("a") is false again even if "a"
        // was read before.
        return TextUtils.isEmpty(id) || id.equals(LocalStorage.getString(KEY, ""));
    }

    public void markRead(String id) {
        LocalStorage.putString(KEY, id);
    }
}
