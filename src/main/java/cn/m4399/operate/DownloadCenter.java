package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * The downloads started in this run, by URL.
 */
public final class DownloadCenter {
    /** Filled by {@link DownloadTask#start()}. */
    static final Map<String, DownloadTask> tasks = new HashMap<>();

    private DownloadCenter() {
    }
}
