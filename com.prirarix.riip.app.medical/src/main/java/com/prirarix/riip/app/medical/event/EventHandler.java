/*
 * Handles the end of medical task packages on the shared event bus. taskEventHandle must be called
 * after injection to build and register the subscriber. When a MedicalTaskPackageEndEvent arrives,
 * it schedules removal of the package from the dispatcher and saves a TaskPackageHistory record.
 * Then, on the UI thread, it either opens the task history part and announces the finished
 * package, or shows an error dialog.
 */
package com.prirarix.riip.app.medical.event;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.main.app.domain.TaskPackageScene;
import com.prirarix.riip.main.app.service.TaskPackageHistoryService;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

//任务或者任务包的事件触发区域
public class EventHandler
{
	/**
	 * The Eclipse context fills these injected fields after construction, so they can be used in
	 * taskEventHandle and its callbacks but not in the constructor.
	 */
	@Inject
	private Shell shell;
	
	@Inject
	private EPartService partService;
    
    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;
    
    @Inject
    private IEventBroker eventBroker;
    
    @Inject
    private IEclipseContext context;
    
    private Object taskEventHandler = null;
    public EventHandler() {
		super();
	}



	@Subscribe
    public void handlerDetectionFinishedEvent(DetectionFinishedEvent event){
    	
    }
   
    void taskEventHandle(){
    	// Guava's EventBus calls each public @Subscribe method of a registered object for posted
    	// events of its parameter type, so this anonymous object needs only that one method.
    	taskEventHandler = new Object()
        {
            @Subscribe
            public void handleTaskPackageEndEvent(final MedicalTaskPackageEndEvent taskPackageEndEvent)
            {
                // A new Timer is created for each event, and each runs its removal task once on
                // its own background thread.
                Timer timer = new Timer();
                // 一小时后从调度器中移除该任务包
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        TaskDispatcher.getInstance().removeTaskPackage(taskPackageEndEvent.getTaskPackageId());
                    } 
                }, 60000*60);
                System.gc();
                TaskPackageHistory history = new TaskPackageHistory();
                history.setId(taskPackageEndEvent.getTaskPackageId());
                history.setTaskName(taskPackageEndEvent.getTaskPackageName());
                history.setTaskCount(taskPackageEndEvent.getTaskCount());
                history.setAbortedTaskCount(taskPackageEndEvent.getAbortedTaskCount());
                history.setOperator(taskPackageEndEvent.getOperator());
                history.setType(taskPackageEndEvent.getType());
                history.setBeginTime(taskPackageEndEvent.getBeginTime());
                history.setEndTime(taskPackageEndEvent.getEndTime());
                history.setElapsedSeconds(taskPackageEndEvent.getElapsedSeconds());
                history.setScene(TaskPackageScene.ZERO_MEDICAL);
                // The insert result is kept final so the UI runnable below can read it.
                final boolean flag = taskPackageHistoryService.insert(history);
                // Parts and dialogs must be touched on the SWT UI thread. asyncExec queues the
                // runnable there without blocking the thread that posted the event.
                Display.getDefault().asyncExec(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {  
                        if(flag){

                            MPart stack = partService.createPart("crrma.inspection.partdescriptor.TaskHistoryPart");
                            partService.showPart(stack, EPartService.PartState.ACTIVATE);
                            // IEventBroker.send delivers the package id synchronously to
                            // subscribers of this topic, after the history part has been
                            // activated.
                            eventBroker.send("com/prirarix/riip/main/app/newTaskPackageFinished", taskPackageEndEvent.getTaskPackageId());
                        }else{
                            MessageDialog.openError(shell, "错误", "保存任务失败");
                        }
                    }
                });
            }
        };
        EventBusUtil.register("medicalTaskEventHandler", taskEventHandler);
    }
}
