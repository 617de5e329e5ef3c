/*
 * On each event on the schedule topic, waits 15 minutes (15 * 60 * 1000 = 900000 ms) on a new
 * Timer, then removes the login keys from the injected context.
 */
package com.prirarix.riip.main.app.commons;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;

@Creatable
public class AppSchedule {

    @Inject
    private IEclipseContext context;

    @Inject
    @Optional
    private void clearLogin(@UIEventTopic("com/prirarix/riip/main/app/commons/schedule") String data) {
        // Earlier timers are not cancelled, so every event schedules its own removal on its own
        // timer thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                context.remove("clientid");
                context.remove("clientkey");
                context.remove("userId");
                context.remove("pwd");
            }
        }, 15 * 60 * 1000);
    }

}
