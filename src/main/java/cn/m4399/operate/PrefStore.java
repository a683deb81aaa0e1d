/*
 * A thin static wrapper that passes boolean flags through to LocalStorage, so the screens never
 * touch the store directly.
 */
package cn.m4399.operate;

/**
 * Flags of the SDK's screens (first-time tips and the like), kept in LocalStorage's store.
 */
public final class PrefStore {
    private PrefStore() {
    }

    /**
     * Returns defValue when the key has never been written.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return LocalStorage.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        LocalStorage.putBoolean(key, value);
    }
}
