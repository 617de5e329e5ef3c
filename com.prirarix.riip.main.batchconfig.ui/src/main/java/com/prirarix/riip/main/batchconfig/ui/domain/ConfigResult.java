/*
 * Holds one row of configuration history for a single device: package id, device code, address and
 * name, the configuration content, the running configuration captured before and after, the final
 * state text, the abort reason and the creation time. ConfigTask fills it through the all-argument
 * constructor. The dao reads it through the getters and rebuilds it with the no-argument
 * constructor and the setters.
 */
package com.prirarix.riip.main.batchconfig.ui.domain;

import java.util.Date;

public class ConfigResult {

    /**
     * 任务包id
     */
    private String taskpackageId;

    /**
     * 条目任务id,已包装为设备的编码
     */
    private String code;

    /**
     * 设备ip地址
     */
    private String deviceIp;

    /**
     * 设备的名称
     */
    private String deviceName;

    /**
     * 配置的内容
     */
    private String configContent;

    /**
     * 配置前
     */
    private String configPre;

    /**
     * 配置后
     */
    private String configNext;

    /**
     * 配置的状态,记录例如正常结束或者中途异常中止
     */
    private String state;

    /**
     * 异常中止原因
     */
    private String abortReason;

    /**
     * 任务创建时间
     */
    private Date createTime;

    /**
     * BeanListHandler needs this no-argument constructor to create beans from query rows.
     */
    public ConfigResult() {

    }

    /**
     * Every argument except the last is a positional String, so a swapped pair still compiles;
     * keep the order of the config_history insert.
     */
    public ConfigResult(String taskpackageId,String code,String deviceIp,String deviceName,String configContent,String configPre,String configNext,String state,String abortReason,Date createTime) {
        this.taskpackageId = taskpackageId;
        this.code = code;
        this.deviceIp = deviceIp;
        this.deviceName = deviceName;
        this.configContent = configContent;
        this.configPre = configPre;
        this.configNext = configNext;
        this.state = state;
        this.abortReason = abortReason;
        this.createTime = createTime;
        
    }

    /**
     * The bean property is named taskPackageId after these accessors, not after the field, so both
     * the bean mapping and the insert go through this pair.
     */
    public String getTaskPackageId() {
        return taskpackageId;
    }

    public void setTaskPackageId(String taskpackageId) {
        this.taskpackageId = taskpackageId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getConfigContent() {
        return configContent;
    }

    public void setConfigContent(String configContent) {
        this.configContent = configContent;
    }

    public String getConfigPre() {
        return configPre;
    }

    public void setConfigPre(String configPre) {
        this.configPre = configPre;
    }

    public String getConfigNext() {
        return configNext;
    }

    public void setConfigNext(String configNext) {
        this.configNext = configNext;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

	/**
	 * ConfigTask passes the task's construction time here, not the time the row is written.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
    
    

}
