/*
 * Holds one shared Guava EventBus and registers subscribers under string IDs so that each ID is
 * registered once.
 */
package com.prirarix.riip.taskdispatcher.event;

import com.google.common.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件总线
 *
 * 封装一个EVENT BUS
 *
 */
public class EventBusUtil {
    private static EventBus eventBus = new EventBus();
    private static Map<String, Object> eventMap = new HashMap<>();

    private EventBusUtil() {
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    /**
     * A second register with an ID already taken is ignored, even for a different object.
     */
    public static void register(String id, Object object) {
        if (!eventMap.containsKey(id)) {
            eventMap.put(id, object);
            eventBus.register(object);
        }
    }

    public static void unregister(String id, Object object) {
        // Unregisters only when this exact object reference was stored under the ID; otherwise
        // nothing happens.
        if (eventMap.get(id) == object) {
            eventMap.remove(id);
            eventBus.unregister(object);
        }
    }
}
