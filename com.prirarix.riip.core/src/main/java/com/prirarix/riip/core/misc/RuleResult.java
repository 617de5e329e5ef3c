/*
 * JAXB-bound result of checking one rule. The outcome type is fixed at construction and has no
 * setter, while the other fields are filled in later through setters. The no-argument constructor
 * is private and serves unmarshalling, so code outside this class must use the public constructor.
 */
package com.prirarix.riip.core.misc;

import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.domain.enums.RuleType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 一条规则的检查结果，写入rule-result.xml的resultItems
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleResult {
    private String ruleId;
    private String ruleName;
    private RuleType ruleType;
    private RuleResultType ruleResultType;
    private String description;
    private String suggestion;
    /**
     * An int that defaults to 0, so a result whose deduction was never set reads as 0.
     */
    private int scoreDeduction;

    // JAXB读取xml时使用
    private RuleResult() {
    }

    /**
     * Only ruleResultType is set here; every other field stays null or 0 until its setter runs.
     */
    public RuleResult(RuleResultType ruleResultType) {
        this.ruleResultType = ruleResultType;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    public RuleResultType getRuleResultType() {
        return ruleResultType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public int getScoreDeduction() {
        return scoreDeduction;
    }

    public void setScoreDeduction(int scoreDeduction) {
        this.scoreDeduction = scoreDeduction;
    }
}
