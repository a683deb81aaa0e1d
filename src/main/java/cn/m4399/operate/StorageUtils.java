/*
 * Checks, and creates if needed, a directory before the SDK writes files into it.
 */
package cn.m4399.operate;

import java.io.File;

/**
 * Whether files can be written where the SDK saves them.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** Makes the directory when it is missing; true when files can then be written into it. */
    public static boolean isWritable(String dir) {
        File file = new File(dir);
        // A missing path is made with mkdirs. If that fails, or the directory exists but is
        // read-only, the answer is false.
        return (file.isDirectory() || file.mkdirs()) && file.canWrite();
    }
}
