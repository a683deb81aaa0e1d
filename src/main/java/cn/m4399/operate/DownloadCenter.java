/*
 * Tracks downloads by URL and updates a task's status when DownloadManager broadcasts a
 * completion. The receiver is registered once, when the class is first loaded, on the app context,
 * and stays registered for the life of the process. getTask returns the known task or a fresh one
 * that is not yet in the map; DownloadTask.start adds it.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;

import cn.m4399.operate.support.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The downloads started in this run, by URL; it hears DownloadManager's completions for them.
 */
public final class DownloadCenter {
    /** Filled by {@link DownloadTask#start()}. */
    static final Map<String, DownloadTask> tasks = new HashMap<>();

    static {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an id gives -1, which matches only a task whose requestId is
                // -1.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // A completion for an id that no task holds changes nothing.
                for (DownloadTask task : tasks.values()) {
                    if (task.requestId == id) {
                        // The task's status takes DownloadManager's values (8: successful).
                        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
                            // When the query finds no row, for instance because the download was
                            // removed, the task's status is left unchanged.
                            if (cursor.moveToFirst()) {
                                task.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The download manager's own process sends the completion, so the receiver is exported;
        // Android 14 wants that said, with the flag that came in Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            AppContext.getContext().registerReceiver(receiver, filter);
        }
    }

    private DownloadCenter() {
    }

    /** The URL's task: the one started in this run, else a new one to start. */
    public static DownloadTask getTask(String url) {
        DownloadTask task = tasks.get(url);
        // The new task is not stored here, so two calls for one URL before start() give two
        // different tasks.
        return task != null ? task : new DownloadTask(url);
    }
}
