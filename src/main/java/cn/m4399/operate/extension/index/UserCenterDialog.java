/*
 * A BaseHtmlCloseDialog with no layer type, whose navigation bar shows the given title and whose
 * back button acts like the back key.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.support.app.NavBarHelper;

/**
 * A page of the user center (the coupons...) in a dialog of its own.
 */
public class UserCenterDialog extends BaseHtmlCloseDialog {
    private final String title;

    /**
     * @param onTop     over the panel, or in its place
     * @param showClose whether the close buttons show
     */
    public UserCenterDialog(Activity activity, String url, String title, boolean onTop, boolean showClose) {
        super(activity, onTop, url, View.LAYER_TYPE_NONE);
        this.title = title;
        // Set after super but before show, so initViews already sees the value.
        this.showClose = showClose;
    }

    @Override
    protected void initViews() {
        super.initViews();
        new NavBarHelper(rootView).setTitle(title).setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog.onBackPressed cancels the dialog when it is cancelable, just as the back
                // key does.
                onBackPressed();
            }
        });
    }
}
