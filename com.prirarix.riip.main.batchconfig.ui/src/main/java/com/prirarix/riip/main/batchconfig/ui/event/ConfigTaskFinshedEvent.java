/*
 * Holds the task package id and the task's code within that package for a task that ended; only
 * the package id has a getter.
 */
package com.prirarix.riip.main.batchconfig.ui.event;

/**
 * 配置任务结束事件(正常完成或异常中止)
 *
 */
public class ConfigTaskFinshedEvent {

    /**
     * 任务包id
     */
    private String taskPackageId;

    /**
     * 任务包内编号
     */
    private String code;

    public ConfigTaskFinshedEvent(String taskPackageId, String code) {
        this.taskPackageId = taskPackageId;
        this.code = code;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

}
