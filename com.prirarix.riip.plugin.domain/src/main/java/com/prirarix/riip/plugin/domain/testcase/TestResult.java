/*
 * Records the outcome of running a rule against a test case: the result the rule produced and
 * whether it matched the expected one, both fixed at construction.
 */
package com.prirarix.riip.plugin.domain.testcase;

import com.prirarix.riip.plugin.domain.enums.RuleResultType;

/**
 * 规则测试的结果
 */
public class TestResult {

    /**
     * 规则实际的检查结果
     */
    private RuleResultType actualValue;

    /**
     * 是否与期望结果一致
     */
    private boolean passed;

    public TestResult(RuleResultType actualValue, boolean passed) {
        this.actualValue = actualValue;
        this.passed = passed;
    }

    public RuleResultType getActualValue() {
        return actualValue;
    }

    public boolean isPassed() {
        return passed;
    }
}
