/*
 * Schedules PluginUpdateJob to run once on the default Quartz scheduler after the given number of
 * seconds, and logs instead of throwing if scheduling fails.
 */
package com.prirarix.riip.main.app.service.update;

import java.util.Date;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class PluginUpdateService {
	private static final Logger LOGGER = LoggerFactory.getLogger(PluginUpdateService.class);
	
	public void update(int seconds){
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
			
            JobDetail jobDetail = new JobDetail("job1", "group1", PluginUpdateJob.class);
            SimpleTrigger trigger = new SimpleTrigger("trigger1", "group1", 
            		new Date(System.currentTimeMillis() + seconds*1000), null, 0, 2000L);  
            
            scheduler.scheduleJob(jobDetail, trigger);   
		}catch (Exception exp) {
			LOGGER.error("添加quatz任务失败", exp);
		}
	}
}
