/*
 * Event holding the ConnectionTest it refers to, stored as a reference at construction and exposed
 * by a getter and setter with no validation, so null passes through.
 */
package com.prirarix.riip.main.app.service.connectiontest.event;

import com.prirarix.riip.main.app.service.connectiontest.ConnectionTest;

public class SingleTestFinishedEvent {
	private ConnectionTest connectionTest;

	public SingleTestFinishedEvent(ConnectionTest connectionTest) {
		super();
		this.connectionTest = connectionTest;
	}

	public ConnectionTest getConnectionTest() {
		return connectionTest;
	}

	public void setConnectionTest(ConnectionTest connectionTest) {
		this.connectionTest = connectionTest;
	}
	
}
