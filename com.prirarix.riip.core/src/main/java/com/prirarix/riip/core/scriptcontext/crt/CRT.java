/*
 * Wraps the Screen for one connection for use by scripts, and offers a blocking sleep.
 */
package com.prirarix.riip.core.scriptcontext.crt;

import com.prirarix.riip.core.connection.Connection;

public class CRT {
	private Screen screen;

	public CRT(Connection connection) {
		this.screen = new Screen(connection);
	}

	public Screen getScreen() {
		return this.screen;
	}

	/**
	 * Returns this so calls can be chained; listeners added to the old Screen do not move to the
	 * new one.
	 */
	public CRT setScreen(Screen screen) {
		this.screen = screen;
		return this;
	}

	/**
	 * An interrupt ends the wait early; its stack trace is printed and the call returns normally.
	 */
	public void Sleep(long millisecond) {
		try {
			Thread.sleep(millisecond);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
