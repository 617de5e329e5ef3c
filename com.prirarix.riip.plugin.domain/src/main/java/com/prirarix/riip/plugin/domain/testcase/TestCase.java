/*
 * Describes one rule test case read from XML: a list of commands with their simulated outputs,
 * wrapped in a commandResults element with one commandResult child each, followed by the expected
 * RuleResultType. Field access lets JAXB fill the private fields.
 */
package com.prirarix.riip.plugin.domain.testcase;

import com.prirarix.riip.plugin.domain.enums.RuleResultType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * 规则的测试用例：模拟的命令结果与期望的检查结果
 */
@XmlType(propOrder = {"commandResults", "expectedValue"})
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCase {

    /**
     * 命令及其执行结果
     */
    @XmlElementWrapper(name = "commandResults")
    @XmlElement(name = "commandResult")
    private List<CommandResult> commandResults = new ArrayList<>();

    /**
     * 期望的检查结果
     */
    private RuleResultType expectedValue;

    // Returns the stored list itself, so adding to it changes the test case; it starts empty
    // rather than null.
    public List<CommandResult> getCommandResults() {
        return commandResults;
    }

    public RuleResultType getExpectedValue() {
        return expectedValue;
    }
}
