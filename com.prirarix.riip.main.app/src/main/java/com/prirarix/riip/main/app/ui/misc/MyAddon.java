/*
 * Once the workbench reports startup complete, subscribes to the task dispatcher's Guava event
 * bus. It relays each TaskPackageBeginEvent's package id to the e4 event broker under the
 * newTaskPackageBegin topic, 500 ms after the event arrives.
 */
package com.prirarix.riip.main.app.ui.misc;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskPackageBeginEvent;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.osgi.service.event.Event;

public class MyAddon {
	@Inject
	private IEventBroker eventBroker;

	@Inject
	@Optional
	public void applicationStarted(@EventTopic("org/eclipse/e4/ui/LifeCycle/appStartupComplete") Event event, MApplication application, EModelService modelService) {
		// Forward task package begin events from the task dispatcher bus to the e4 event broker after a short delay
		EventBusUtil.getEventBus().register(new Object() {
			@Subscribe
			public void handleTaskPackageBeginEvent(TaskPackageBeginEvent event) {
				event.getTaskPackageId();
				// Each event creates its own Timer, whose thread runs the delayed send, and
				// IEventBroker.send delivers to subscribers synchronously.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						MyAddon.this.eventBroker.send("com/prirarix/riip/main/app/newTaskPackageBegin", event.getTaskPackageId());
					}
				}, 500L);
			}
		});
	}
}
