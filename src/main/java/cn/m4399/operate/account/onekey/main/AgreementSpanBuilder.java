/*
 * Builds the styled agreement text for a login screen. formatText fills the protocol's format (an
 * explicit format string, or else a string resource named by getFormatResName) with each item's
 * text, and buildText then colours each item's first occurrence and makes Link items clickable.
 * Subclasses supply getActivityOf to map the clicked view to an Activity, and onLinkClicked, which
 * runs only while that Activity is alive.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.m4399.operate.AgreementProtocol;
import cn.m4399.operate.LoginParams;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResourceUtils;

public abstract class AgreementSpanBuilder {
    /**
     * Any exception while styling is printed and swallowed, so the caller still gets the formatted
     * text, possibly with fewer spans. For example, an item whose text does not appear in the
     * formatted string gets start -1, setSpan rejects that range, and the loop stops there,
     * leaving that item and all later ones unstyled.
     */
    public SpannableStringBuilder buildText(LoginParams params) {
        AgreementProtocol protocol = params.getProtocol();

        String text = formatText(protocol);

        SpannableStringBuilder span = new SpannableStringBuilder(text);
        try {
            for (AgreementProtocol.Item item : protocol.getItems()) {
                String txt = item.getText();

                // Only set link for the first occurrence.
                int start = text.indexOf(txt);
                // Color
                if (item.getColor() != 0) {
                    // A colour of 0 means no colour span. SPAN_EXCLUSIVE_INCLUSIVE lets text
                    // inserted at the end of the range take the span too.
                    span.setSpan(new ForegroundColorSpan(item.getColor()),
                            start, start + txt.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                // Configured link.
                if (item instanceof AgreementProtocol.Link) {
                    // The click span covers the same range as the colour span, so both apply to
                    // the item's text.
                    ClickSpan clickSpan = newClickSpan((AgreementProtocol.Link) item);
                    span.setSpan(clickSpan,
                            start, start + txt.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return span;
    }

    private ClickSpan newClickSpan(AgreementProtocol.Link item) {
        return new ClickSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Clicks on a view whose Activity is gone or finishing are dropped, and exceptions
                // from the handler are printed so they never leave onClick.
                Activity activity = getActivityOf(widget);
                if (!ActivityChecker.isAlive(activity)) {
                    return;
                }

                try {
                    onLinkClicked(activity, item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private String formatText(AgreementProtocol protocol) {
        AgreementProtocol.Item[] items = protocol.getItems();
        // Texts are passed in item order, so the format's placeholders refer to items by position;
        // e.g. "%1$s and %2$s" with two items puts the first item's text before "and".
        String[] text = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            text[i] = items[i].getText();
        }

        return protocol.getFormat() != null ?
                String.format(protocol.getFormat(), text) :
                ResourceUtils.getFormattedStringByName(protocol.getFormatResName(), text);
    }

    public abstract Activity getActivityOf(View view);

    protected abstract void onLinkClicked(Activity activity, AgreementProtocol.Link link);

    /**
     * updateDrawState is overridden without calling the base, so links are neither underlined nor
     * recoloured to the link colour; their colour comes only from the item's ForegroundColorSpan.
     */
    private static abstract class ClickSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
