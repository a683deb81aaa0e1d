/*
 * An immutable recharge request from the game. RechargeOrder wraps it, and the pay channels send
 * its money, mark and commodity to the servers.
 */
package cn.m4399.operate;

/**
 * A recharge the game asks for: the money in yuan, its own order number (the mark) and the name of
 * what is bought.
 */
public class Order {
    /**
     * The constructor checks neither this length nor MARK_CHARSETS; the values are stored as
     * given.
     */
    public static final int MARK_MAX_LENGTH = 32;
    /** The characters a mark may hold. */
    public static final String MARK_CHARSETS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

    /**
     * Whole yuan as an int. RechargeOrder compares it against each channel's min and max.
     */
    private final int money;
    private final String mark;
    private final String commodity;

    public Order(int money, String mark, String commodity) {
        this.money = money;
        this.mark = mark;
        this.commodity = commodity;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }
}
