/*
 * Holds an Intent and an int code, both set together by the constructor and also public.
 */
package com.raldator.sdk.app.model;

import android.content.Intent;

public class MessageEvent {
	
	public Intent intent;
	
	public int code;

	public Intent getIntent() {
		return intent;
	}

	public int getCode() {
		return code;
	}

	public MessageEvent(Intent i, int c) {
		this.intent = i;
		this.code = c;
	}

}
