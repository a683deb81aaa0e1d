/*
 * A Negotiation that does nothing; TokenExchanger checks for this type and reports multi-account
 * replies as failures instead.
 */
package cn.m4399.operate.account.onekey.main;

import java.util.List;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.Negotiation;

class NoopNegotiation implements Negotiation {
    @Override
    public void onNegotiated(String phone, List<AccountInfo> accounts) {

    }
}
