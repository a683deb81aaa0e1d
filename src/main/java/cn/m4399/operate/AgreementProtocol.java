/*
 * Pairs a format with an ordered list of items, some of them links carrying a url, and validate()
 * decides whether the pair can be shown before anything renders it. A null format means the text
 * comes from the string resource named by getFormatResName instead.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.ResourceUtils;

/**
 * The agreement text of the one-key page: a format whose arguments are the items' texts, in item
 * order. Items can be coloured; links open their url.
 */
public class AgreementProtocol {
    private final String format;
    private final Item[] items;

    /**
     * @param format A format of String.format, or null for the SDK's own text
     *               (getFormatResName).
     */
    public AgreementProtocol(String format, Item... items) {
        this.format = format;
        // The array is stored as passed, so a caller-supplied array that changes later changes the
        // protocol too.
        this.items = items;
    }

    public String getFormat() {
        return format;
    }

    /** The string resource used when no format is given; it takes two items. */
    public String getFormatResName() {
        return "m4399_onekey_agreement_format";
    }

    public Item[] getItems() {
        return items;
    }

    /**
     * 0 when the protocol can be shown; otherwise the string resource telling what is wrong: no
     * items, an item without text or a link without url.
     */
    public int validate() {
        // A null or empty item array fails here, so the loop below never touches a null array.
        boolean valid = items != null && items.length > 0;
        // Because valid is part of the loop condition, the loop stops at the first bad item; e.g.
        // with items [A, a link without url, C] it ends on the second item and C is never checked.
        for (int i = 0; valid && i < items.length; i++) {
            // A link needs a non-empty url as well as text, while a plain item needs only text.
            valid = !TextUtils.isEmpty(items[i].getText()) && !(items[i] instanceof Link
                    && TextUtils.isEmpty(((Link) items[i]).getUrl()));
        }
        // On failure the result is a resource id looked up by name at call time, so callers test
        // the result against 0.
        return valid ? 0 : ResourceUtils.getStringResId("m4399_onekey_error_protocol");
    }

    /** A part of the text; colour 0 leaves it uncoloured. */
    public static class Item {
        private final String text;
        private final int color;

        public Item(String text, int color) {
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public int getColor() {
            return color;
        }
    }

    /** A part of the text that opens a page when clicked. */
    public static class Link extends Item {
        private final String url;

        public Link(String text, int color, String url) {
            super(text, color);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
