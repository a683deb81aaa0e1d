/*
 * Keeps, in one process-wide first-in first-out queue, the banners waiting their turn: callers
 * enqueue one while another shows, poll the next after a dismissal, and clear to drop them all.
 */
package cn.m4399.operate.component;

import java.util.LinkedList;

/**
 * The banners waiting for the showing one to be dismissed, in the order they came.
 */
class BannerManager {
    private static final BannerManager INSTANCE = new BannerManager();
    private final LinkedList<BannerWindow> queue = new LinkedList<>();

    static BannerManager getInstance() {
        return INSTANCE;
    }

    void enqueue(BannerWindow banner) {
        queue.add(banner);
    }

    /** The next banner, or null when none waits. */
    BannerWindow poll() {
        return queue.poll();
    }

    void clear() {
        queue.clear();
    }
}
