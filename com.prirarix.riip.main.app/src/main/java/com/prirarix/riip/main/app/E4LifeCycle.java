/*
 * Runs application startup when the workbench context is created: a single-instance check, the
 * start of the task dispatcher and plugin loading, then database checks that gate the remaining
 * services. A missing datasource or a failed database update shows an error dialog and returns
 * early, so init, app update and plugin update run only after both succeed. Services arrive as
 * injected fields before the hook runs, and the other lifecycle hooks do nothing.
 */
package com.prirarix.riip.main.app;

import com.prirarix.riip.main.app.service.init.InitCheckService;
import com.prirarix.riip.main.app.service.update.AppUpdateService;
import com.prirarix.riip.main.app.service.update.DbUpdateService;
import com.prirarix.riip.main.app.service.update.PluginUpdateService;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.PreSave;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessRemovals;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class E4LifeCycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(E4LifeCycle.class);

  /**
   * Optional so that a context without a DataSource can still inject this class; the null case is
   * handled in postContextCreate.
   */
  @Optional
  @Inject
  private DataSource datasource;

  @Inject
  private DbUpdateService dbUpdateService;
  
  @Inject
  private AppUpdateService appUpdateService;
  
  @Inject
  private InitCheckService InitService;
  
  @Inject
  private PluginUpdateService pluginUpdateService;
  @PostContextCreate
  void postContextCreate(IEclipseContext workbenchContext, IEventBroker eventBroker, IApplicationContext appContext) {
    System.currentTimeMillis();
    // Runs first so that a second instance exits before it starts the dispatcher or loads plugins.
    checkStarted();
    TaskDispatcher.getInstance().start();
    // A plugin load failure is only logged, and startup continues to the database checks.
    try { PluginLoader.getInstance().load(); } catch (Exception exp) { LOGGER.error("加载插件失败", exp); }
    if (datasource == null) {
      MessageDialog.openError(Display.getDefault().getActiveShell(), CommonMessages.Error,
              CommonMessages.E4LifeCycle_1);
      return;
    }
    if (!dbUpdateService.update()) {
        MessageDialog.openError(Display.getDefault().getActiveShell(), CommonMessages.Error,
                CommonMessages.E4LifeCycle_3);
        return;
    }
    InitService.callInit(5);
    appUpdateService.callUpdater(1);

    pluginUpdateService.update(2);
  }

  // Exits if another RIIP.exe process is already running
  private void checkStarted() {
      try {
          Process proc = Runtime.getRuntime().exec("tasklist");
          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc .getInputStream()));
          String line=null;
          boolean start=false;
          // Each tasklist line containing the image name counts once, the current process
          // included: the first match only sets start, and a second match shows the warning and
          // exits with status 1.
          while((line=bufferedReader.readLine())!=null)
              if(line.contains("RIIP.exe"))
              {
                  if(start)
                  {
                      MessageDialog.openWarning(null, "警告", "RIIP已经启动，请不要重复启动");
                      Thread.sleep(500);
                      System.exit(1);
                  }

                  start=true;
              }
      } catch (Exception e) {
          e.printStackTrace();
      }
  }


  @PreSave
  void preSave(IEclipseContext workbenchContext) {}

  @ProcessAdditions
  void processAdditions(IEclipseContext workbenchContext) {}

  @ProcessRemovals
  void processRemovals(final IEclipseContext workbenchContext) {}
}
