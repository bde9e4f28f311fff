/*
 * Lists the social platforms with fixed integer codes; valueOf(int) maps 0, 1 and 2 back to a
 * constant and returns null for any other code.
 */
package com.cydedex.social;

/** 社交平台类型值 */
public enum SocialPlatform {

	MESAHRE(0), FACEBOOK(1), GOOGLEPLUS(2);

	private int value = 0;

	private SocialPlatform(int value) {
		this.value = value;
	}

	public static SocialPlatform valueOf(int value) {
		SocialPlatform se = null;
		switch (value) {
		case 0:
			se = MESAHRE;
			break;
		case 1:
			se = FACEBOOK;
			break;
		case 2:
			se = GOOGLEPLUS;
			break;
		}
		return se;
	}

	/**
	 * This code is what shareDevice sends to the server as the platform type.
	 */
	public int value() {
		return this.value;
	}
}
