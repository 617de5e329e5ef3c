/*
 * Package kinds with numeric codes 1 and 2, whose display texts are read from a resource bundle
 * when the enum initialises.
 */
package com.prirarix.riip.taskdispatcher.domain;

import java.util.ResourceBundle;

/**
 * task package type
 *
 */
public enum TaskPackageType {
    DEVICE(1),
    FILE(2)
    ;

    private Integer value;

    private String text;

    TaskPackageType(Integer value) {
        this.value = value;
        ResourceBundle bundle = ResourceBundle.getBundle("com/prirarix/riip/taskdispatcher/message");
        // A missing key throws here, so the whole enum fails to initialise.
        this.text = bundle.getString("TaskPackageType_" + this.name());
    }

    public String getText() {
        return text;
    }

    public Integer getValue() {
        return value;
    }
}
