/*
 * Carries rule results for a summary report in three static nested value types: a rule name with a
 * device count, a rule with its description, suggestion and the devices that produced a result,
 * and one device's model, name, address, software version and result. The outer class has no
 * members of its own, and since the nested classes are static each can be created without an outer
 * instance.
 */
package com.prirarix.riip.report.vo;

import com.prirarix.riip.plugin.domain.enums.RuleResultType;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则汇总报告（summary-report-template-H3C.ftl）使用的数据
 */
public class H3CTempleate {

    /**
     * 一条检查正常的规则，及检查正常的设备数
     */
    public static class H3CRule {

        private String ruleName;

        /**
         * The name is fixed at construction while setCount lets a caller raise this count as more
         * devices are found for the same rule.
         */
        private int count;

        public H3CRule(String ruleName, int count) {
            this.ruleName = ruleName;
            this.count = count;
        }

        public String getRuleName() {
            return ruleName;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * 一条检查不正常（风险、问题、待确认）的规则，及检查出该结果的各设备
     */
    public static class H3CRuleResult {

        private String ruleName;

        private String description;

        private String suggestion;

        /**
         * Starts empty and gets its first entry in the constructor, so right after construction it
         * holds exactly one device.
         */
        private List<H3CRuleResultInfo> ruleResultInfos = new ArrayList<H3CRuleResultInfo>();

        public H3CRuleResult(String ruleName, String description, String suggestion,
                H3CRuleResultInfo ruleResultInfo) {
            this.ruleName = ruleName;
            this.description = description;
            this.suggestion = suggestion;
            this.ruleResultInfos.add(ruleResultInfo);
        }

        public String getRuleName() {
            return ruleName;
        }

        public String getDescription() {
            return description;
        }

        public String getSuggestion() {
            return suggestion;
        }

        /**
         * Returns the stored list itself, so further devices for the same rule are added through
         * it.
         */
        public List<H3CRuleResultInfo> getRuleResultInfos() {
            return ruleResultInfos;
        }
    }

    /**
     * 检查出某规则结果的一台设备
     */
    public static class H3CRuleResultInfo {

        private String deviceModel;

        private String deviceName;

        private String deviceIp;

        private String softwareVersion;

        /**
         * Kept per device, since one rule entry can collect devices whose outcomes differ.
         */
        private RuleResultType ruleResultType;

        public H3CRuleResultInfo(String deviceModel, String deviceName, String deviceIp,
                String softwareVersion, RuleResultType ruleResultType) {
            this.deviceModel = deviceModel;
            this.deviceName = deviceName;
            this.deviceIp = deviceIp;
            this.softwareVersion = softwareVersion;
            this.ruleResultType = ruleResultType;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceIp() {
            return deviceIp;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        public RuleResultType getRuleResultType() {
            return ruleResultType;
        }
    }
}
