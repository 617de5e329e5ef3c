/*
 * Holds one device's state comparison for the front end as plain mutable fields. These cover the
 * device's identity, the task it came from, and two collection runs side by side, each with its
 * own gather time, status, log file name, elapsed time and progress. Comparison type, task name,
 * risk count, error text and a log download address sit beside them. Every member is a bare getter
 * or setter with no checks, so callers must keep the first and second values consistent
 * themselves.
 */
package com.prirarix.riip.main.app.statecontrast.dto;

import com.prirarix.riip.main.app.statecontrast.domain.task.Task;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskFileContrast;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskSecond;
import com.prirarix.riip.plugin.domain.misc.AbstractModelObject;

import java.net.URI;
import java.util.Date;

//前端用的实体

public class StateContrastVo extends AbstractModelObject implements Cloneable {
	private String id;
	// 设备ID
	private String deviceId;
	
	private URI uri;

	private String pluginId;

	// 设备名称
	private String name;
	// 设备IP
	private String ip;

	// 任务来源
	private String taskFrom;
	// 第一次采集信息
	private Task taskItem;

	// 信息采集时间
	private Date gatherTimeFirst;

	// 执行状态
	protected String statusFirst;

	// 日志文件第一次
	private String logNameFirst;
	// 消耗时长第一次
	private int elapsedTimeFirst;
	// 第二次采集
	// 采集任务
	private TaskSecond taskSecond;
	// 采集任务类型选项卡(既对比类型)
	private TaskFileContrast TaskFileContrast;

	// 信息采集时间
	private Date gatherTimeSecond;

	// 执行状态
	protected String statusSecond;
	// 日志文件第二次
	private String logNameSecond;

	// 消耗时长第二次
	private int elapsedTimeSecond;

	// 进度信息
	private int progressFirst = 0;
	/**
	 * Both progress values start at 0 and change only through their setters, which accept any int
	 * without a range check.
	 */
	private int progressSecond = 0;

	// 任务名称
	private String taskName;

	// 风险数
	private int ruleResultRiskCount;

	// 执行信息
	private String exception;

	// 日志文件下载地址
	private String logUrl;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTaskFrom() {
		return taskFrom;
	}

	public void setTaskFrom(String taskFrom) {
		this.taskFrom = taskFrom;
	}

	public Task getTaskItem() {
		return taskItem;
	}

	public void setTaskItem(Task taskItem) {
		this.taskItem = taskItem;
	}

	public TaskFileContrast getTaskFileContrast() {
		return TaskFileContrast;
	}

	public void setTaskFileContrast(TaskFileContrast taskFileContrast) {
		// The bare name TaskFileContrast resolves to the field, not the type, because Java prefers
		// a variable over a type of the same name, so this assigns the field without needing this.
		TaskFileContrast = taskFileContrast;
	}

	public Date getGatherTimeFirst() {
		return gatherTimeFirst;
	}

	/**
	 * Only the reference is stored, so later changes to the same Date object by the caller also
	 * show in this view.
	 */
	public void setGatherTimeFirst(Date gatherTimeFirst) {
		this.gatherTimeFirst = gatherTimeFirst;
	}

	public String getLogNameFirst() {
		return logNameFirst;
	}

	public void setLogNameFirst(String logNameFirst) {
		this.logNameFirst = logNameFirst;
	}

	public Date getGatherTimeSecond() {
		return gatherTimeSecond;
	}

	public void setGatherTimeSecond(Date gatherTimeSecond) {
		this.gatherTimeSecond = gatherTimeSecond;
	}

	/**
	 * statusFirst and statusSecond are protected, so subclasses and classes in this package can
	 * also write them directly.
	 */
	public String getStatusFirst() {
		return statusFirst;
	}

	/**
	 * Status is text here, while the collect-finished events carry a TaskState, so whoever fills
	 * this object from an event has to convert that state to a String.
	 */
	public void setStatusFirst(String statusFirst) {
		this.statusFirst = statusFirst;
	}

	public String getStatusSecond() {
		return statusSecond;
	}

	public void setStatusSecond(String statusSecond) {
		this.statusSecond = statusSecond;
	}

	public String getLogNameSecond() {
		return logNameSecond;
	}

	public void setLogNameSecond(String logNameSecond) {
		this.logNameSecond = logNameSecond;
	}

	public int getProgressFirst() {
		return progressFirst;
	}

	public void setProgressFirst(int progressFirst) {
		this.progressFirst = progressFirst;
	}

	public int getProgressSecond() {
		return progressSecond;
	}

	public void setProgressSecond(int progressSecond) {
		this.progressSecond = progressSecond;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public int getRuleResultRiskCount() {
		return ruleResultRiskCount;
	}

	public void setRuleResultRiskCount(int ruleResultRiskCount) {
		this.ruleResultRiskCount = ruleResultRiskCount;
	}

	public String getException() {
		return exception;
	}

	/**
	 * Unlike the events, which start their failure text at "-", this field starts null until a
	 * setter runs.
	 */
	public void setException(String exception) {
		this.exception = exception;
	}

	public String getLogUrl() {
		return logUrl;
	}

	public void setLogUrl(String logUrl) {
		this.logUrl = logUrl;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
	public TaskSecond getTaskSecond() {
		return taskSecond;
	}

	public void setTaskSecond(TaskSecond taskSecond) {
		this.taskSecond = taskSecond;
	}

	public int getElapsedTimeFirst() {
		return elapsedTimeFirst;
	}

	/**
	 * Elapsed times start at 0 and are stored as given; no unit or sign check is made here.
	 */
	public void setElapsedTimeFirst(int elapsedTimeFirst) {
		this.elapsedTimeFirst = elapsedTimeFirst;
	}

	public int getElapsedTimeSecond() {
		return elapsedTimeSecond;
	}

	public void setElapsedTimeSecond(int elapsedTimeSecond) {
		this.elapsedTimeSecond = elapsedTimeSecond;
	}


}
