/*
 * Starts the application updater either later, by scheduling AppUpdateJob once on the default
 * Quartz scheduler, or immediately, by calling the job directly on the current thread.
 */
package com.prirarix.riip.main.app.service.update;

import java.util.Date;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.JobDetail;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class AppUpdateService {
	private static final Logger LOGGER = LoggerFactory.getLogger(AppUpdateService.class);
	
	public void callUpdater(int seconds){
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
			
            JobDetail jobDetail = new JobDetail("job2", "group1", AppUpdateJob.class);
            // Repeat count 0 means a single firing, so the 2000 ms interval is never used; for
            // example, seconds = 30 sets the start 30000 ms from now.
            SimpleTrigger trigger = new SimpleTrigger("trigger2", "group1", 
            		new Date(System.currentTimeMillis() + seconds*1000), null, 0, 2000L);  
            
            scheduler.scheduleJob(jobDetail, trigger);   
		}catch (Exception exp) {
			LOGGER.error("添加quatz任务失败", exp);
		}
	}

	public void callUpdater(){
		AppUpdateJob job = new AppUpdateJob();
		try {
			// A null context is accepted because AppUpdateJob.execute never reads it.
			job.execute(null);
		} catch (JobExecutionException exp) {
			LOGGER.error("执行更新程序失败", exp);
		}
	}
}
