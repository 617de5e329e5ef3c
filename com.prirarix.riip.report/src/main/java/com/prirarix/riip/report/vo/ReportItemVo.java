/*
 * Mutable bean holding one rule's row in a report: its code, name, type text, score and
 * suggestion, read and written through plain getters and setters.
 */
package com.prirarix.riip.report.vo;

/**
 * 报告中的一条规则检查结果（report-template.ftl、summary-report-template.ftl 使用）
 */
public class ReportItemVo {

    /**
     * 规则编号
     */
    private String ruleCode;

    /**
     * 规则名称
     */
    private String name;

    /**
     * 规则类型
     */
    private String type;

    /**
     * 扣分
     */
    private int riskScore;

    /**
     * 建议
     */
    private String suggest;

    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * An unset score reads as 0, while unset text properties read as null.
     */
    public int getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(int riskScore) {
        this.riskScore = riskScore;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }
}
