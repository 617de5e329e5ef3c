/*
 * Event carrying one ConnectionTest reference, set by the constructor and open to reading and
 * replacement through its accessor pair; a null test is accepted without any check.
 */
package com.prirarix.riip.main.app.service.connectiontest.event;

import com.prirarix.riip.main.app.service.connectiontest.ConnectionTest;

public class SingleTestActivatedEvent {
	
	private ConnectionTest connectionTest;

	public SingleTestActivatedEvent(ConnectionTest connectionTest) {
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
