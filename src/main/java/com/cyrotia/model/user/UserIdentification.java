package com.cyrotia.model.user;

/**
 * A way a user proves who they are, e.g. a mobile number confirmed by a code sent by sms; status 1
 * means confirmed.
 */
public class UserIdentification {

	public static enum ITYPE {
		sms
	}

	private ITYPE itype;
	private String mobile;
	private String code;
	private int status;

	public ITYPE getItype() {
		return itype;
	}

	public void setItype(ITYPE itype) {
		this.itype = itype;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getStatus() {
		return status;
	}
}
