/*
 * Quartz job that InitCheckService schedules by type. Its execute method logs an info message and
 * then passes an empty Runnable to the SWT display thread. The injected shell, context, part
 * service, user service and data source are held as fields for the job's instance.
 */
package com.prirarix.riip.main.app.service.init;

import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.service.update.AppUpdateJob;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class InitCheckJob implements Job{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AppUpdateJob.class);
	

	@Inject
	private Shell shell;
	@Inject
	private IEclipseContext context;
	@Inject
	private EPartService partService;
	@Inject
	private UserService userService;
	@Inject
	private DataSource dataSource;
	
	
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

		LOGGER.info("执行初始化程序...");
		// syncExec blocks the Quartz worker thread until the display thread has run the Runnable,
		// so execute returns only after the UI event loop has processed it.
		Display.getDefault().syncExec(new Runnable() {	
			@Override
			public void run() {
			}
		});

	}
}
