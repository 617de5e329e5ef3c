/*
 * Runs one first collection against a device reached by a URI, using the header script, driver
 * script and collect template of a named plugin, and records the outcome in a task directory. run
 * drives the lifecycle: it marks the task ACTIVE, creates the directory, calls collectFirst to log
 * in and run each collect item, then writes task-result.xml and calls createLog. createLog turns
 * the saved collection into a text log and notifies FirstCollectFinishedEventListeners. cancel
 * sets a flag that collectFirst checks between items, while progress, state and times stay
 * readable through getters.
 */
package com.prirarix.riip.main.app.statecontrast.domain.task;

import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.core.utils.URIUtil;
import com.prirarix.riip.main.app.statecontrast.domain.event.FirstCollectFinishedEvent;
import com.prirarix.riip.main.app.statecontrast.domain.event.FirstCollectFinishedEventListener;
import com.prirarix.riip.plugin.domain.CollectItem;
import com.prirarix.riip.plugin.domain.CollectTemplate;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Task implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Task.class);
    protected String taskId;
    protected File taskDir;
    protected String pluginId;

	private static final String CR_LF = "\r\n";
	private URI uri;
	private CollectService collectService;

    private RiipDebugOutputStream debugOutput = null;

    protected TaskResult taskResult = new TaskResult();

    protected String abortReason = "";
    private Date beginTime;
    private Date endTime;
    /**
     * 0 until login succeeds, then 20, rising to 100 as items finish.
     */
    protected int progress = 0;
    protected TaskState state = TaskState.STANDBY;
    /**
     * Set only after collectFirst succeeds; a later run call then skips collection and only
     * rewrites task-result.xml and the log in the existing task directory.
     */
    private boolean collectFinished = false;
    

    /**
     * Polled by collectFirst before each collect item, so an item already running is never
     * interrupted.
     */
    protected boolean canceled = false;
    protected TaskOptions options = new TaskOptions();
	
    /**
     * Throws a RuntimeException for a plugin id PluginLoader does not know, before any result
     * field is filled; options must be non-null because its device and user values are copied into
     * taskResult.
     */
    public Task(String taskId,
                String pluginId,
                TaskOptions options,
                URI uri) {
        this.taskId = taskId;
        this.pluginId = pluginId;
        this.options = options;

        if (PluginLoader.getInstance().getPlugin(pluginId) == null) {
            throw new RuntimeException("找不到插件：" + pluginId);
        }
        taskResult.setDeviceId(options.getDeviceId());
        taskResult.setDeviceIp(options.getDeviceIp());
        taskResult.setDeviceName(options.getDeviceName());
        taskResult.setDeviceType(options.getDeviceType());
        taskResult.setDeviceModel(options.getDeviceModel());
        taskResult.setUserId(options.getUserId());
        taskResult.setUserName(options.getUserName());
        taskResult.setAppVersion(options.getAppVersion());
        taskResult.setAppPluginId(pluginId);
        taskResult.setAppPluginVersion(PluginLoader.getInstance().getPlugin(pluginId).getVersion());
        this.uri = uri;
        // The URI goes into the result through URIUtil.getStringWithoutAuth as additional
        // task-type info.
        taskResult.setTaskTypeAdditionalInfo(URIUtil.getStringWithoutAuth(uri));
    }

	
    public void run() {
        // Failed or cancelled runs leave collectFinished false, so running again repeats the whole
        // collection in a newly built directory path.
        if (!collectFinished) {
            state = TaskState.ACTIVE;
            beginTime = new Date();

            // 创建临时文件目录，在执行任务的被拉起后，加工任务结果会写到这里。
            createTaskDir();
            try {
				collectFirst();
                collectFinished=true;
				endTime = new Date();
                state = TaskState.COMPLETED;
            } catch (CancellationException e) {
                state = TaskState.CANCELED;
                endTime = new Date();
            }
            catch (Exception exp) {
                LOGGER.error("执行任务异常", exp);
                // Example: a wrapped login failure gives its message, a newline, and the text null
                // when there is no cause.
                abortReason = exp.getMessage() + "\n" + exp.getCause();
                state = TaskState.ABORTED;
                endTime = new Date();
            }
		}
        // Reached after success, cancellation and failure alike; a save error is only logged and
        // does not stop log creation.
        try {
            // 保存任务结果文件
            File outputFile = new File(taskDir+"/task-result.xml");
            TaskResult.toXmlFile(taskResult,outputFile);
        } catch (Exception exp) {
            LOGGER.error("保存任务结果失败" + exp);
        }
        // createLog reads the collection file written by collectFirst and fires the listener
        // event, so it has to follow collection.
        createLog(taskDir.getPath());
        
    }
    

    /**
     * 创建临时文件目录
     */
    private void createTaskDir() {
		// The path is workspace/state-contrast-tasks/<IdGenerator.getId1()>/<taskId>; mkdirs
		// creates missing parents and its boolean result is ignored.
		this.taskDir = new File(PathUtil.getWorkspaceDir() +"/state-contrast-tasks/" + IdGenerator.getId1() + "/" + taskId);
    	taskDir.mkdirs();
    }
    
    // 读插件模板收集项，逐项执行，并将合并后的结果保存为xml文件
    public void collectFirst() throws Exception{
        String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);
        String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();
        CollectTemplate collectTemplate = PluginLoader.getInstance().getCollectTemplate(pluginId);
        StringBuilder sb = new StringBuilder(); 
        // Starts as an empty item so the failure message below has an item to read even when login
        // fails before any item is taken.
        CollectItem collectItem = new CollectItem();
        try {
            // Assigned to the field before login, so the finally block logs out even when login
            // fails or an item throws.
            collectService = new CollectService(uri);
            // debugOutput must be set before run; when present, each StringReceivedEvent result is
            // written to it and write errors are only logged.
            if (debugOutput != null) {
                collectService.addStringReceviedListener(new StringReceivedListener() {

                    public void handle(StringReceivedEvent event) {
                        String result = event.getResult();
                        try {
                            debugOutput.write(result.getBytes());
                        } catch (IOException exp) {
                            LOGGER.error("", exp);
                        }
                    }
                });
            }
            collectService.loadHeaderScript(collectHeaderScript);
            boolean isLogined = collectService.login(driverScript);
            // A false login result becomes an exception that the generic catch below rewraps with
            // the current item's script.
            if(isLogined==false)
                throw new Exception("登录失败");
            progress=20;
            //开始采集
            for(int i=0;i<collectTemplate.getCollectItems().size();i++){
                // A cancel that arrives during the last item does not stop the run, since no check
                // follows it.
                if (canceled) {
                    throw new CancellationException("取消");
                }
                collectItem = (CollectItem) collectTemplate.getCollectItems().get(i);
                // A failing item is logged at debug level and skipped; its output is missing from
                // the combined text and the loop goes on.
                try{
                    String resultTemp = collectService.collect(collectItem.getScript());
                    sb.append(resultTemp);
                } catch (Exception e){
                    LOGGER.debug("执行collect脚本异常",e.getMessage());
                }
                // Maps items into 20..100; (i+1)*100/size is integer division before the 0.8
                // factor. With 3 items: i=0 gives 33, 33*0.8+20=46.4, rounded 46; i=2 gives
                // 100*0.8+20=100. An empty template skips the loop and leaves progress at 20.
                int progress =(int) Math.round((i+1)*100/collectTemplate.getCollectItems().size()*0.8+20);
                this.progress = progress;
            }
        } catch (CancellationException exp) {
            // Rethrown unchanged so run can tell cancellation from failure.
            throw exp;
        } catch (Exception exp) {
            //获取执行collect脚本失败所对应的收集项
            throw new Exception((exp.getMessage())+"收集项:"+collectItem.getScript());
        } finally {
            if (collectService != null) {
            	System.out.println("采集服务退出");
                collectService.logout();
            }
        }
        //保存首次采集结果xml
        File xmlFile = new File(taskDir.getPath()+"/collect-result-first.xml");
        // Reached only when nothing escaped the loop; the joined raw output of all successful
        // items becomes collect-result-first.xml, which createLog reads back.
        CRTLogUtil.convert2XmlFile(sb.toString(),xmlFile);
    }
    
    

    /**
     * Only requests cancellation: state shows CANCELLING until collectFirst reaches its next check
     * and run sets CANCELED; if no check remains, run overwrites it with COMPLETED.
     */
    public void cancel() {
        canceled = true;
        state = TaskState.CANCELLING;
    }

    /**
     * 任务ID
     * 
     * @return
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * 任务文件目录
     * 
     * @return
     */
    public File getTaskDir() {
        return taskDir;
    }

    /**
     * 开始时间
     * 
     * @return
     */
    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * 结束时间
     * 
     * @return
     */
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * 进度
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public TaskOptions getOptions() {
        return options;
    }

    public void setOptions(TaskOptions options) {
        this.options = options;
    }

    /**
     * 已执行时间(秒)
     * 
     * @return
     */
    public long getElapsedSeconds() {
        // 0 before run starts; while running it counts up to now, afterwards it is fixed at
        // endTime. The division is integer division, so 2999 ms gives 2.
        if (beginTime == null) {
            return 0;
        }
        if (endTime == null) {
            Date now = new Date();
            return Math.round((now.getTime() - beginTime.getTime()) / 1000);
        } else {
            return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
        }
    }

    public String getAbortReason() {
        // Null is returned as an empty string; the text is empty unless run aborted.
        return abortReason == null ? "" : abortReason;
    }

    /**
     * 首次采集完成事件监听器
     * 
     */
    private Set<FirstCollectFinishedEventListener> firstCollectFinishedEventListeners = new HashSet<FirstCollectFinishedEventListener>();

    /**
     * Listeners live in a HashSet, so adding the same listener twice has no effect and
     * notification order is not defined.
     */
    public void addFirstCollectFinishedEventListener(FirstCollectFinishedEventListener listener) {
        firstCollectFinishedEventListeners.add(listener);
    }

    /**
     * Builds one event with this task as source and calls each listener in turn on the calling
     * thread; an exception from a listener reaches the caller.
     */
    protected void fireProgressEvent(int progress, Date beginTime, TaskState state,String logUrl,String logNameFirst,int elapsedTimeFirst) {
        FirstCollectFinishedEvent event = new FirstCollectFinishedEvent(this, progress, beginTime, state,logUrl,logNameFirst,elapsedTimeFirst);
        for (FirstCollectFinishedEventListener listener : firstCollectFinishedEventListeners) {
            listener.handle(event);
        }
    }
    //生成首次采集日志txt并通知监听器
    public void createLog(String dir)
    {
    	String taskFilePath=dir;
    	String logsFilePath=dir+"/logs";
		// Taken before any file work, so writing the log is not counted; after run it equals the
		// collection time because endTime is already set.
		int elapsedTimeFirst = (int) getElapsedSeconds();
		try {
			File logsfile=new File(logsFilePath);
			logsfile.mkdirs();
			StringBuilder sb = new StringBuilder();
			// Each value read from the first collection file has its \n breaks turned into CR LF
			// before being appended in map iteration order.
			Map<String, String> map = CRTLogUtil.readAsMap(new File(taskFilePath+"/collect-result-first.xml"));
			for(Map.Entry<String, String> entry : map.entrySet()){
				sb.append(entry.getValue().replaceAll("\n",CR_LF));
			}
			sb.append(CR_LF +"riip append patrol result"+CR_LF);
			//日志txt名称
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
			// beginTime must be set, which run does before collecting; the name becomes
			// 设备名(<device name>)_时间(<begin time as yyyyMMdd-HHmmss>)_首次采集 with .txt added below.
			String dateDetailString = formatter.format(beginTime);
			String logName = "设备名(" + taskResult.getDeviceName() + ")"
			+ "_"+"时间("+dateDetailString+")_" +"首次采集";
			File logfile=new File(logsFilePath+"/"+logName+".txt");
			// The text is written with getBytes(), that is the platform default charset, so the
			// file encoding depends on the JVM settings.
			FileOutputStream output = new FileOutputStream(logfile);

			//合并字符串，按行写入文本txt
			output.write(sb.toString().getBytes());
			output.close();
			// On success listeners receive the task directory path as logUrl and the log name
			// without extension.
			fireProgressEvent(progress, beginTime, state, this.taskDir.getPath(),logName,elapsedTimeFirst);
		} catch (Exception exp) {
			LOGGER.error("生成日志异常",exp);
			// Any failure still notifies listeners, but with an empty log name.
			fireProgressEvent(progress, beginTime, state, this.taskDir.getPath(),"",elapsedTimeFirst);
		}
	}


	/**
	 * Must be set before run to capture device output, since collectFirst checks it once when
	 * attaching its listener.
	 */
	public void setDebugOutput(RiipDebugOutputStream debugOutput) {
        this.debugOutput = debugOutput;
    }
	
    public RiipDebugOutputStream getDebugOutput() {
        return debugOutput;
    }


    

}
