/*
 * Runs the same two-pass detection task as MedicalTask, with an optional second device session and
 * an estimated progress. When outerAc is set, collect logs into that device too and binds its
 * CollectService into the primary session under the name outerAc for the scripts. While items run,
 * a background thread from timeEstimate nudges progress upward, sharing progress, state and
 * initTime with collect. One failing item aborts the whole collection, and text received by both
 * sessions is saved as collect-result.xml. TaskEndEvent is posted only once task-result.xml has
 * been written.
 */
package com.prirarix.riip.app.medical.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.prirarix.riip.app.medical.domain.DetectionItem;
import com.prirarix.riip.app.medical.domain.DetectionReport;
import com.prirarix.riip.app.medical.domain.DetectionResultItem;
import com.prirarix.riip.app.medical.domain.DetectionResultTemplate;
import com.prirarix.riip.app.medical.domain.DetectionTemplate;
import com.prirarix.riip.app.medical.domain.LogDomain;
import com.prirarix.riip.app.medical.util.MedicalPathUtils;
import com.prirarix.riip.app.medical.util.XmlUtils;
import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.core.utils.URIUtil;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.taskdispatcher.domain.Task;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.event.CollectFinishedEvent;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskEndEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalTaskService extends Task {
	private static final Logger LOGGER = LoggerFactory.getLogger(MedicalTaskService.class);
	
	private URI uri;
	
	private CollectService collectService;

	private RiipDebugOutputStream debugOutput = null;

	/**
	 * Wait before the next progress nudge by the timeEstimate thread; it grows by 2000 ms after
	 * each nudge and is reset to 1000 when each item starts.
	 */
	private int initTime = 1000;

	/**
	 * Second device to log into; when null, collect works with one session only.
	 */
	private DeviceVo outerAc;

	/**
	 * Copies device, customer, user and app details from the options into taskResult for the saved
	 * task-result.xml.
	 */
	public MedicalTaskService(String taskId, TaskOptions taskOptions, URI uri) {
		super(taskId, taskOptions);
		this.taskId = taskId;
		this.taskOptions = taskOptions;
		
		//设置体检结果通用部分信息
		taskResult.setDeviceId(taskOptions.getDeviceId());
		taskResult.setDeviceIp(taskOptions.getDeviceIp());
		taskResult.setDeviceName(taskOptions.getDeviceName());
		taskResult.setDeviceType(taskOptions.getDeviceType());
		taskResult.setDeviceModel(taskOptions.getDeviceModel());
		taskResult.setDeviceRegion(taskOptions.getDeviceRegion());
		taskResult.setSerialNumber(taskOptions.getDeviceSerialNumber());
		taskResult.setSoftwareVersion(taskOptions.getDeviceSoftwareVersion());
		taskResult.setHardwareVersion(taskOptions.getDeviceHardwareVersion());
		taskResult.setCustomerId(taskOptions.getCustomerId());
		taskResult.setCustomerName(taskOptions.getCustomerName());
		taskResult.setUserId(taskOptions.getUserId());
		taskResult.setUserName(taskOptions.getUserName());
		taskResult.setAppVersion(taskOptions.getAppVersion());
		this.uri = uri;
		
		taskResult.setTaskTypeAdditionalInfo(URIUtil.getStringWithoutAuth(uri));
	}

	@Override
	public void run() {
		// collectFinished turns true only after collect returns normally; state then stays ACTIVE,
		// so nothing below is saved until the rule pass.
		if (!collectFinished) {
			state = TaskState.ACTIVE;
			beginTime = new Date();
			
			createTaskDir();
			
			try {
				collect();
				collectFinished = true;
				//触发数据采集完成事件
				EventBusUtil.getEventBus().post(new CollectFinishedEvent(this));
			} catch (CancellationException e) {
				// No end event is posted here; the save block below sends it.
				state = TaskState.CANCELED;
				endTime = new Date();
			} catch (Exception exp) {
				LOGGER.error("执行任务异常", exp);
				exp.printStackTrace();
				// When an item failed, collect has already set state and abortReason; the reason
				// is replaced here by the wrapped error, whose message adds the item name.
				abortReason = exp.getMessage() + "\n" + exp.getCause();
				state = TaskState.ABORTED;
				endTime = new Date();
			}
		} else {
			try {
				runRule();
				state = TaskState.COMPLETED;
				endTime = new Date();
			} catch (CancellationException e) {
				state = TaskState.CANCELED;
				endTime = new Date();
			} catch (Exception exp) {
				LOGGER.error("执行任务异常", exp);
				abortReason = exp.getMessage() + "\n" + exp.getCause();
				state = TaskState.ABORTED;
				endTime = new Date();
			}

		}
		
		//如果任务终止，则保存任务结果XML
		if (state == TaskState.COMPLETED
				|| state == TaskState.ABORTED
				|| state == TaskState.CANCELED) {
			taskResult.setTaskId(taskId);
			taskResult.setTaskPackageId(taskPackageId);
			taskResult.setTaskType(taskPackageType.getText());
			taskResult.setTaskCreatedDate(beginTime);
			taskResult.setTaskEndState(state.getText());
			taskResult.setTaskAbortReason(abortReason);
			taskResult.setTaskElapsedSeconds(getElapsedSeconds());
			try {
				File outputFile = new File(taskDir + "/task-result.xml");
				TaskResult.toXmlFile(taskResult, outputFile);
				// Posted after the XML write succeeds; a write failure skips the event.
				EventBusUtil.getEventBus()
						.post(new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state));
			} catch (Exception exp)
			{
				LOGGER.error("保存任务结果失败" + exp);
			}
		}
	}
	
	/*
	 * 数据采集  重点!!!
	 */
	@Override
	public void collect() throws Exception {
		// Starts as an empty item so the outer catch can read a name even when setup fails before
		// the loop.
		DetectionItem detectionItem = new DetectionItem();
		DetectionResultTemplate resultTemplate = new DetectionResultTemplate();
		DetectionReport detectionReport = new DetectionReport();
		StringBuilder resultSb = new StringBuilder();
		// Filled by the listeners below, which are registered only when debugOutput is set, so
		// without it collect-result.xml holds no text.
		StringBuilder logText = new StringBuilder();
		CollectService outerCollectService = null;
		//初始化采集服务
		try {
			collectService = new CollectService(uri);
			// The outer session logs in before any listener is added, so its login output reaches
			// neither debugOutput nor logText.
			if (outerAc != null) {
				outerCollectService = createOuterACCollectService(outerAc);
				// Exposes the outer session to the scripts under the name outerAc.
				collectService.getBind().put("outerAc", outerCollectService);
			}
			if (debugOutput != null) {
				collectService.addStringReceviedListener(new StringReceivedListener(){
					@Override
					public void handle(StringReceivedEvent event) {
						String result = event.getResult();
						try {
							debugOutput.write(result.getBytes());
							logText.append(result);
						} catch (IOException e) {
							LOGGER.error("", e);
						}
					}
				});
				if (outerCollectService != null) {
					outerCollectService.addStringReceviedListener(event -> {
						String result = event.getResult();
						try {
							debugOutput.write(result.getBytes());
							logText.append(result);
						} catch (IOException e) {
							LOGGER.error("", e);
						}
					});
				}
			}
			//往jvm中加载公共头部脚本
			String commonHeaderScript = MedicalPathUtils.loadFile("common-header.js");
			collectService.loadHeaderScript(commonHeaderScript);
			//获取登录脚本和体检模板
			String driverScript = MedicalPathUtils.loadFile("driver.js");
			String detectionXmlString = MedicalPathUtils.loadFile("detection-template.xml");
			DetectionTemplate detectionTemplate = (DetectionTemplate) XmlUtils.xmlStringToJava(detectionXmlString, DetectionTemplate.class);
			//登录
			boolean isLogined = collectService.login(driverScript);
			if (!isLogined) {
				throw new Exception("登录失败");
			}
			super.progress = 10;
			
			//获取体检脚本
			String collectHeaderScript = MedicalPathUtils.loadFile("detection-header.js");
			collectService.loadHeaderScript(collectHeaderScript);
			
			String medicalScript = MedicalPathUtils.loadFile("medical.js");
			collectService.loadHeaderScript(medicalScript);
			int detectionCount = detectionTemplate.getDetectionItemList().size();
			Type dataType = new TypeToken<DetectionResultItem>() {}.getType();
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
			//执行体检项
			timeEstimate();
			for(int i=0; i<detectionCount; i++) {
				if(canceled) {
					throw new CancellationException("取消");
				}
				
				// Reset for each item, so the nudges after each item start wait 1 s, then 3 s,
				// then 5 s, and so on.
				initTime = 1000;
				detectionItem = detectionTemplate.getDetectionItemList().get(i);
				try {
					System.out.println(detectionItem.getDetectionFunction());
					String json = (String)collectService.eval(detectionItem.getDetectionFunction());
					resultSb.append(collectService.getReceivedResult());
					DetectionResultItem detectionResultItem = gson.fromJson(json, dataType);
					resultTemplate.getDetectionResultItemList().add(detectionResultItem);
				}catch(Exception e){
					LOGGER.error("执行medical脚本【" + detectionItem.getDetectionFunction() + "】异常", e);
					// Setting ABORTED here stops the timeEstimate thread; the rethrow ends the
					// loop, and the outer catch adds the item name.
					state = TaskState.ABORTED;
					abortReason = e.getMessage() + "\n" + e.getCause();
					throw e;
				}
				
				int progress = (int)Math.round(((i+1)*100/detectionCount*0.7 + 10));
				// Same formula as MedicalTask minus one: with 4 items the first gives
				// 25*0.7+10=27.5, rounded to 28, stored as 27; the last leaves 79, from which the
				// thread may still add one before it stops at 80.
				super.progress = progress-1;

			}
			
			detectionReport = getReport();
		} catch(CancellationException exp) {
			throw exp;
		} catch(Exception exp) {
			throw new Exception(exp.getMessage() + "采集项:" + detectionItem.getDetectionName(), exp);
		} finally {
			// Both sessions are logged out whatever the outcome; the outer one is null when no
			// outerAc was set or its creation threw.
			if(collectService != null) {
				System.out.println("采集服务退出");
				collectService.logout();
			}
			if(outerCollectService != null) {
				outerCollectService.logout();
			}
		}
		
		// Received text is saved with backspace characters replaced by spaces.
		File collectFile = new File(taskDir.getPath() + "/collect-result.xml");
		LogDomain logDomain = new LogDomain(logText.toString().replaceAll("\b"," "));
		XmlUtils.javaToXml(collectFile, logDomain);
		
		File detectionFile = new File(taskDir.getPath() + "/detection-result.xml");
		XmlUtils.javaToXml(detectionFile, resultTemplate);
		
		File reportXmlFile = new File(taskDir.getPath() + "/detection-report.xml");
		XmlUtils.javaToXml(reportXmlFile, detectionReport);
	}

	/**
	 * Logs into the given device with the same common header and driver script, then loads
	 * detection-header.js but not medical.js; on a failed login it logs out itself before
	 * throwing, since the caller never gets the service back.
	 */
	private CollectService createOuterACCollectService(DeviceVo outerAC) throws Exception {
		CollectService outerCollectService = new CollectService(new URI(outerAC.getUri()));
		//往jvm中加载公共头部脚本
		String commonHeaderScript = MedicalPathUtils.loadFile("common-header.js");
		outerCollectService.loadHeaderScript(commonHeaderScript);
		//获取登录脚本
		String driverScript = MedicalPathUtils.loadFile("driver.js");
		//登录
		boolean isLogined = outerCollectService.login(driverScript);
		if (!isLogined) {
			outerCollectService.logout();
			throw new Exception("外网AC登录失败");
		}
		//获取体检脚本
		String collectHeaderScript = MedicalPathUtils.loadFile("detection-header.js");
		outerCollectService.loadHeaderScript(collectHeaderScript);
		return outerCollectService;
	}

	/**
	 * Starts a thread that adds one to progress after each wait of initTime, which grows by 2000
	 * ms per step, while collect keeps overwriting progress with its own value. It stops once
	 * progress leaves 10 to 79 or state becomes ABORTED or CANCELED.
	 */
	public void timeEstimate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (progress>=10 && progress<80){
					try {
						if (state == TaskState.ABORTED || state == TaskState.CANCELED){
							break;
						}
						Thread.sleep(initTime);

						initTime += 2000;
						if (progress>=10 && progress<80) {progress++;}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}
	
	/**
	 * Evaluates getReportMap() in the primary session and parses it as a HashMap; any failure is
	 * printed and gives an empty report.
	 */
	private DetectionReport getReport() {
		DetectionReport report = new DetectionReport();
		Type mapType = new TypeToken<HashMap>() {}.getType();
		Gson gson = new GsonBuilder()
				.disableInnerClassSerialization()
				.enableComplexMapKeySerialization()
				.create();
		try {
			String reportGson = (String) collectService.eval("getReportMap()");
			HashMap<String, Object> reportMap = gson.fromJson(reportGson, mapType);
			report.setReportMap(reportMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return report;
	}
	
	@Override
	public void runRule() {
		System.out.println("执行最终结果分析");
		progress = 100;
	}

	public void setDebugOutput(RiipDebugOutputStream debugOutput) {
		this.debugOutput = debugOutput;
	}

	public RiipDebugOutputStream getDebugOutput() {
		return debugOutput;
	}

	public DeviceVo getOuterAC() {
		return outerAc;
	}

	public void setOuterAC(DeviceVo outerAC) {
		this.outerAc = outerAC;
	}
}
