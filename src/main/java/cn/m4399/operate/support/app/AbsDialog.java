/*
 * Gives the SDK's dialogs one shape: each subclass passes an options object and a layout id, and
 * onCreate sets that layout before calling initView so the subclass can bind its views. Options
 * carries the title. Builder adds two optional buttons and their listeners, which ConfirmDialog
 * reads back by casting the options. Every setter returns its builder, so calls can be chained.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cn.m4399.operate.support.ResourceUtils;

/**
 * The SDK's dialogs: a layout of their own, filled in by {@link #initView()}, over the activity
 * that opened them.
 */
public abstract class AbsDialog extends Dialog {
    protected final Options options;
    private final int layoutRes;

    protected AbsDialog(Activity activity, Options options, int layoutRes) {
        // The dialog theme is looked up by name at construction, so AppContext must already be
        // set.
        super(activity, ResourceUtils.getStyleResId("m4399.Operate.Theme.Dialog"));
        this.options = options;
        this.layoutRes = layoutRes;
        // Records the activity as the owner, so getOwnerActivity returns it later.
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        // initView runs after setContentView, so findViewById can see the layout's views.
        initView();
    }

    /** The title the options give, null for none. */
    protected CharSequence title() {
        return options.title;
    }

    /** Binds the views of the layout, which is set by then. */
    protected abstract void initView();

    /** What a dialog shows besides its content: its title. */
    public static class Options {
        CharSequence title;

        public Options title(CharSequence title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Options of a dialog with up to two buttons. A button whose text is null is not shown.
     * A click leaves the dialog open: the listener dismisses it when it should close.
     */
    public static class Builder extends Options {
        /**
         * These fields are package-private so that dialogs in this package can read them directly.
         */
        CharSequence firstText;
        CharSequence secondText;
        DialogInterface.OnClickListener firstListener;
        DialogInterface.OnClickListener secondListener;

        public Builder title(int textRes) {
            // The resource is read at once, not when the dialog is shown.
            title = ResourceUtils.getStringById(textRes);
            return this;
        }

        /** The title given as text. */
        public Builder caption(CharSequence text) {
            title = text;
            return this;
        }

        public Builder firstButton(CharSequence text, DialogInterface.OnClickListener listener) {
            firstText = text;
            firstListener = listener;
            return this;
        }

        public Builder secondButton(int textRes, DialogInterface.OnClickListener listener) {
            return secondButton(ResourceUtils.getStringById(textRes), listener);
        }

        public Builder secondButton(CharSequence text, DialogInterface.OnClickListener listener) {
            secondText = text;
            secondListener = listener;
            return this;
        }
    }
}
