/*
 * An immutable pair of the mobile country code and the network code, split from the SIM operator
 * string by DeviceUtils.getMccCode.
 */
package com.evraren.internal.util;

public class OperatorData {

	private final String mMcc;
	private final String mMnc;

	public OperatorData(String mcc, String mnc) {
		this.mMcc = mcc;
		this.mMnc = mnc;
	}

	public String getMnc() {
		return mMnc;
	}

	public String getMcc() {
		return mMcc;
	}

	@Override
	public String toString() {
		return "mcc: " + mMcc + ", mnc: " + mMnc;
	}
}
