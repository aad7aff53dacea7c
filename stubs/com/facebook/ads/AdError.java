/*
 * Stand-in for the Facebook Audience Network SDK (an ad service, not served): the error an ad reports.
 */
package com.facebook.ads;

public class AdError {
	private String message;

	/**
	 * Always null here; the SDK's errors carry a message.
	 */
	public String getErrorMessage() {
		return message;
	}
}
