/*
 * Callback contract whose refresh receives request results; ERROR marks a network failure.
 */
package com.raldator.sdk.app;

public interface Base {
	public static final int ERROR = 10001;
	public void refresh(Object... param);
}
