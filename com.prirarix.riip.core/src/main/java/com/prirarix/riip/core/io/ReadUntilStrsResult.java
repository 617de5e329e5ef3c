/*
 * Immutable value: both fields are set once in the constructor and exposed only through getters.
 */
package com.prirarix.riip.core.io;

/**
 * 读取直到出现多个结束符之一的结果
 *
 */
public class ReadUntilStrsResult {
    // 出现的是第几个结束符（从1开始），没有出现时为0或-1
    private int index;
    // 读取到的文本
    private String text;

    public ReadUntilStrsResult(int index, String text) {
        this.index = index;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }
}
