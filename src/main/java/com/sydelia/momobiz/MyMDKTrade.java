/*
 * Turns in-game purchases from a fixed product table into QuickSdk orders and relays pay results
 * back to native code. shared() creates the single instance on its first call. buy fills role and
 * order details from chinarailway and calls Payment.pay. OnPayResult hands a result to
 * JniMomo.BuyProductResult on the GL thread.
 */
package com.sydelia.momobiz;

import android.util.Log;

import com.sydelia.JniMomo;
import com.sydelia.chinarailway;
import com.quicksdk.Payment;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

import java.util.HashMap;

public class MyMDKTrade {

	private class GoodsInfo
	{
		private int price = 0;
		private int count = 0;
		
		public GoodsInfo(int count, int price) 
		{
			this.setPrice(price);
			this.setCount(count);
		}

		public int getCount() {
			return count;
		}

		public int getPrice() {
			return price;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public void setPrice(int price) {
			this.price = price;
		}
	}
	private class BuyResultTask implements Runnable
	{
		private boolean success;
		private long orderId;
		public BuyResultTask(long orderId, boolean success)
		{
			this.orderId = orderId;
			this.success = success;
		}
		
		@Override
		public void run() {
			JniMomo.BuyProductResult(orderId, success);
		}
		
	}
	/**
	 * Maps a product id to gem count and price. Prices are stored in hundredths and divided by 100
	 * in buy.
	 */
	HashMap<String, GoodsInfo> m_mapGoods;
	
	public MyMDKTrade()
	{
		m_mapGoods = new HashMap<String, GoodsInfo>();
		m_mapGoods.put("1348baoshi", new GoodsInfo(1348,12800));
		m_mapGoods.put("2043baoshi", new GoodsInfo(2043,18800));
		m_mapGoods.put("228baoshi", new GoodsInfo(228,2500));
		m_mapGoods.put("2899baoshi", new GoodsInfo(2899,25800));
		m_mapGoods.put("4676baoshi", new GoodsInfo(4676,38800));
		m_mapGoods.put("56baoshi", new GoodsInfo(56,600));
		m_mapGoods.put("796baoshi", new GoodsInfo(796,7800));
		m_mapGoods.put("8725baoshi", new GoodsInfo(8725,64800));
	}
	
	private static MyMDKTrade sMTrade = null;
	public static MyMDKTrade shared()
	{
		if(sMTrade == null)
			sMTrade = new MyMDKTrade();
		return sMTrade;
	}
	
	/**
	 * orderId must be a decimal number string, or Long.parseLong throws. runOnGLThread makes
	 * BuyProductResult run on the GL thread rather than the caller's.
	 */
	public void OnPayResult(String orderId, boolean isSuccess)
	{
		chinarailway.getThis().runOnGLThread(new BuyResultTask(Long.parseLong(orderId), isSuccess));
	}
	
	/**
	 * productId must be a key of m_mapGoods; otherwise get returns null and the call throws before
	 * pay. It returns false whatever happens.
	 */
	public boolean buy(String productId, long orderId, String data)
	{
		Log.d("chinarailway", "doThirdBuy param="+productId+",oid="+orderId+",data="+data);

		GameRoleInfo gameRoleInfo=new GameRoleInfo();//游戏角色信息
		OrderInfo orderInfo=new OrderInfo();//订单的信息
		int roleid = chinarailway.getThis().getRid();
		gameRoleInfo.setServerID("1");//角色所在的区服id
		gameRoleInfo.setServerName("中华铁路 1区");
		gameRoleInfo.setGameRoleName(chinarailway.getThis().getMyNKName(roleid));
		gameRoleInfo.setGameRoleID(Integer.toString(roleid));
		gameRoleInfo.setGameUserLevel(Integer.toString(chinarailway.getThis().getLv()));
		gameRoleInfo.setVipLevel(Integer.toString(0));
		gameRoleInfo.setGameBalance("0");//游戏玩家余额
		gameRoleInfo.setPartyName("无帮派");//游戏角色所在的帮派
		orderInfo.setCpOrderID(Long.toString(orderId));
		orderInfo.setGoodsName("宝石");
		int price = m_mapGoods.get(productId).getPrice();
		orderInfo.setCount(m_mapGoods.get(productId).getCount());
		// Integer division: 12800 becomes 128 and 600 becomes 6. Every table price is a multiple
		// of 100, so no remainder is lost.
		orderInfo.setAmount(price/100);
		orderInfo.setGoodsID(productId);
        // The "huawei" channel gets "0" as the description; every other channel gets the count
        // plus 宝石, such as "1348宝石".
        if (chinarailway.getThis().getChannelId().equals("huawei")) {
			orderInfo.setGoodsDesc("0");
		} else {
			orderInfo.setGoodsDesc(  ( m_mapGoods.get(productId).getCount() ) + "宝石");
		}
		orderInfo.setPrice(price/100);
		Log.d("momolj","momolj_buy procductID="+orderInfo.getGoodsID()+",moid="+orderInfo.getCpOrderID());
		Payment.getInstance().pay(chinarailway.getAa(),orderInfo,gameRoleInfo);
	    return false;
	}
}
