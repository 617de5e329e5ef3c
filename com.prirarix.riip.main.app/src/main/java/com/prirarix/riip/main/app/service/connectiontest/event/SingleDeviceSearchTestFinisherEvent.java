/*
 * Event wrapping a single DeviceSearch.SearchState value, given at construction and readable or
 * replaceable through its getter and setter; nothing rejects a null state.
 */
package com.prirarix.riip.main.app.service.connectiontest.event;

import com.prirarix.riip.main.app.service.connectiontest.DeviceSearch;

public class SingleDeviceSearchTestFinisherEvent {
	
	private DeviceSearch.SearchState searchState;

	public SingleDeviceSearchTestFinisherEvent(DeviceSearch.SearchState searchState) {
		super();
		this.searchState = searchState;
	}

	public DeviceSearch.SearchState getSearchState() {
		return searchState;
	}

	public void setSearchState(DeviceSearch.SearchState searchState) {
		this.searchState = searchState;
	}
	
	
}
