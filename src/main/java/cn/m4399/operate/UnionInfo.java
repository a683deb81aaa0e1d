/*
 * An immutable holder for a union id taken from the recharge config.
 */
package cn.m4399.operate;

/**
 * The union (the publishing group) a game belongs to, as its recharge config names it.
 */
public class UnionInfo {
    public final String id;

    public UnionInfo(String id) {
        this.id = id;
    }
}
