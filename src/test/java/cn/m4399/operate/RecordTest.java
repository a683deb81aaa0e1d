/*
 * Exercises screen recording under Robolectric, starting the way the user center does:
 * ScreenRecorder.start asks for projection consent, the test grants it with a fake token, and the
 * floating ball appears in a dialog. The tests reach into the ball's private fields and methods by
 * reflection to set the elapsed time, swap its ticker and read its save progress, and find the
 * drag tip among the window manager's views. Taps land on one half of the ball or the other, and
 * the orientation given to init decides whether finishing a recording saves it. The last test
 * works VideoRecordStore directly, without any recording. After each test the RecordManager
 * singleton is stopped.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.video.record.container.RecordCounter;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.storage.VideoRecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import sdkserver.RecordRoutes;
import sdkserver.SdkServer;

/** Screen recording from the user center's start: the ball, its tip, and the video store. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    private void init(int orientation) {
        SdkServer.use();
        // The orientation picks what a tap does: portrait tests finish and close, the landscape
        // test saves with a snapshot.
        OperateCenter.getInstance().init(app, new OperateConfig("game-key", orientation), fromUserCenter -> { });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs the tasks that init and the activity's setup posted.
        idle(0);
    }

    @After
    public void stopRecording() {
        RecordManager.getInstance().stop();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks due in that span; 0 runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 sleeps of 50 ms, about five seconds, without idling the looper, so it waits
        // for background threads; callers that need the looper idle inside the condition.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The system's consent: a projection token whose calls all succeed. */
    private static Intent consent() {
        Binder token = new Binder();
        // Answers every IMediaProjection call: asBinder returns the token, boolean calls true, int
        // calls 0, everything else null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, args) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null);
        // Attaching the proxy makes queryLocalInterface on the token return it, so code unwrapping
        // the binder gets the proxy without any IPC.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The extra under which the system's consent result carries the projection binder.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** Starts as the user center does, the user granting the screen; returns the ball. */
    private View record() {
        ScreenRecorder.start(activity);
        idle(0);
        // The consent screen is launched for a result; feeding back RESULT_OK with the fake token
        // stands for the user's grant.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, consent());
        idle(0);
        // The ball is the first child of the content view of the dialog shown last.
        return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void tap(View ball, int x) {
        // Down and up at the same point and time with no move between; x decides which half of the
        // ball is touched, y stays 10.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        idle(0);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The ball's drawing state: its text, its animations. */
    private static Object drawState(View ball) throws Exception {
        Object model = field(ball, "model").get(ball);
        return field(model, "state").get(model);
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Invokes the first declared method with the name, so overloads are not told apart.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private TextView tip() {
        // The shadow window manager lists the views added straight to windows, where the tip popup
        // lives.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            TextView tip = view.findViewById(ResourceUtils.getIdResId("m4399_record_fab_pop_content"));
            if (tip != null) {
                return tip;
            }
        }
        // Null means no tip is showing.
        return null;
    }

    @Test
    public void startFloatsTheBallWithTheElapsedTime() throws Exception {
        init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertTrue(ScreenRecorder.isSupported());
        View ball = record();
        assertEquals(RecordManager.STATE_RECORDING, RecordManager.getInstance().getState());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Object state = drawState(ball);
        assertEquals("00:00", field(state, "text").get(state));
        // At "00:00" the ball measures 78 dp wide.
        assertEquals(ResourceUtils.dpToPx(78), ball.getMeasuredWidth());

        // An hour in, the time takes eight characters and the ball widens.
        field(ball, "elapsedSeconds").setInt(ball, 3600);
        waitFor(() -> {
            try {
                return "01:00:00".equals(field(state, "text").get(state));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The relayout is posted just after the text changes.
        waitFor(() -> {
            // Idling inside the condition runs the posted relayout, after which the
            // eight-character text gives an 88 dp ball.
            idle(100);
            return ball.getMeasuredWidth() == ResourceUtils.dpToPx(88);
        });

        // A reset replaces the ticker, and the ball's window closing stops it.
        ExecutorService ticker = (ExecutorService) field(ball, "ticker").get(ball);
        // reset shuts the old ticker; the field is read again to get its replacement.
        call(ball, "reset");
        assertTrue(ticker.isShutdown());
        ticker = (ExecutorService) field(ball, "ticker").get(ball);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(ticker.isShutdown());
    }

    @Test
    public void portraitTapFinishesThenTheLeftHalfCloses() throws Exception {
        init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View ball = record();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 60 dp falls on the right half of the 78 dp ball, whose midpoint is 39 dp, and finishes
        // the recording.
        tap(ball, ResourceUtils.dpToPx(60));
        assertEquals(RecordManager.STATE_IDLE, RecordManager.getInstance().getState());
        assertEquals(1, RecordCounter.getCount());
        // The duration shown is under ten seconds.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("录制结束，时长 00:0\\d"));
        // The stat goes to the server from another thread, so STATS is polled; its duration ends
        // in 000, whole seconds in milliseconds.
        waitFor(() -> RecordRoutes.STATS.stream().anyMatch(s -> s.matches("76=\\{\"duration\":\\d*000}")));

        // Finished: the right half finds nothing recording, the left half closes the ball.
        tap(ball, ResourceUtils.dpToPx(60));
        assertEquals("本次录制已结束", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        tap(ball, ResourceUtils.dpToPx(10));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void landscapeTapSavesWithASnapshotAndAnimates() throws Exception {
        init(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The uid the stored video is expected to carry.
        AccountManager.getInstance().getUser().uid = "9";
        long before = SystemClock.elapsedRealtime();
        View ball = record();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Two seconds of looper time make the recording at least 2000 ms long.
        idle(2000);
        // Wall-clock bounds around the tap, for checking the stored createdAt.
        long savedFrom = System.currentTimeMillis();
        // In landscape, 50 dp is the saving half.
        tap(ball, ResourceUtils.dpToPx(50));
        long savedBy = System.currentTimeMillis();
        assertEquals(RecordManager.STATE_IDLE, RecordManager.getInstance().getState());
        assertEquals(1, RecordCounter.getCount());
        // The recording folder under the app's files holds only the snapshot, one .jpg.
        File dir = new File(app.getFilesDir(), "m4399_record");
        String[] files = dir.list();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".jpg"));
        // The video is stored under its file, with the snapshot as its cover.
        VideoModel[] stored = (VideoModel[]) call(new VideoRecordStore("m4399_video.db", "videos"), "findAll");
        assertEquals(1, stored.length);
        // The key is the mp4 path, the snapshot's path with ".jpg" turned into ".mp4".
        assertEquals(new File(dir, files[0]).getPath().replace(".jpg", ".mp4"), stored[0].key);
        assertArrayEquals(new Object[]{stored[0].key, "9", new File(dir, files[0]).getPath()},
                new Object[]{stored[0].mp4, stored[0].uid, stored[0].thumbnail});
        // The duration lies between 2000 ms and the real time elapsed since before the start.
        assertTrue(stored[0].duration >= 2000 && stored[0].duration <= SystemClock.elapsedRealtime() - before);
        // It carries the time it was stored, so the store's newest-first order holds for it.
        assertTrue(stored[0].createdAt >= savedFrom && stored[0].createdAt <= savedBy);
        assertEquals(stored[0].createdAt, stored[0].updatedAt);
        // The save animation has run to its end (Robolectric plays it at once), closing the ball.
        assertEquals(101, field(ball, "progress").get(ball));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tipShowsOncePerUserWithTheCount() {
        init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        UserModel user = new UserModel();
        user.uid = "7";
        AccountManager.getInstance().setUser(user);
        View ball = record();
        // User 7's first recording shows the tip with the count so far, 0.
        assertEquals("按住悬浮球可拖动位置，已录制 0 段视频", tip().getText().toString());
        tap(ball, ResourceUtils.dpToPx(60));
        tap(ball, ResourceUtils.dpToPx(10));
        // Closing the ball removes the tip with it.
        assertNull(tip());

        ball = record();
        // A second recording for the same user shows no tip.
        assertNull(tip());
        tap(ball, ResourceUtils.dpToPx(60));
        tap(ball, ResourceUtils.dpToPx(10));

        user = new UserModel();
        user.uid = "8";
        AccountManager.getInstance().setUser(user);
        record();
        // User 8 recorded nothing, yet the tip reads 2: the count is RecordCounter's total across
        // users, while showing the tip is tracked per user.
        assertEquals("按住悬浮球可拖动位置，已录制 2 段视频", tip().getText().toString());
    }

    /**
     * A fixture video of type 1 for user 7, 3000 ms long, with its thumbnail path derived from the
     * mp4 path.
     */
    private static VideoModel video(String key, String mp4, long createdAt) {
        VideoModel video = new VideoModel();
        video.key = key;
        video.type = 1;
        video.uid = "7";
        video.mp4 = mp4;
        video.duration = 3000;
        video.thumbnail = mp4 + ".jpg";
        video.createdAt = createdAt;
        video.updatedAt = createdAt;
        video.origin = "game-key";
        return video;
    }

    @Test
    public void storeKeepsVideosNewestFirst() throws Exception {
        // Without an init the store needs the application context set directly.
        AppContext.setContext(app);
        VideoRecordStore store = new VideoRecordStore("m4399_video.db", "videos");
        VideoModel older = video("k1", "/v/a.mp4", 1000);
        // The apostrophe in the path checks that lookups by mp4 handle a quote.
        VideoModel newer = video("k2", "/v/it's.mp4", 2000);
        // published is set so the full bind-argument comparison covers the flag's round trip.
        newer.published = true;
        call(store, "insert", older);
        call(store, "insert", newer);
        // A second insert with key k1: the store still holds two rows and the new path is never
        // found, so the original k1 row stays.
        call(store, "insert", video("k1", "/v/other.mp4", 3000));

        VideoModel[] all = (VideoModel[]) call(store, "findAll");
        assertEquals(2, all.length);
        // k2 with createdAt 2000 sorts before k1 at 1000, and every bound field reads back
        // unchanged.
        assertArrayEquals((Object[]) call(newer, "toBindArgs"), (Object[]) call(all[0], "toBindArgs"));
        assertEquals("k1", all[1].key);
        assertEquals(2, ((VideoModel[]) call(store, "findByType", 1)).length);
        assertEquals("k2", ((VideoModel) call(store, "findByMp4", "/v/it's.mp4")).key);
        assertNull(call(store, "findByMp4", "/v/other.mp4"));

        // After being marked a draft, k1 has type 0 and sorts first, so the newest-first order
        // follows the mark and not only createdAt.
        call(store, "markDraft", "/v/a.mp4");
        all = (VideoModel[]) call(store, "findAll");
        assertEquals("k1", all[0].key);
        assertEquals(0, all[0].type);
        assertEquals(1, ((VideoModel[]) call(store, "findByType", 0)).length);

        // Deleting k2 by key leaves only k1.
        call(store, "deleteByKey", "k2");
        assertEquals(1, ((VideoModel[]) call(store, "findAll")).length);
    }
}
