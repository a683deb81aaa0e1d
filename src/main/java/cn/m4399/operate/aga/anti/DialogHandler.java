/*
 * Keeps the popups it creates in a list, plus one progress dialog and one toast bubble, all shown
 * over the activity AccountManager holds. Every confirm popup is built by the private show: it
 * cannot be cancelled, and its dismiss listener both updates the listener and runs an optional
 * callback. stop and dismissAll close things without reporting. showProgress replaces any running
 * progress, and the progress' own completion triggers the update.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import cn.m4399.operate.AntiDialogModel;
import cn.m4399.operate.AuthDialogModel;
import cn.m4399.operate.BubbleModel;
import cn.m4399.operate.ProgressModel;
import cn.m4399.operate.ReviewDialogModel;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.AccountManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows what AntiManager hands it over the activity in front. When a popup closes, the listener
 * hears onConfigUpdate, so that a tip held back meanwhile comes out.
 */
class DialogHandler {
    /**
     * Told onConfigUpdate with the popup's param whenever a popup closes on its own or a progress
     * runs out.
     */
    private final AntiCallback listener;
    /**
     * Confirm dialogs still open; membership decides whether a dismiss reports to the listener.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    private LoadingDialog progress;
    private Toast bubble;

    DialogHandler(AntiCallback listener) {
        this.listener = listener;
    }

    void showBubble(BubbleModel model, Map<String, Object> param) {
        // A new bubble replaces the one before it.
        if (bubble != null) {
            bubble.cancel();
        }
        // The toast uses the application context, so it can show without the activity.
        bubble = Toast.makeText(AppContext.getContext(), model.content(), Toast.LENGTH_LONG);
        bubble.show();
    }

    /** A blocking dialog only lets the player quit the game; another one just closes. */
    void showDialog(AntiDialogModel model, Map<String, Object> param) {
        final Activity activity = AccountManager.getInstance().getActivity();
        // A blocking dialog's only button exits through AppUtils.exit, and because the dialog
        // cannot be cancelled the player has no other way out.
        if (model.blocking) {
            show(activity, model.title, model.message, ResourceUtils.getStringResId("m4399_ope_quit_game"),
                    (dialog, which) -> AppUtils.exit(activity), param, null);
        } else {
            show(activity, model.title, model.message, ResourceUtils.getStringResId("m4399_ope_anti_got_it"),
                    (dialog, which) -> dialog.dismiss(), param, null);
        }
    }

    /**
     * @param callback Hears OK when the real-name page closes; may be null.
     */
    void showAuthDialog(final AuthDialogModel model, Map<String, Object> param, final ResultCallback<Void> callback) {
        final Activity activity = AccountManager.getInstance().getActivity();
        show(activity, model.title, model.message, ResourceUtils.getStringResId("m4399_ope_anti_go_auth"),
                (dialog, which) -> {
                    dialog.dismiss();
                    BindIdCardFragment.show(activity, true, -1, null, model.url, callback);
                }, param, null);
    }

    /**
     * @param callback Hears OK when the dialog closes; may be null.
     */
    void showReviewDialog(ReviewDialogModel model, Map<String, Object> param, ResultCallback<Void> callback) {
        // Here the callback is handed to show, so it hears OK as soon as the dialog is dismissed,
        // right after onConfigUpdate.
        show(AccountManager.getInstance().getActivity(), model.title, model.message,
                ResourceUtils.getStringResId("m4399_ope_anti_got_it"), (dialog, which) -> dialog.dismiss(),
                param, callback);
    }

    /** When its time is up, the progress closes and the listener hears onConfigUpdate. */
    void showProgress(ProgressModel model, final Map<String, Object> param) {
        // Any older progress is closed first, with no update for it.
        stop();
        final LoadingDialog dialog = new LoadingDialog(AccountManager.getInstance().getActivity(), model,
                result -> {
                    // stop clears the field before the listener runs.
                    stop();
                    listener.onConfigUpdate(param);
                });
        progress = dialog;
        // Not cancelable, so only its own timer, stop or dismissAll closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Closes the progress, if one shows, without telling the listener. */
    void stop() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /** Closes everything at once, without telling the listener. */
    void dismissAll() {
        // Iterating a copy means dismiss listeners never change the list being looped over.
        List<Dialog> all = new ArrayList<>(dialogs);
        dialogs.clear();
        for (Dialog dialog : all) {
            dialog.dismiss();
        }
        stop();
        if (bubble != null) {
            bubble.cancel();
        }
    }

    private void show(Activity activity, String title, String message, int buttonRes,
                      DialogInterface.OnClickListener onClick, final Map<String, Object> param,
                      final ResultCallback<Void> callback) {
        final Dialog dialog = new ConfirmDialog(activity,
                new AbsDialog.Builder().caption(title).secondButton(buttonRes, onClick), message);
        // Back presses cannot close it; only the button or dismissAll can.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(d -> {
            // dismissAll empties the list first, so only a popup closed on its own gets here.
            if (dialogs.remove(dialog)) {
                listener.onConfigUpdate(param);
                if (callback != null) {
                    callback.onResult(AlResult.OK);
                }
            }
        });
        // Added before show, so a dismiss arriving at any point finds it in the list.
        dialogs.add(dialog);
        dialog.show();
    }
}
