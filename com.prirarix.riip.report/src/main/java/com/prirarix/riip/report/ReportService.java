/*
 * Turns per-device analysis results, read from task and rule-result XML files, into documents by
 * filling FreeMarker templates obtained from FreemarkerTemplateUtil. gernerateReport renders one
 * device, putting its rule results into four category lists. The other methods walk many device
 * directories, each expected to hold task-result.xml and rule-result.xml, and merge their results.
 * The plain summary keeps one data map per device plus totals and an average score, while the two
 * H3C variants group rule outcomes by rule name across devices. Each method writes the rendered
 * text to docFile as UTF-8, logs any exception and rethrows it.
 */
package com.prirarix.riip.report;

import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.domain.enums.RuleType;
import com.prirarix.riip.report.vo.H3CTempleate.H3CRule;
import com.prirarix.riip.report.vo.H3CTempleate.H3CRuleResult;
import com.prirarix.riip.report.vo.H3CTempleate.H3CRuleResultInfo;
import com.prirarix.riip.report.vo.ReportItemVo;

import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportService {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ReportService.class);

    /**
     * 产生一个设备的分析报表
     * 
     * @param taskResultXml
     *            - 一次分析任务的任务描述xml
     * @param ruleResultXml
     *            - 分析发现的规则问题描述xml
     * @param docFile
     *            - 产生的词文件
     * @throws Exception
     */
    public void gernerateReport(File taskResultXml, File ruleResultXml, File docFile)
            throws Exception {
        // Top-level data model for report-template.ftl. Its keys are the variable names the
        // template can use.
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            // Resolved through the shared configuration, so the name is looked up under
            // workspace/template in the working directory.
            freemarker.template.Template template = FreemarkerTemplateUtil
                    .getTemplate("report-template.ftl");

            // 读入XML，并将XML信息映射成对象
            TaskResult taskResult = TaskResult.fromXmlFile(taskResultXml);
            RuleResultSummary ruleResultSummary = RuleResultSummary
                    .fromXmlFile(ruleResultXml);

            // 设置各种信息
            map.put("deviceType", taskResult.getDeviceType());
            // The device name is XML-escaped so characters such as & or < reach the document as
            // entities. The device type is stored as returned.
            map.put("deviceName", StringEscapeUtils.escapeXml(taskResult.getDeviceName()));

            // The pattern gives year, month and day with Chinese unit characters between them. The
            // map key is named year but holds the full date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
            map.put("year",
                    sdf.format(taskResult.getTaskCreatedDate()));

            // One list per outcome category. Each rule result lands in at most one list, and a
            // result whose type matches none of the four compared values appears in no list.
            List<ReportItemVo> normalList = new ArrayList<ReportItemVo>();
            List<ReportItemVo> riskList = new ArrayList<ReportItemVo>();
            List<ReportItemVo> questionList = new ArrayList<ReportItemVo>();
            List<ReportItemVo> confirmList = new ArrayList<ReportItemVo>();

            for (RuleResult r : ruleResultSummary.getResultItems()) {
                ReportItemVo rvo = new ReportItemVo();
                // All text fields are XML-escaped. The suggestion is trimmed before escaping, so
                // surrounding whitespace from the XML is dropped. The risk score is copied
                // unchanged from the score deduction.
                rvo.setRuleCode(StringEscapeUtils.escapeXml(r.getRuleId()));
                rvo.setName(StringEscapeUtils.escapeXml(r.getRuleName()));
                rvo.setType(StringEscapeUtils.escapeXml(r.getRuleType().getText()));
                rvo.setRiskScore(r.getScoreDeduction());
                rvo.setSuggest(StringEscapeUtils.escapeXml(r.getSuggestion().trim()));
                // The result type alone picks the list. For example, a RISK result goes only to
                // riskList, whatever its rule type.
                if (r.getRuleResultType() == RuleResultType.OK) {
                    normalList.add(rvo);
                } else if (r.getRuleResultType() == RuleResultType.RISK) {
                    riskList.add(rvo);
                } else if (r.getRuleResultType() == RuleResultType.PROBLEM) {
                    questionList.add(rvo);
                } else if (r.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
                    confirmList.add(rvo);
                }
            }

            // The counts come from the summary's own getters, not from the sizes of the lists
            // built above.
            map.put("score", ruleResultSummary.getScore());
            map.put("ruleTotal", ruleResultSummary.getAllItemsCount());
            map.put("normalNumber", ruleResultSummary.getOkItemsCount());
            map.put("riskNumber", ruleResultSummary.getRiskItemsCount());
            map.put("questionNumber", ruleResultSummary.getProblemItemsCount());
            map.put("confirmNumber", ruleResultSummary.getToBeComfiredItemsCount());
            map.put("normalList", normalList);
            map.put("riskList", riskList);
            map.put("questionList", questionList);
            map.put("confirmList", confirmList);

            // 生成文档
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(docFile,
                    false), "UTF-8");

            // docFile was opened without append, so rendering replaces any previous contents. The
            // output is UTF-8, the same encoding the configuration uses to read templates.
            template.process(map, writer);

            // Closing flushes the writer. Without it, the end of the rendered document could stay
            // in the buffer and never reach the file.
            writer.close();
        } catch (Exception e) {
            // Logged and printed, then rethrown unchanged so the caller still sees the failure.
            LOGGER.error("", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 
     * 生成多设备的总的分析报表
     * 
     * @param tasksDir
     *            - 一次分析任务的产生的根目录，包含多个设备的子目录
     * @param taskResultXml
     *            - 一次分析任务的任务描述xml文件名，题外话：任务xml的文件名是固定的，有待商榷
     * @param ruleResultXml
     *            - 分析发现的规则问题描述xml文件名，同上
     * @param docFile
     *            - 产生的词文件
     * @throws Exception
     */
    public void gernerateSummaryReport(File tasksDir, String taskResultXml,
            String ruleResultXml, File docFile) throws Exception {
        // Running totals over every device directory that holds both XML files. They are all reset
        // to zero just below, before the loop.
        int sumScore; // 总分
        int ruleTotalSum; // 规则总数
        int normalNumberSum; // 通过总数
        int questionNumberSum; // 问题总数
        int riskNumberSum; // 风险总数
        int confirmNumberSum; // 待定总数

        sumScore = 0;
        ruleTotalSum = 0;
        normalNumberSum = 0;
        questionNumberSum = 0;
        riskNumberSum = 0;
        confirmNumberSum = 0;

        // dataList gets one map per counted device, built the same way as the single-device model,
        // and is exposed to the template as dataList. summaryDataMap is the top-level model.
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        Map<String, Object> summaryDataMap = new HashMap<String, Object>();
        // Incremented only for directories that have both files. It is the divisor for the average
        // score.
        int deviceCount = 0;

        try {
            freemarker.template.Template template = FreemarkerTemplateUtil
                    .getTemplate("summary-report-template.ftl");

            // Every entry returned by listFiles is treated as a device directory. The JDK does not
            // specify the order of listFiles, so the order of dataList follows whatever it
            // returns.
            for (File taskDir : tasksDir.listFiles()) {
                // Paths are the directory's string form joined to the fixed names task-result.xml
                // and rule-result.xml.
                File taskResultFile = new File(taskDir + "/task-result.xml");
                File ruleResultFile = new File(taskDir + "/rule-result.xml");

                // A plain file, or a directory missing either XML file, fails this test. It adds
                // nothing to the totals or to dataList.
                if (taskResultFile.exists() && ruleResultFile.exists()) {
                    deviceCount += 1;

                    // 其它逻辑与gernerateReport一样
                    Map<String, Object> map = new HashMap<String, Object>();

                    TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
                    RuleResultSummary ruleResultSummary = RuleResultSummary
                            .fromXmlFile(ruleResultFile);

                    // 设置各种信息
                    map.put("deviceType", taskResult.getDeviceType());
                    map.put("deviceName", StringEscapeUtils.escapeXml(taskResult.getDeviceName()));

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                    map.put("year",
                            sdf.format(taskResult.getTaskCreatedDate()));

                    List<ReportItemVo> normalList = new ArrayList<ReportItemVo>();
                    List<ReportItemVo> riskList = new ArrayList<ReportItemVo>();
                    List<ReportItemVo> questionList = new ArrayList<ReportItemVo>();
                    List<ReportItemVo> confirmList = new ArrayList<ReportItemVo>();

                    // Same escaping and category split as in gernerateReport, applied to this
                    // device's results.
                    for (RuleResult r : ruleResultSummary.getResultItems()) {
                        ReportItemVo rvo = new ReportItemVo();
                        rvo.setRuleCode(StringEscapeUtils.escapeXml(r.getRuleId()));
                        rvo.setName(StringEscapeUtils.escapeXml(r.getRuleName()));
                        rvo.setType(StringEscapeUtils.escapeXml(r.getRuleType().getText()));
                        rvo.setRiskScore(r.getScoreDeduction());
                        rvo.setSuggest(StringEscapeUtils.escapeXml(r.getSuggestion().trim()));
                        if (r.getRuleResultType() == RuleResultType.OK) {
                            normalList.add(rvo);
                        } else if (r.getRuleResultType() == RuleResultType.RISK) {
                            riskList.add(rvo);
                        } else if (r.getRuleResultType() == RuleResultType.PROBLEM) {
                            questionList.add(rvo);
                        } else if (r.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
                            confirmList.add(rvo);
                        }
                    }

                    // Per-device figures for this device's entry in dataList, read from its own
                    // rule-result summary.
                    map.put("score", ruleResultSummary.getScore());
                    map.put("ruleTotal", ruleResultSummary.getAllItemsCount());
                    map.put("normalNumber", ruleResultSummary.getOkItemsCount());
                    map.put("riskNumber", ruleResultSummary.getRiskItemsCount());
                    map.put("questionNumber",
                            ruleResultSummary.getProblemItemsCount());
                    map.put("confirmNumber",
                            ruleResultSummary.getToBeComfiredItemsCount());
                    map.put("normalList", normalList);
                    map.put("riskList", riskList);
                    map.put("questionList", questionList);
                    map.put("confirmList", confirmList);

                    // 累加要汇总统计的值
                    sumScore += ruleResultSummary.getScore();
                    normalNumberSum += ruleResultSummary.getOkItemsCount();
                    questionNumberSum += ruleResultSummary.getProblemItemsCount();
                    riskNumberSum += ruleResultSummary.getRiskItemsCount();
                    confirmNumberSum += ruleResultSummary
                            .getToBeComfiredItemsCount();

                    // The map is added only after all its keys are set, so every dataList entry
                    // carries the full set of per-device keys.
                    dataList.add(map);
                }
            }

            // 计算总数
            ruleTotalSum = normalNumberSum + questionNumberSum + riskNumberSum
                    + confirmNumberSum;

            // 设置好各个值
            summaryDataMap.put("scoreAvg", sumScore / (deviceCount == 0 ? 1 : deviceCount));
            // The scoreAvg put above uses integer division with a divisor of at least 1, so no
            // devices give 0 rather than an ArithmeticException. For example, summed scores of 245
            // over 3 devices give 81. ruleTotalSum is the sum of the four category totals, not of
            // getAllItemsCount.
            summaryDataMap.put("ruleTotalSum", ruleTotalSum);
            summaryDataMap.put("normalNumberSum", normalNumberSum);
            summaryDataMap.put("questionNumberSum", questionNumberSum);
            summaryDataMap.put("riskNumberSum", riskNumberSum);
            summaryDataMap.put("confirmNumberSum", confirmNumberSum);
            summaryDataMap.put("dataList", dataList);

            // 生成文档
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(docFile,
                    false), "UTF-8");
            // Renders the whole summary in one pass into docFile, replacing its previous contents.
            template.process(summaryDataMap, writer);

            writer.close();

        } catch (Exception e) {
            // Logged, then rethrown unchanged so the caller sees the failure.
            LOGGER.error("", e);
            throw e;
        }
    }

    /**
     * 
     * 生成多设备的总的分析报表
     * @param tasksDir
     *            - 一次分析任务的产生的根目录，包含多个设备的子目录
     * @param taskResultXml
     *            - 一次分析任务的任务描述xml文件名，题外话：任务xml的文件名是固定的，有待商榷
     * @param ruleResultXml
     *            - 分析发现的规则问题描述xml文件名，同上
     * @param docFile
     *            - 产生的词文件
     * @throws Exception
     */
    public void gernerateSummaryReportByH3C(File tasksDir, String taskResultXml,
            String ruleResultXml, File docFile) throws Exception {
        try {
            // Uses the H3C summary template. The model below groups results by rule rather than by
            // device.
            freemarker.template.Template template = FreemarkerTemplateUtil
                    .getTemplate("summary-report-template-H3C.ftl");

            Map<String, Object> summaryDataMap = new HashMap<String, Object>();
            // Devices per model, keyed by getDeviceModel. For example, models A, A, B give {A=2,
            // B=1}.
            Map<String, Integer> productmodelMap = new HashMap<String, Integer>();
            // ruleList1 to ruleList5 collect OK outcomes for SOFTWARE_STATUS, HARDWARE_STATUS,
            // RUNNING_STATUS, DEBUG and RELIABILITY, in that order. Each list holds one H3CRule
            // per rule name, counting how many OK results carried that name.
            List<H3CRule> ruleList1 = new ArrayList<H3CRule>();
            List<H3CRule> ruleList2 = new ArrayList<H3CRule>();
            List<H3CRule> ruleList3 = new ArrayList<H3CRule>();
            List<H3CRule> ruleList4 = new ArrayList<H3CRule>();
            List<H3CRule> ruleList5 = new ArrayList<H3CRule>();
            // Gathers every other outcome, meaning non-OK results of any type and OK results of
            // other rule types. It holds one H3CRuleResult per rule name, with one info entry per
            // report.
            List<H3CRuleResult> H3CruleList = new ArrayList<H3CRuleResult>();
            int deviceCount = 0;

            // Every entry listed under tasksDir is treated as a device directory, in the order
            // listFiles returns.
            for (File taskDir : tasksDir.listFiles()) {
                deviceCount += 1;
                File taskResultFile = new File(taskDir + "/task-result.xml");
                File ruleResultFile = new File(taskDir + "/rule-result.xml");

                // An entry without both XML files adds nothing to any list or to the model counts.
                if (taskResultFile.exists() && ruleResultFile.exists()) {
                    TaskResult taskResult = TaskResult
                            .fromXmlFile(taskResultFile);
                    RuleResultSummary ruleResultSummary = RuleResultSummary
                            .fromXmlFile(ruleResultFile);

                    // 设置各种信息
                    if (productmodelMap.containsKey(taskResult.getDeviceModel())) {
                        productmodelMap.put(taskResult.getDeviceModel(),
                                new Integer(productmodelMap.get(
                                        taskResult.getDeviceModel()).intValue() + 1));
                    } else {
                        productmodelMap.put(taskResult.getDeviceModel(), 1);
                    }
                    // The same map object is put on every pass, so the model sees the final
                    // counts. The key is absent when no directory had both files.
                    summaryDataMap.put("productmodelMap", productmodelMap);

                    for (RuleResult ruleResult : ruleResultSummary
                            .getResultItems()) {
                        // flag stays true until an entry with the same rule name is found. A new
                        // entry is added only when none matched, so each list keeps at most one
                        // entry per name.
                        boolean flag = true;
                        if (ruleResult.getRuleType() == RuleType.SOFTWARE_STATUS
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList1) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    // For example, three devices passing the same software-status
                                    // rule leave one entry with count 3.
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList1.add(new H3CRule(ruleResult.getRuleName(),
                                        1));
                            }
                        } else if (ruleResult.getRuleType() == RuleType.HARDWARE_STATUS
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList2) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    // Same name lookup and counting as above, for hardware-status
                                    // OK results.
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList2.add(new H3CRule(ruleResult.getRuleName(),
                                        1));
                            }
                        } else if (ruleResult.getRuleType() == RuleType.RUNNING_STATUS
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList3) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    // Same name lookup and counting, for running-status OK
                                    // results.
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList3.add(new H3CRule(ruleResult.getRuleName(),
                                        1));
                            }
                        } else if (ruleResult.getRuleType() == RuleType.DEBUG
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList4) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    // Same name lookup and counting, for DEBUG OK results.
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList4.add(new H3CRule(ruleResult.getRuleName(),
                                        1));
                            }
                        } else if (ruleResult.getRuleType() == RuleType.RELIABILITY
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList5) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    // Same name lookup and counting, for RELIABILITY OK results.
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList5.add(new H3CRule(ruleResult.getRuleName(),
                                        1));
                            }
                        } else {
                            // Rule names are matched with String.equals. A later report of a known
                            // rule only adds an H3CRuleResultInfo with the device's model, escaped
                            // name, IP, software version and result type.
                            for (H3CRuleResult H3CruleResult : H3CruleList) {
                                if (H3CruleResult.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    H3CruleResult.getRuleResultInfos().add(
                                            new H3CRuleResultInfo(taskResult
                                                    .getDeviceModel(),
                                                    StringEscapeUtils.escapeXml(taskResult
                                                            .getDeviceName()),
                                                    taskResult.getDeviceIp(),
                                                    taskResult
                                                            .getSoftwareVersion(),
                                                    ruleResult
                                                            .getRuleResultType()));
                                    flag = false;
                                }
                            }
                            // The first report of a rule name creates the entry. Its description
                            // and suggestion are taken from that first device and are not escaped
                            // here.
                            if (flag) {
                                H3CruleList
                                        .add(new H3CRuleResult(
                                                ruleResult.getRuleName(),
                                                ruleResult.getDescription(),
                                                ruleResult.getSuggestion(),
                                                new H3CRuleResultInfo(
                                                        taskResult
                                                                .getDeviceModel(),
                                                        StringEscapeUtils.escapeXml(taskResult
                                                                .getDeviceName()),
                                                        taskResult
                                                                .getDeviceIp(),
                                                        taskResult
                                                                .getSoftwareVersion(),
                                                        ruleResult
                                                                .getRuleResultType())));
                            }

                        }
                    }

                }
            }
            // 设置好各个值
            summaryDataMap.put("H3CruleResult", H3CruleList);
            // Together with productmodelMap, these keys make up the whole model for the H3C
            // template.
            summaryDataMap.put("ruleList1", ruleList1);
            summaryDataMap.put("ruleList2", ruleList2);
            summaryDataMap.put("ruleList3", ruleList3);
            summaryDataMap.put("ruleList4", ruleList4);
            summaryDataMap.put("ruleList5", ruleList5);
            // Taken from a fresh listFiles call on tasksDir, so it counts every entry there,
            // whether or not it held both XML files.
            summaryDataMap.put("deviceCounts", tasksDir.listFiles().length);

            // 生成文档
            OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(docFile, false), "UTF-8");
            // Renders into docFile opened without append, so earlier contents are replaced.
            template.process(summaryDataMap, writer);

            writer.close();

        } catch (Exception es) {
            // Logged, then rethrown unchanged so the caller sees the failure.
            LOGGER.error("", es);
            throw es;
        }
    }

    /**
     * 
     * 生成多设备的总的分析报表
     * @param tasksDirs
     *            - 各设备子目录的路径列表
     * @param taskResultXml
     *            - 一次分析任务的任务描述xml文件名，题外话：任务xml的文件名是固定的，有待商榷
     * @param ruleResultXml
     *            - 分析发现的规则问题描述xml文件名，同上
     * @param docFile
     *            - 产生的词文件
     * @throws Exception
     */
    public void gernerateRoleSummaryReportByH3C(List<String> tasksDirs, String taskResultXml,
            String ruleResultXml, File docFile) throws Exception {
        try {
            // Same template and aggregation as gernerateSummaryReportByH3C, but over an explicit
            // list of directory paths instead of the children of one directory.
            freemarker.template.Template template = FreemarkerTemplateUtil
                    .getTemplate("summary-report-template-H3C.ftl");

            Map<String, Object> summaryDataMap = new HashMap<String, Object>();
            // Devices per model. It grows from 1 for a model's first device, as in the
            // directory-based variant.
            Map<String, Integer> productmodelMap = new HashMap<String, Integer>();
            List<H3CRule> ruleList1 = new ArrayList<H3CRule>();
            List<H3CRule> ruleList2 = new ArrayList<H3CRule>();
            List<H3CRule> ruleList3 = new ArrayList<H3CRule>();
            List<H3CRule> ruleList4 = new ArrayList<H3CRule>();
            List<H3CRule> ruleList5 = new ArrayList<H3CRule>();
            // Collects the outcomes that do not land in the five ruleLists, one entry per rule
            // name.
            List<H3CRuleResult> H3CruleList = new ArrayList<H3CRuleResult>();
            int deviceCount = 0;

            // Each string is used as a directory path. The XML file names are appended with a
            // slash, exactly as given.
            for (String taskDir : tasksDirs) {
                deviceCount += 1;
                File taskResultFile = new File(taskDir + "/task-result.xml");
                File ruleResultFile = new File(taskDir + "/rule-result.xml");

                // A path lacking either file is skipped and adds nothing to the lists or model
                // counts.
                if (taskResultFile.exists() && ruleResultFile.exists()) {
                    TaskResult taskResult = TaskResult
                            .fromXmlFile(taskResultFile);
                    RuleResultSummary ruleResultSummary = RuleResultSummary
                            .fromXmlFile(ruleResultFile);

                    // 设置各种信息
                    if (productmodelMap.containsKey(taskResult.getDeviceModel())) {
                        productmodelMap.put(taskResult.getDeviceModel(),
                                new Integer(productmodelMap.get(
                                        taskResult.getDeviceModel()).intValue() + 1));
                    } else {
                        productmodelMap.put(taskResult.getDeviceModel(), 1);
                    }
                    // The same map object is put again on each pass. The key exists only if at
                    // least one path had both files.
                    summaryDataMap.put("productmodelMap", productmodelMap);

                    for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
                        // As in the directory-based variant, a new entry is added only when no
                        // existing one has the same rule name.
                        boolean flag = true;
                        if (ruleResult.getRuleType() == RuleType.SOFTWARE_STATUS
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList1) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    // Adds one per OK software-status result with this name. For
                                    // example, two devices give a count of 2.
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList1.add(new H3CRule(ruleResult.getRuleName(), 1));
                            }
                        } else if (ruleResult.getRuleType() == RuleType.HARDWARE_STATUS
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList2) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList2.add(new H3CRule(ruleResult.getRuleName(),
                                        1));
                            }
                        } else if (ruleResult.getRuleType() == RuleType.RUNNING_STATUS
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList3) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList3.add(new H3CRule(ruleResult.getRuleName(),
                                        1));
                            }
                        } else if (ruleResult.getRuleType() == RuleType.DEBUG
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList4) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList4.add(new H3CRule(ruleResult.getRuleName(), 1));
                            }
                        } else if (ruleResult.getRuleType() == RuleType.RELIABILITY
                                && ruleResult.getRuleResultType() == RuleResultType.OK) {
                            for (H3CRule rule : ruleList5) {
                                if (rule.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    rule.setCount(rule.getCount() + 1);
                                    flag = false;
                                }
                            }
                            if (flag) {
                                ruleList5.add(new H3CRule(ruleResult.getRuleName(), 1));
                            }
                        } else {
                            // Non-OK results, and OK results of other rule types, are grouped by
                            // exact rule name. Each match appends one device info entry.
                            for (H3CRuleResult H3CruleResult : H3CruleList) {
                                if (H3CruleResult.getRuleName().equals(
                                        ruleResult.getRuleName())) {
                                    H3CruleResult.getRuleResultInfos().add(
                                            new H3CRuleResultInfo(
                                                    taskResult.getDeviceModel(),
                                                    StringEscapeUtils.escapeXml(taskResult
                                                            .getDeviceName()),
                                                    taskResult.getDeviceIp(),
                                                    taskResult
                                                            .getSoftwareVersion(),
                                                    ruleResult
                                                            .getRuleResultType()));
                                    flag = false;
                                }
                            }
                            // The first device reporting a rule supplies the stored description
                            // and suggestion.
                            if (flag) {
                                H3CruleList
                                        .add(new H3CRuleResult(
                                                ruleResult.getRuleName(),
                                                ruleResult.getDescription(),
                                                ruleResult.getSuggestion(),
                                                new H3CRuleResultInfo(
                                                        taskResult.getDeviceModel(),
                                                        StringEscapeUtils.escapeXml(taskResult
                                                                .getDeviceName()),
                                                        taskResult.getDeviceIp(),
                                                        taskResult
                                                                .getSoftwareVersion(),
                                                        ruleResult
                                                                .getRuleResultType())));
                            }

                        }
                    }

                }
            }
            // 设置好各个值
            summaryDataMap.put("H3CruleResult", H3CruleList);
            summaryDataMap.put("ruleList1", ruleList1);
            summaryDataMap.put("ruleList2", ruleList2);
            summaryDataMap.put("ruleList3", ruleList3);
            summaryDataMap.put("ruleList4", ruleList4);
            summaryDataMap.put("ruleList5", ruleList5);
            // The size of the given list, so every path is counted, including paths skipped for
            // missing files.
            summaryDataMap.put("deviceCounts", tasksDirs.size());

            // 生成文档
            OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(docFile, false), "UTF-8");
            // Renders into docFile, replacing any earlier contents.
            template.process(summaryDataMap, writer);

            writer.close();

        } catch (Exception es) {
            // Logged, then rethrown unchanged so the caller sees the failure.
            LOGGER.error("", es);
            throw es;
        }
    }
}
