/*
 * Plain bean holding one state_contrast row. It carries a device task's identifying data plus two
 * parallel groups of gather results, suffixed First and Second, so that two gather runs can sit
 * side by side. StateContrastDao reads its getters in a fixed order to bind SQL parameters, and
 * fills its setters from result columns matched by name.
 */
package com.prirarix.riip.main.app.statecontrast.domain;

import java.util.Date;

public class StateContrast {

    /**
     * Primary key kept as text. StateContrastDao sorts it with cast(id as int), so values are
     * expected to be numeric strings.
     */
    private String id;
    private String deviceId;
    private String name;
    private String uri;
    private String pluginId;
    private String taskFrom;
    /**
     * Null when the row has no time for the first run.
     */
    private Date gatherTimeFirst;

    /**
     * The explicit 0 matches the int default. Being primitive, progress, elapsed time and risk
     * count cannot hold null.
     */
    private int progressFirst = 0;
    private int elapsedTimeFirst;
    
    /**
     * Protected, unlike the other fields, so subclasses and classes in the same package can read
     * the two status fields directly.
     */
    protected String gatherStatusFirst;
    private String logNameFirst;
    /**
     * The Second group mirrors the First group field by field: time, progress, elapsed time,
     * status and log name.
     */
    private Date gatherTimeSecond;
    private int progressSecond = 0;
    private int elapsedTimeSecond;
    protected String gatherStatusSecond;
    private String logNameSecond;
    private String taskName;
    /**
     * Bound as a plain int by the DAO's insert and update statements.
     */
    private int riskNum;
    /**
     * Holds exception details as a String, not a Throwable, so it can be stored in the exception
     * column.
     */
    private String exception;
    /**
     * Written to and read from the log_url column along with the two log names.
     */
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getTaskFrom() {
        return taskFrom;
    }

    public void setTaskFrom(String taskFrom) {
        this.taskFrom = taskFrom;
    }

    public Date getGatherTimeFirst() {
        return gatherTimeFirst;
    }

    public void setGatherTimeFirst(Date gatherTimeFirst) {
        this.gatherTimeFirst = gatherTimeFirst;
    }

    public int getProgressFirst() {
        return progressFirst;
    }

    public void setProgressFirst(int progressFirst) {
        this.progressFirst = progressFirst;
    }

    public int getElapsedTimeFirst() {
        return elapsedTimeFirst;
    }

    public void setElapsedTimeFirst(int elapsedTimeFirst) {
        this.elapsedTimeFirst = elapsedTimeFirst;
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

    public int getProgressSecond() {
        return progressSecond;
    }

    public void setProgressSecond(int progressSecond) {
        this.progressSecond = progressSecond;
    }

    public int getElapsedTimeSecond() {
        return elapsedTimeSecond;
    }

    public void setElapsedTimeSecond(int elapsedTimeSecond) {
        this.elapsedTimeSecond = elapsedTimeSecond;
    }

    public String getGatherStatusFirst() {
        return gatherStatusFirst;
    }

    public void setGatherStatusFirst(String gatherStatusFirst) {
        this.gatherStatusFirst = gatherStatusFirst;
    }

    public String getGatherStatusSecond() {
        return gatherStatusSecond;
    }

    public void setGatherStatusSecond(String gatherStatusSecond) {
        this.gatherStatusSecond = gatherStatusSecond;
    }

    public String getLogNameSecond() {
        return logNameSecond;
    }

    public void setLogNameSecond(String logNameSecond) {
        this.logNameSecond = logNameSecond;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getRiskNum() {
        return riskNum;
    }

    public void setRiskNum(int riskNum) {
        this.riskNum = riskNum;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }
}
