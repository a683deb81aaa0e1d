/*
 * Runs the app's single screen recording as a state machine. start() adds a ConsentFragment whose
 * answer comes back to capture(). capture() opens the MediaProjection, prepares a MediaRecorder
 * and mirrors the screen into its surface. stop() finishes the file, bumps RecordCounter and
 * stores a VideoModel row, and release() tears everything down back to idle. The fields are shared
 * by these steps and are only valid in the state that set them, so calls must follow IDLE, ASKING,
 * PREPARING, RECORDING and back to IDLE. The inner Recorder names the files and draws the cover
 * picture beside the current video.
 */
package cn.m4399.operate.video.record.container;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.storage.VideoRecordStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The one screen recording of the app: the user's consent, then the screen mirrored by
 * MediaProjection into a MediaRecorder writing an mp4 under the app's files. Posts to the main
 * thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordManager extends Handler {
    public static final int STATE_IDLE = 0;
    /** The system's consent dialog is up. */
    public static final int STATE_ASKING = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_RECORDING = 3;

    /**
     * Created eagerly; the static ConsentFragment reaches the manager through this field, since it
     * holds no reference of its own.
     */
    private static final RecordManager INSTANCE = new RecordManager();

    /**
     * Public and non-static, so its snapshot can name the cover after this manager's current
     * video.
     */
    public final Recorder recorder = new Recorder();
    /**
     * Guards every entry point: start acts only from IDLE and stop only from RECORDING. release
     * and the refused branch of capture are the ways back to IDLE.
     */
    private int state = STATE_IDLE;
    private MediaProjection projection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay display;
    /** The mp4 being written; its snapshot takes the same name. */
    private File video;
    /** When the recording started, on the clock that deep sleep doesn't stop. */
    private long startedAt;

    private RecordManager() {
        // Bound to the main looper because this object is also the handler given to the projection
        // callback and the virtual display, so both run on the main thread.
        super(Looper.getMainLooper());
    }

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    public int getState() {
        return state;
    }

    /**
     * Asks the user for the screen, through a fragment added to the activity (only a fragment or
     * the activity itself receives the answer), and starts recording if granted. The callback
     * hears whether the recording started.
     */
    public void start(Activity activity, ResultCallback<Void> callback) {
        // A second start while asking, preparing or recording is ignored, and its callback is
        // never called.
        if (state != STATE_IDLE) {
            return;
        }
        // Set before the fragment is added, so a repeated start during the consent dialog already
        // hits the guard above.
        state = STATE_ASKING;
        ConsentFragment fragment = new ConsentFragment();
        fragment.callback = callback;
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, where commit would throw. The fragment has no view; adding it is what sends the
        // consent request from its onCreate.
        activity.getFragmentManager().beginTransaction().add(fragment, "m4399_record").commitAllowingStateLoss();
    }

    /**
     * Receives the consent dialog's answer: resultCode and data come straight from
     * onActivityResult, and the callback comes from start.
     */
    private void capture(int resultCode, Intent data, ResultCallback<Void> callback) {
        Context context = AppContext.getContext();
        MediaProjectionManager manager = (MediaProjectionManager)
                context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, data);
        // A null projection, for example when the user declined, goes straight back to IDLE and
        // reports failure; nothing else has been created yet.
        if (projection == null) {
            state = STATE_IDLE;
            callback.onResult(new AlResult<Void>(AlResult.CODE_BAD, false, "Screen capture refused"));
            return;
        }

        state = STATE_PREPARING;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Encoders want even sizes.
        int width = metrics.widthPixels & ~1;
        // Clearing the lowest bit rounds each size down to an even number: a width of 1081 becomes
        // 1080, and 1920 stays 1920.
        int height = metrics.heightPixels & ~1;
        // Named by wall-clock millis, for example 12345.mp4. snapshot derives its 12345.jpg from
        // this name, and stop looks for that file.
        video = new File(recorder.dir(), System.currentTimeMillis() + ".mp4");
        try {
            // The setters run in the order MediaRecorder requires before prepare: source, format,
            // file, encoder, size, rate, bit rate. A wrong order throws IllegalStateException,
            // which the catch below handles.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(video.getPath());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoFrameRate(30);
            // Four bits per pixel per second: 1080 × 1920 gives 8,294,400 bit/s, about 8.3 Mbit/s.
            mediaRecorder.setVideoEncodingBitRate(width * height * 4);
            mediaRecorder.prepare();
            // The system stops a projection when the user revokes it; the video so far is kept.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // Runs on this handler. While RECORDING it saves what was recorded; in any
                    // other state stop() returns without doing anything.
                    stop();
                }
            }, this);
            // getSurface is only valid after prepare(), which is why the display is created
            // between prepare and start.
            display = projection.createVirtualDisplay("m4399_record", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, this);
            mediaRecorder.start();
            // Taken right after start, so the duration computed in stop counts from the moment
            // recording began.
            startedAt = SystemClock.elapsedRealtime();
        } catch (IOException | RuntimeException e) {
            // Any failure is handled here, from prepare's IOException to a RuntimeException from a
            // setter or start. release undoes whatever was already opened, including the
            // projection, and the message is reported; String.valueOf turns a null message into
            // "null".
            Logger.warn("Start recording failed: %s", e.getMessage());
            release();
            callback.onResult(new AlResult<Void>(AlResult.CODE_BAD, false, String.valueOf(e.getMessage())));
            return;
        }
        // RECORDING is reached only when every step above succeeded.
        state = STATE_RECORDING;
        callback.onResult(AlResult.OK);
    }

    /**
     * Ends the recording, counts the video and keeps it in the video store, with its snapshot when
     * one was taken; does nothing when not recording.
     */
    public void stop() {
        if (state != STATE_RECORDING) {
            return;
        }
        try {
            // Throws when no frame arrived; the counter, the row and the cover lookup below are
            // then all skipped.
            mediaRecorder.stop();
            RecordCounter.increase();
            VideoModel model = new VideoModel();
            // The mp4 path doubles as the row's key, so each file gets exactly one key.
            model.key = model.mp4 = video.getPath();
            model.uid = AccountManager.getInstance().getUser().uid;
            // For example, a start at 10,000 ms and a stop at 75,500 ms on that clock give 65,500
            // ms, which formatDuration shows as 01:05.
            model.duration = SystemClock.elapsedRealtime() - startedAt;
            // Same folder and base name that snapshot uses, so .../12345.mp4 maps to
            // .../12345.jpg. The thumbnail stays null when no snapshot was taken for this video.
            File cover = new File(video.getPath().replace(".mp4", ".jpg"));
            model.thumbnail = cover.exists() ? cover.getPath() : null;
            model.createdAt = model.updatedAt = System.currentTimeMillis();
            // A new store object on every save, always on the same database file and table.
            new VideoRecordStore("m4399_video.db", "videos").insert(model);
        } catch (RuntimeException e) {
            // MediaRecorder throws when no frame came, and leaves an unplayable file.
            Logger.warn("Stop recording failed: %s", e.getMessage());
            // Only the broken video is removed; a cover already written by snapshot stays.
            video.delete();
        }
        // Runs on both paths, so the recorder, display and projection are always freed and the
        // state returns to IDLE.
        release();
    }

    private void release() {
        // Set first, so the onStop that stopping.stop() triggers, posted to this handler, finds no
        // recording and returns.
        state = STATE_IDLE;
        if (display != null) {
            display.release();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        // The fields are cleared before the projection stops, so nothing afterwards can reach the
        // old objects. The display and recorder are released before their source projection is
        // stopped.
        MediaProjection stopping = projection;
        display = null;
        mediaRecorder = null;
        projection = null;
        if (stopping != null) {
            stopping.stop();
        }
    }

    /**
     * Times and pictures of the recording.
     */
    public class Recorder {
        /**
         * Calls mkdirs on every use, which does nothing when the folder exists. Both the video and
         * its cover live in this folder under the app's private files.
         */
        File dir() {
            File dir = new File(AppContext.getContext().getFilesDir(), "m4399_record");
            dir.mkdirs();
            return dir;
        }

        /**
         * "mm:ss", and "hh:mm:ss" from an hour on.
         */
        public String formatDuration(long millis) {
            // Truncates to whole seconds: 65,999 ms gives 65 s and "01:05", and 3,725,000 ms gives
            // 3725 s and "01:02:05". Below an hour the minutes never exceed 59.
            long seconds = millis / 1000;
            return seconds < 3600
                    ? String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
                    : String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }

        /**
         * Draws the current activity into a JPEG beside the video, the video's cover.
         *
         * @param fullSize false for half the screen's size
         * @return the picture's path, or "" when there is no screen to draw
         */
        public String snapshot(boolean fullSize) {
            Activity activity = AccountManager.getInstance().getActivity();
            View screen = activity == null ? null : activity.getWindow().getDecorView();
            // A decor view not yet laid out has zero size, and createBitmap would throw on it, so
            // it returns "" just like a missing activity.
            if (screen == null || screen.getWidth() == 0 || screen.getHeight() == 0) {
                return "";
            }
            // At half size, a 1080 × 2340 view gives a 540 × 1170 bitmap. The canvas scale lets
            // the full-size view draw into it.
            float scale = fullSize ? 1 : 0.5f;
            Bitmap bitmap = Bitmap.createBitmap((int) (screen.getWidth() * scale),
                    (int) (screen.getHeight() * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            screen.draw(canvas);
            // While recording, the cover shares the video's base name, which is how stop finds it.
            // Otherwise it takes a fresh millis name.
            String name = video == null ? String.valueOf(System.currentTimeMillis()) : video.getName().replace(".mp4", "");
            File file = new File(dir(), name + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                return file.getPath();
            } catch (IOException e) {
                Logger.warn("Snapshot failed: %s", e.getMessage());
                return "";
            } finally {
                // Runs after the return value has been computed and also after a failure, so the
                // pixels are freed either way.
                bitmap.recycle();
            }
        }
    }

    /**
     * Shows the system's consent dialog and hands its answer to the manager. Retained, so a
     * rotation doesn't lose the callback.
     */
    public static class ConsentFragment extends Fragment {
        /**
         * Set by start right after construction, before the fragment is added and its onCreate can
         * run.
         */
        ResultCallback<Void> callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            MediaProjectionManager manager = (MediaProjectionManager)
                    getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Launched from onCreate, so each added fragment asks once. The request code 1 is not
            // checked in onActivityResult.
            startActivityForResult(manager.createScreenCaptureIntent(), 1);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Removes itself first so no fragment stays behind, then hands over the answer whether
            // or not the user agreed; capture decides which case it is.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            INSTANCE.capture(resultCode, data, callback);
        }
    }
}
