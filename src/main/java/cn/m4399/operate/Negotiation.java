/*
 * A callback that receives a phone number together with every account bound to it.
 */
package cn.m4399.operate;

import java.util.List;

/**
 * Gets the accounts that share one phone number, so that one of them can be picked
 * (OneKeyLogin.negotiateAccount).
 */
public interface Negotiation {
    void onNegotiated(String phone, List<AccountInfo> accounts);
}
