package com.prirarix.riip.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.domain.enums.RuleType;
import com.prirarix.riip.report.ReportService;

import java.io.File;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.w3c.dom.NodeList;

/**
 * Word reports (job 7): ReportService (014) fills the FreeMarker templates that ship in workspace/template with the
 * task-result.xml and rule-result.xml of a package's tasks; the .doc files are Word 2003 XML.
 */
public class ReportTest {

	/**
	 * Word 2003 XML namespace; text() collects the w:t elements in it.
	 */
	private static final String W = "http://schemas.microsoft.com/office/word/2003/wordml";

	@Test
	public void reportsShowDevicesScoresRisksAndProblems() throws Exception {
		// the templates that ship with the program, in workspace/template of the working directory
		File workspace = new File(System.getProperty("user.dir"), "workspace");
		FileUtils.copyDirectory(new File(System.getProperty("riip.workspace.dir"), "template"), new File(workspace, "template"));

		// A new package directory for each run, so the summaries see only the two tasks written
		// below.
		File packageDir = new File(workspace, "task-packages/report-test-" + System.currentTimeMillis());
		File tasksDir = new File(packageDir, "tasks");
		File reportsDir = new File(packageDir, "reports");
		reportsDir.mkdirs();
		// The name holds < and &. The .doc must still parse as XML, and the parsed text must give
		// the name back as written. Score 80 is 100 less the deductions 15 and 5.
		writeTask(new File(tasksDir, "1"), "SW-<core>&1", "192.168.10.1", 80,
				result(RuleResultType.PROBLEM, "R001", "CPU利用率", "CPU利用率过高", "排查CPU利用率过高的原因", 15),
				result(RuleResultType.RISK, "R002", "内存利用率", "内存利用率偏高", "观察内存利用率的变化趋势", 5),
				result(RuleResultType.OK, "R003", "端口状态", "", "", 0));
		// Score 95 is 100 less 5. Together with 80 the package average is 87.5, which the summary
		// shows as 87.
		writeTask(new File(tasksDir, "2"), "SW-2", "192.168.10.2", 95,
				result(RuleResultType.RISK, "R001", "CPU利用率", "CPU利用率偏高", "检查设备上的流量", 5),
				result(RuleResultType.OK, "R002", "内存利用率", "", "", 0),
				result(RuleResultType.OK, "R003", "端口状态", "", "", 0));

		ReportService reportService = new ReportService();
		File deviceReport = new File(reportsDir, "device-1.doc");
		reportService.gernerateReport(new File(tasksDir, "1/task-result.xml"), new File(tasksDir, "1/rule-result.xml"), deviceReport);
		File summaryReport = new File(reportsDir, "巡检汇总报告.doc");
		reportService.gernerateSummaryReport(tasksDir, "/task-result.xml", "/rule-result.xml", summaryReport);
		File ruleReport = new File(reportsDir, "规则汇总报告.doc");
		reportService.gernerateSummaryReportByH3C(tasksDir, "/task-result.xml", "/rule-result.xml", ruleReport);

		// device, score, each risk and problem with its suggestion; the device name escaped once, not twice
		String device = text(deviceReport);
		assertTrue(device, device.contains("|SW-<core>&1|"));
		assertTrue(device, device.contains("|80分|"));
		// Adjacent cells of one row: rule name, rule type, deduction, suggestion.
		assertTrue(device, device.contains("|CPU利用率|运行状态|15|排查CPU利用率过高的原因|"));
		assertTrue(device, device.contains("|内存利用率|运行状态|5|观察内存利用率的变化趋势|"));
		// The parser undoes one level of escaping, so a literal "&lt;" in the text means the name
		// was escaped twice.
		assertFalse(device, device.contains("&lt;"));

		// both devices with their scores and risks, the package's average score
		String summary = text(summaryReport);
		assertTrue(summary, summary.contains("|SW-<core>&1|交换机|") && summary.contains("|SW-2|交换机|"));
		assertTrue(summary, summary.contains("|87|"));
		assertTrue(summary, summary.contains("|检查设备上的流量|"));

		// the rules found on both devices, with the devices they were found on
		String rules = text(ruleReport);
		// R001 is a problem on the first device and a risk on the second, so the rule report lists
		// both devices under it.
		assertTrue(rules, rules.contains("|S5750|SW-<core>&1|192.168.10.1|V1.0|问题|") && rules.contains("|S5750|SW-2|192.168.10.2|V1.0|风险|"));
		// R002 is a risk only on the first device, so its description and suggestion come from
		// there.
		assertTrue(rules, rules.contains(". 内存利用率|描述：|内存利用率偏高|建议：|观察内存利用率的变化趋势|"));
	}

	private static RuleResult result(RuleResultType type, String id, String name, String description, String suggestion, int deduction) {
		RuleResult result = new RuleResult(type);
		result.setRuleId(id);
		result.setRuleName(name);
		result.setRuleType(RuleType.RUNNING_STATUS);
		result.setDescription(description);
		result.setSuggestion(suggestion);
		result.setScoreDeduction(deduction);
		return result;
	}

	/** task-result.xml and rule-result.xml of one task, as the inspection engine writes them */
	private static void writeTask(File taskDir, String deviceName, String ip, int score, RuleResult... results) throws Exception {
		taskDir.mkdirs();
		TaskResult taskResult = new TaskResult();
		taskResult.setDeviceName(deviceName);
		taskResult.setDeviceIp(ip);
		taskResult.setDeviceType("交换机");
		taskResult.setDeviceModel("S5750");
		taskResult.setSoftwareVersion("V1.0");
		taskResult.setTaskCreatedDate(new Date());
		TaskResult.toXmlFile(taskResult, new File(taskDir, "task-result.xml"));

		RuleResultSummary summary = new RuleResultSummary();
		for (RuleResult result : results) {
			summary.getResultItems().add(result);
			// The counts are derived from the results, so they agree with the items. Any type
			// other than OK or RISK counts as a problem.
			if (result.getRuleResultType() == RuleResultType.OK) {
				summary.setOkItemsCount(summary.getOkItemsCount() + 1);
			} else if (result.getRuleResultType() == RuleResultType.RISK) {
				summary.setRiskItemsCount(summary.getRiskItemsCount() + 1);
			} else {
				summary.setProblemItemsCount(summary.getProblemItemsCount() + 1);
			}
		}
		summary.setAllItemsCount(results.length);
		// The score is taken as given, not computed from the deductions.
		summary.setScore(score);
		RuleResultSummary.toXmlFile(summary, new File(taskDir, "rule-result.xml"));
	}

	/** the texts (w:t) of a Word 2003 XML document, each between bars; fails if the document is not well-formed XML */
	private static String text(File doc) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the nodes carry no namespace. getElementsByTagNameNS then
		// finds nothing and every contains check fails.
		factory.setNamespaceAware(true);
		NodeList texts = factory.newDocumentBuilder().parse(doc).getElementsByTagNameNS(W, "t");
		StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < texts.getLength(); i++) {
			sb.append(texts.item(i).getTextContent()).append('|');
		}
		return sb.toString();
	}
}
