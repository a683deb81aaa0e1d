/*
 * Shows a title, a text and up to two buttons taken from the Builder it is given. initView fills
 * the text views and passes each button to bindButton. bindButton hides a button whose text is
 * null, or otherwise sends its click to the builder's listener along with the platform's button
 * constant.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.ResourceUtils;

/**
 * A message with a title and up to two buttons, as the builder gives them.
 */
public class ConfirmDialog extends AbsDialog {
    private final CharSequence content;

    public ConfirmDialog(Activity activity, Builder builder, int contentRes) {
        this(activity, builder, ResourceUtils.getStringById(contentRes));
    }

    public ConfirmDialog(Activity activity, Builder builder, CharSequence content) {
        super(activity, builder, ResourceUtils.getLayoutResId("m4399_ope_support_dialog_confirm"));
        this.content = content;
    }

    @Override
    protected void initView() {
        // The cast holds because both constructors accept only a Builder.
        Builder builder = (Builder) options;
        ((TextView) findViewById(ResourceUtils.getIdResId("m4399_ope_id_tv_title"))).setText(title());
        ((TextView) findViewById(ResourceUtils.getIdResId("m4399_ope_id_tv_content"))).setText(content);
        // The first button reports BUTTON_NEGATIVE and the second BUTTON_POSITIVE, so one listener
        // shared by both can tell them apart by which.
        bindButton("m4399_ope_id_btn_first", builder.firstText, builder.firstListener, BUTTON_NEGATIVE);
        bindButton("m4399_ope_id_btn_second", builder.secondText, builder.secondListener, BUTTON_POSITIVE);
    }

    private void bindButton(String id, CharSequence text,
                            final DialogInterface.OnClickListener listener, final int which) {
        TextView button = findViewById(ResourceUtils.getIdResId(id));
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button with text but no listener does nothing when clicked; it does not even
                // close the dialog.
                if (listener != null) {
                    listener.onClick(ConfirmDialog.this, which);
                }
            }
        });
    }
}
