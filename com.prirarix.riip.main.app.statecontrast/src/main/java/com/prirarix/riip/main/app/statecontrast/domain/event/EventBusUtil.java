/*
 * Holds one process-wide Guava EventBus and a map from string id to subscriber, so each id is put
 * on the bus at most once and can later be taken off by that id.
 */
package com.prirarix.riip.main.app.statecontrast.domain.event;

import com.google.common.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class EventBusUtil {

	private static EventBus eventBus = new EventBus();
	private static Map<String, Object> eventMap = new HashMap<String, Object>();
	
	private EventBusUtil(){}
	/**
	 * @return the eventBus
	 */
	public static EventBus getEventBus() {
		return eventBus;
	}
	
	public static void register(String id, Object object) {
		// A repeated id is ignored, so a different object passed with an id already in the map is
		// never registered.
		if (!eventMap.containsKey(id)) {
			eventMap.put(id, object);
			eventBus.register(object);
		}
	}
	
	public static void unregister(String id, Object object) {
		if (eventMap.containsKey(id)) {
			eventMap.remove(id);
			eventBus.unregister(object);
		}
	}
}
