/*
 * Declares an event class with no fields or methods, so an instance carries nothing beyond its
 * type.
 */
package com.prirarix.riip.main.app.service.connectiontest.event;

public class AllTestsFinishedEvent {

}
