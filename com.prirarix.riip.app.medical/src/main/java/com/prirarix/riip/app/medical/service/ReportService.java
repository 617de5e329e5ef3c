/*
 * Renders one .doc report per task of a finished task package. createReport walks the task folders
 * under the package's tasks directory and reads task-result.xml and detection-report.xml from each
 * one. It merges the detection report's map with the end date, the AP custom fields and the device
 * name, and fills the medical-report-template.ftl Freemarker template into the package's reports
 * folder. Missing or empty inputs show an error dialog and skip that task. Any exception ends the
 * whole run and is only logged.
 */
package com.prirarix.riip.app.medical.service;

import com.google.common.io.Files;
import com.prirarix.riip.app.medical.domain.CustomField;
import com.prirarix.riip.app.medical.domain.DetectionReport;
import com.prirarix.riip.app.medical.util.MedicalPathUtils;
import com.prirarix.riip.app.medical.util.XmlUtils;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.utils.RuntimeUtils;
import com.prirarix.riip.report.FreemarkerTemplateUtil;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class ReportService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

	/**
	 * eclipse context
	 */
	@Inject
	private IEclipseContext context;

	@Inject
	private UserService userService;

	@Inject
	public ReportService() {
		super();
	}

	public void createReport(TaskPackageHistory taskPackageHistory, boolean isOpenDir) {
		try {
			File taskPackagePathFile = MedicalPathUtils.getTasksPathFile(taskPackageHistory.getId());
			String reportDir = PathUtil.getTaskPackagesDir() + "/" + taskPackageHistory.getId() + "/reports/";

			for (File item : taskPackagePathFile.listFiles()) {
				File taskResultFile = new File(item.getAbsolutePath() + "/" + "task-result.xml");
				if (!taskResultFile.exists()) {
					MessageDialog.openError(null, "错误", "生成报告错误,task-result.xml 文件缺失！");
					continue;
				}
				TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);
				String docName = generateFileName(taskResult);
				File docFile = new File(reportDir + docName);
				// 文件已存在
				if (docFile.exists()) {
					// The file name embeds the task's creation time to the millisecond, so a
					// second run for the same task finds the existing file and skips rendering.
					continue;
				}
				Map<String, Object> map = new HashMap<String, Object>();
				Template template = FreemarkerTemplateUtil.getTemplate("medical-report-template.ftl");
				File reportXmlFile = new File(item.getAbsolutePath() + "/" + "detection-report.xml");
				if (!reportXmlFile.exists()) {
					MessageDialog.openError(null, "错误", "生成报告错误,文件缺失！");
					continue;
				}
				DetectionReport detectionReport = (DetectionReport) XmlUtils.xmlToJava(reportXmlFile,
						DetectionReport.class);
				if (detectionReport == null) {
					MessageDialog.openError(null, "错误", "生成报告错误,xml文件没有内容！");
					continue;
				}
				map.putAll(detectionReport.getReportMap());
				// Formats the package end time as year, month and day, with a Chinese unit
				// character after each part.
				map.put("createDate", DateFormatUtils.format(taskPackageHistory.getEndTime(), "yyyy年MM月dd日"));
				// AP fields are read from disk again for every task.
				Map<String, CustomField> apFieldMap = loadApFields();
				map.put("apFieldMap", apFieldMap);
				// Region and name are joined with no separator; for example, region "HQ" and name
				// "SW1" give "HQSW1".
				map.put("deviceName", taskResult.getDeviceRegion() + taskResult.getDeviceName());
				Files.createParentDirs(docFile);
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(docFile, false), "UTF-8");
				template.process(map, writer);
				writer.close();
			}
			// Reached only when no task threw an exception; the folder opens even if no report was
			// written.
			if (isOpenDir) {
				RuntimeUtils.openDir(new File(reportDir));
			}
		} catch (Exception e) {
			LOGGER.error("生成零漫游报告错误！", e);
		}
	}

	private String generateFileName(TaskResult taskResult) throws Exception {
		String email = userService.getDefaultUser().getEmail();
		String customerName = taskResult.getCustomerName();
		String createDate = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS").format(taskResult.getTaskCreatedDate());
		String fileName = String.format("客户(%s)_设备(%s)_IP(%s)_网络优化报告_邮件(%s)_巡检时间(%s).doc",
				customerName,
				taskResult.getDeviceName(),
				taskResult.getDeviceIp(),
				email,
				createDate);
		// Each of / : * ? " < > | and backslash becomes an underscore, so a device name "core/1"
		// yields "core_1". The timestamp pattern uses only dots and a hyphen, so it needs no
		// replacing.
		return fileName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");

	}

	private Map<String, CustomField> loadApFields() {
		Map<String, CustomField> apFieldMap = new HashMap<String, CustomField>();
		DecimalFormat df = new DecimalFormat("00");
		// Probes ap-field-01.xml through ap-field-99.xml; the "00" pattern pads single digits, so
		// 7 becomes "07". A file that can't be read is skipped, blank content adds no entry, and
		// keys keep the "ap-field-NN" form without the extension.
		for (int i = 1; i < 100; i++) {
			String apId = df.format(i);
			String text = "";
			try {
				text = MedicalPathUtils.loadFile("ap-field-" + apId + ".xml");
			} catch (Exception e) {
				continue;
			}
			if (StringUtils.isNotBlank(text)) {
				CustomField customField = (CustomField) XmlUtils.xmlStringToJava(text, CustomField.class);
				apFieldMap.put("ap-field-" + apId, customField);
			}
		}
		return apFieldMap;

	}

}
