// Stand-in for the channel SDK (com.quicksdk): the order a game pays for.
package com.quicksdk.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps set fields in an insertion-ordered map; getters give the text "null" for unset ones.
 */
public class OrderInfo {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void setCpOrderID(String value) {
        values.put("CpOrderID", value);
    }

    public void setGoodsName(String value) {
        values.put("GoodsName", value);
    }

    public void setCount(int value) {
        values.put("Count", value);
    }

    public void setAmount(int value) {
        values.put("Amount", value);
    }

    public void setGoodsID(String value) {
        values.put("GoodsID", value);
    }

    public void setGoodsDesc(String value) {
        values.put("GoodsDesc", value);
    }

    public void setPrice(int value) {
        values.put("Price", value);
    }

    public String getCpOrderID() {
        return String.valueOf(values.get("CpOrderID"));
    }

    public String getGoodsID() {
        return String.valueOf(values.get("GoodsID"));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
