/*
 * Quartz job that launches the updater batch script under workspace/updater in the process's
 * working directory; a launch failure is logged, not rethrown.
 */
package com.prirarix.riip.main.app.service.update;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUpdateJob implements Job {
	private static final Logger LOGGER = LoggerFactory.getLogger(AppUpdateJob.class);
	
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		LOGGER.info("执行升级程序...");
		String updaterLocation = System.getProperty("user.dir") + "/workspace/updater/update.bat";
		System.out.println(updaterLocation);

		try {
			// exec starts the script and returns without waiting for it to finish.
			Runtime.getRuntime().exec(new String[] { updaterLocation });
		}catch(Exception exp){
			LOGGER.error("", exp);
		}
	}
}
