/*
 * Keeps unpaid orders as space-joined strings; add and clear are synchronized with each other.
 */
package cn.m4399.operate.recharge.order.history;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders placed with the servers and left unpaid when their recharge ended ("id channel amount"),
 * as they may still be paid later.
 */
public class OrderHistoryStore {
    public final List<String> orders = new ArrayList<>();

    public synchronized void add(String id, String channel, int amount) {
        // Example: id A1, channel ch and amount 6 give the entry "A1 wx 6" with ch in place of wx.
        orders.add(id + " " + channel + " " + amount);
    }

    public synchronized void clear() {
        orders.clear();
    }
}
