/*
 * Schedules a single run of InitCheckJob on the default Quartz scheduler, delayed by a given
 * number of seconds. callInit starts the scheduler, registers the job under a fixed name and
 * group, and attaches a trigger that fires once. Any failure is logged rather than thrown.
 */
package com.prirarix.riip.main.app.service.init;

import com.prirarix.riip.main.app.service.update.AppUpdateService;

import java.util.Date;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class InitCheckService {
	private static final Logger LOGGER = LoggerFactory.getLogger(AppUpdateService.class);

	
	/**
	 * The trigger starts at now plus secondsLater*1000 ms, so 5 gives 5000 ms ahead. A repeat
	 * count of 0 leaves the 2000 ms interval without effect, so the job fires once. The product
	 * uses int arithmetic and is exact only for secondsLater up to 2,147,483.
	 */
	public void callInit(int secondsLater) {
		try {
			// The default scheduler is shared across calls, and calling start on one that is
			// already running does no harm.
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
			//写一个任务，任务是需要执行的，其实就是一个实现Job接口的类；直接指定任务名称，以及所在的组
			JobDetail jobDetail = new JobDetail("job3", "group1", InitCheckJob.class);
			//建立一个"触发器"，时间和任务类型是互相独立的，比如任务每天执行一次，执行100次任务，永远执行任务
										//当前时间+secondsLater秒   任务执行结束时间  0代表不重复执行   循环执行间隔时间
			SimpleTrigger trigger = new SimpleTrigger("trigger3", "group1", new Date(System.currentTimeMillis()+secondsLater*1000),  null, 0,  2000l);
			//设置时间和任务完成调度
			scheduler.scheduleJob(jobDetail, trigger);		
		} catch (Exception exp) {
			// The job name is fixed, so scheduling again while that job is still stored fails and
			// lands here, where it is only logged.
			LOGGER.error("添加初始化任务失败", exp);
		}
	}
}
