/*
 * Keeps a count of finished recordings in LocalStorage, so it survives restarts. Anyone may read
 * it, but only this package adds to it; RecordManager.stop does so after a successful stop.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.LocalStorage;

/**
 * How many videos have been recorded in this app, kept across starts.
 */
public final class RecordCounter {
    private RecordCounter() {
    }

    public static int getCount() {
        return LocalStorage.getInt("m4399_record_count", 0);
    }

    static void increase() {
        LocalStorage.putInt("m4399_record_count", getCount() + 1);
    }
}
