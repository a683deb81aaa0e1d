/*
 * Carries the arguments of one posted request from JniMomo to the main-thread handler. Each sender
 * fills only the slots it needs, and the rest keep their defaults of 0, false or null. A slot's
 * meaning depends on the message code: intArg holds a server id for one request and a role id for
 * another.
 */
package com.sydelia.momobiz;

public class JniCallParamBean
{
	private int intArg = 0;
	private int intArg1 = 0;
	private int intArg2 = 0;
	private long longArg = 0;
	private boolean boolArg = false;
	private String strArg = null;
	private String strArg2 = null;
	public int getIntArg() {
		return intArg;
	}
	public int getIntArg1() {
		return intArg1;
	}
	public int getIntArg2() {
		return intArg2;
	}
	public long getLongArg() {
		return longArg;
	}
	public String getStrArg() {
		return strArg;
	}
	public boolean isBoolArg() {
		return boolArg;
	}
	public void setBoolArg(boolean boolArg) {
		this.boolArg = boolArg;
	}
	public void setIntArg(int intArg) {
		this.intArg = intArg;
	}
	public void setIntArg1(int intArg1) {
		this.intArg1 = intArg1;
	}
	public void setIntArg2(int intArg2) {
		this.intArg2 = intArg2;
	}
	public void setLongArg(long longArg) {
		this.longArg = longArg;
	}
	public void setStrArg(String strArg) {
		this.strArg = strArg;
	}
	public String getStrArg2() {
		return strArg2;
	}
	public void setStrArg2(String strArg2) {
		this.strArg2 = strArg2;
	}
}
