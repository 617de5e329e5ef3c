package com.prirarix.riip.main.app.domain;

/**
 * 任务包的使用场景，以名称保存在task_package_history表的scene列
 */
public enum TaskPackageScene {
    /**
     * 普通巡检
     */
    GENERAL,
    /**
     * 零漫游医疗巡检
     */
    ZERO_MEDICAL
}
