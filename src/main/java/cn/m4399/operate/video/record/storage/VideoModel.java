/*
 * A plain row object for the recorded-video table. RecordManager.stop fills one, VideoRecordStore
 * inserts it through toBindArgs, and rows read back come through fromCursor. The two methods must
 * agree with the table: by position when writing and by column name when reading.
 */
package cn.m4399.operate.video.record.storage;

import android.database.Cursor;

/**
 * One recorded video, a row of VideoRecordStore's table.
 */
public class VideoModel {
    public String key;
    /** 0: a draft, put aside for later editing (VideoRecordStore.markDraft). */
    public int type;
    public String uid;
    public String mp4;
    /** Milliseconds. */
    public long duration;
    public String thumbnail;
    public long createdAt;
    public long updatedAt;
    /**
     * Stored as 1 or 0; any non-zero value reads back as true.
     */
    public boolean published;
    /** Where the video came from, e.g. the game that recorded it. */
    public String origin;

    /**
     * The values for VideoRecordStore's insert, in the order of its table's columns.
     */
    Object[] toBindArgs() {
        // Positional: a column added or moved in the table must be mirrored here, or values land
        // in the wrong columns.
        return new Object[]{key, type, uid, mp4, duration, thumbnail, createdAt, updatedAt,
                published ? 1 : 0, origin};
    }

    /**
     * The row the cursor stands on, read by column name.
     */
    static VideoModel fromCursor(Cursor cursor) {
        VideoModel model = new VideoModel();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // cursor must carry all ten columns.
        model.key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
        model.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        model.uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
        model.mp4 = cursor.getString(cursor.getColumnIndexOrThrow("mp4"));
        model.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
        model.thumbnail = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail"));
        model.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
        model.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updatedAt"));
        model.published = cursor.getInt(cursor.getColumnIndexOrThrow("published")) != 0;
        model.origin = cursor.getString(cursor.getColumnIndexOrThrow("origin"));
        return model;
    }
}
