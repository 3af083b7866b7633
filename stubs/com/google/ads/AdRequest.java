/*
 * Stand-in for the AdMob ad request: nothing to set.
 */
package com.google.ads;

public class AdRequest {
	/** Why an ad failed; the stand-in ad never fails, so it names none. */
	public enum ErrorCode {
	}
}
