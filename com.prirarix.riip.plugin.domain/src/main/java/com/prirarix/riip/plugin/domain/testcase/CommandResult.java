/*
 * Pairs one command with its output for a test case; the output goes through CdataAdapter, so it
 * is written inside a CDATA section and read back unchanged.
 */
package com.prirarix.riip.plugin.domain.testcase;

import com.prirarix.riip.plugin.domain.xml.CdataAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 测试用例中的一条命令及其回显
 */
@XmlType(propOrder = {"commandText", "resultText"})
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandResult {

    /**
     * 命令
     */
    private String commandText;

    /**
     * 命令的执行结果
     */
    @XmlJavaTypeAdapter(CdataAdapter.class)
    private String resultText;

    public String getCommandText() {
        return commandText;
    }

    public String getResultText() {
        return resultText;
    }
}
