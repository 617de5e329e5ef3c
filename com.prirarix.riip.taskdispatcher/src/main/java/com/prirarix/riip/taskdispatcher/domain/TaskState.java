/*
 * Maps each task state to a numeric code and a localized label read from a resource bundle, with
 * lookups in both directions.
 */
package com.prirarix.riip.taskdispatcher.domain;

import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * task state
 *
 */
public enum TaskState {
    STANDBY(1),
    ACTIVE(2),
    CANCELLING(3),
    COMPLETED(10),
    ABORTED(11),
    CANCELED(12)
    ;

    private Integer value;

    private String text;

    /**
     * Each constant reads the key "TaskState_" plus its name, e.g. TaskState_ACTIVE; a missing key
     * throws MissingResourceException and the enum fails to initialize.
     */
    TaskState(Integer value) {
        this.value = value;
        ResourceBundle bundle = ResourceBundle.getBundle("com/prirarix/riip/taskdispatcher/message");
        this.text = bundle.getString("TaskState_" + this.name());
    }

    /**
     * A code matching no constant makes get() throw NoSuchElementException.
     */
    public static TaskState get(Integer value) {
        return Arrays.asList(TaskState.values()).stream().filter(p -> p.getValue() == value).findFirst().get();
    }

    /**
     * A label matching no constant makes get() throw NoSuchElementException.
     */
    public static TaskState get(String text) {
        return Arrays.asList(TaskState.values()).stream().filter(p -> p.getText().equals(text)).findFirst().get();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
