/*
 * Shows a small fixed-layout dialog whose buttons produce Word .doc reports from the results
 * stored for one task package, and opens the folder the reports are written to. After injection,
 * postConstruct derives the package, reports and tasks directories from the injected package id.
 * createDialogArea then wires its buttons to the three report methods and to opening reportsDir.
 * Each report method first makes sure reportsDir exists, then runs its work in a
 * ProgressMonitorDialog on a forked thread and passes task-result.xml and rule-result.xml data to
 * ReportService.
 */
package com.prirarix.riip.main.app.ui.windows.inspection;

import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.utils.RuntimeUtils;
import com.prirarix.riip.report.ReportService;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ReportDialog extends Dialog {
	private static final Logger LOGGER = LoggerFactory.getLogger(ReportDialog.class);

	@Inject
	private UserService userService;
	/**
	 * Names the package folder under the task-packages directory; it must be injected before
	 * postConstruct runs.
	 */
	@Inject
	private String taskPackageId;
	/**
	 * The pattern uses only dots and a hyphen, so formatted timestamps pass through the file-name
	 * character filter unchanged.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");
	/**
	 * The parent shell, not this dialog's own shell; warnings and progress dialogs are opened on
	 * it.
	 */
	private Shell shell;
	private Button btnGenerate;
	private Button btnGather;
	private Button btnRuleButton;
	private File packageDir;
	private File reportsDir;
	private File tasksDir;
	private Button btnOpenDir;

	@Inject
	public ReportDialog(@Named("activeShell") Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		this.shell = parentShell;
	}

	@PostConstruct
	public void postConstruct() {
		// Runs after field injection, so taskPackageId is set here. Every later method relies on
		// these three paths: <packagesDir>/<id>, then its reports and tasks subfolders.
		packageDir = new File(PathUtil.getTaskPackagesDir() + "/" + taskPackageId);
		reportsDir = new File(packageDir + "/reports");
		tasksDir = new File(packageDir + "/tasks");
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// With a null layout, the setBounds calls below place each widget at absolute pixels,
		// sized to fit the 450x300 initial size.
		container.setLayout(null);

		btnOpenDir = new Button(container, SWT.NONE);
		btnOpenDir.setBounds(59, 121, 141, 30);
		btnOpenDir.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/folder.png"));
		btnOpenDir.setText(Messages.ReportDialog_8);

		btnGenerate = new Button(container, SWT.NONE);
		btnGenerate.setBounds(59, 57, 141, 30);
		btnGenerate.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/report_word.png"));
		btnGenerate.setText(Messages.ReportDialog_11);
		btnGenerate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createGenerateRepotr();
			}
		});
		btnGather = new Button(container, SWT.NONE);
		btnGather.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createGatherReport();
			}
		});
		btnGather.setToolTipText("");
		btnGather.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/report.png"));
		btnGather.setBounds(250, 57, 126, 30);
		btnGather.setText(Messages.ReportDialog_30);

		btnOpenDir.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					RuntimeUtils.openDir(reportsDir);
				} catch (Exception ex) {
					LOGGER.error("打开报告文件夹错误！", ex);
					MessageDialog.openWarning(shell, CommonMessages.Info, "打开报告文件夹错误！");
				}
			}
		});

		btnRuleButton = new Button(container, SWT.NONE);
		btnRuleButton.setBounds(250, 121, 126, 27);
		btnRuleButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createRuleReport();
			}
		});
		btnRuleButton.setToolTipText("");
		btnRuleButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/report.png"));
		btnRuleButton.setText("规则汇总报告");

		// The folder button stays disabled until one of the report methods creates reportsDir.
		if (!reportsDir.exists()) {
			btnOpenDir.setEnabled(false);
		}

		return container;
	}

	/**
	 * Runs the three generators in sequence. Each one opens its own progress dialog and returns
	 * only after its runnable finishes.
	 */
	public void createAllReport() {
		createGenerateRepotr();
		createRuleReport();
		createGatherReport();
	}

	public void createRuleReport() {
		// mkdir creates only the last level, so packageDir must already exist. This branch also
		// needs createDialogArea to have run first, because it enables btnOpenDir.
		if (!reportsDir.exists()) {
			reportsDir.mkdir();
			btnOpenDir.setEnabled(true);
		}
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				// tasksDir must exist. Otherwise listFiles returns null, and the resulting
				// exception reaches the catch around dialog.run, where it is only logged.
				// Cancellation is checked once, here, before any work starts.
				monitor.beginTask(Messages.ReportDialog_19, tasksDir.listFiles().length);
				if (monitor.isCanceled()) {
					return;
				}

				String fileName = "";
				try {
					// A fixed name, so every run of this report targets the same file in
					// reportsDir.
					fileName = "规则汇总报告.doc";
				} catch (Exception exp) {
					LOGGER.error(Messages.ReportDialog_22, exp);
				}

				try {
					ReportService reportService = new ReportService();
					File docFile = new File(reportsDir + "/" + fileName);

					// If a deviceInfo file is present, one summary call is made per device group
					// listed in it. Otherwise a single summary is built over the whole tasks
					// directory.
					if (new File(tasksDir.getPath() + "/deviceInfo").exists()) {
						File deviceInfoFile = new File(tasksDir.getPath() + "/deviceInfo");
						InputStreamReader reader1 = new InputStreamReader(new FileInputStream(deviceInfoFile));
						BufferedReader br1 = new BufferedReader(reader1);
						String line = "";
						// the first line is skipped
						line = br1.readLine();

						while (line != null) {
							line = br1.readLine();
							if (line == null) {
								break;
							}
							List<String> deviceList = new ArrayList<>();
							String[] list = line.split("\\*")[1].split(",");
							for (String device : list) {
								if (!device.equals("")) {
									deviceList.add(device.split(":")[1]);
								}
							}
							// Every device line passes the same docFile.
							reportService.gernerateRoleSummaryReportByH3C(deviceList, "/task-result.xml",
									"/rule-result.xml", docFile);
						}
					} else {
						reportService.gernerateSummaryReportByH3C(tasksDir, "/task-result.xml", "/rule-result.xml",
								docFile);
					}
					System.out.println(docFile);

				} catch (Exception exp) {
					LOGGER.error(Messages.ReportDialog_26, exp);
				}
				monitor.worked(1);
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// fork=true runs the runnable off the UI thread and cancelable=true shows a Cancel
			// button. Exceptions thrown inside the runnable arrive here wrapped and are only
			// logged.
			dialog.run(true, true, runnable);
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	}

	public void createGatherReport() {
		if (!reportsDir.exists()) {
			reportsDir.mkdir();
			btnOpenDir.setEnabled(true);
		}
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				monitor.beginTask(Messages.ReportDialog_19, tasksDir.listFiles().length);
				if (monitor.isCanceled()) {
					return;
				}

				String fileName = "";
				try {
					// This report's file name comes from the message bundle rather than from task
					// data.
					fileName = Messages.ReportDialog_21;
				} catch (Exception exp) {
					LOGGER.error(Messages.ReportDialog_22, exp);
				}

				try {
					ReportService reportService = new ReportService();
					File docFile = new File(reportsDir + "/" + fileName);
					reportService.gernerateSummaryReport(tasksDir, "/task-result.xml", "/rule-result.xml", docFile);
					System.out.println(docFile);

				} catch (Exception exp) {
					LOGGER.error(Messages.ReportDialog_26, exp);
				}
				monitor.worked(1);
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			dialog.run(true, true, runnable);
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	}

	public void createGenerateRepotr() {
		if (!reportsDir.exists()) {
			reportsDir.mkdir();
			btnOpenDir.setEnabled(true);
		}
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InterruptedException {
				monitor.beginTask(Messages.ReportDialog_12, tasksDir.listFiles().length);

				// Each entry of tasksDir is treated as one task folder. Entries missing either XML
				// file are skipped without advancing the progress bar.
				for (File taskDir : tasksDir.listFiles()) {
					if (monitor.isCanceled()) {
						break;
					}
					File taskResultFile = new File(taskDir + "/task-result.xml");
					File ruleResultFile = new File(taskDir + "/rule-result.xml");
					if (!taskResultFile.exists() || !ruleResultFile.exists()) {
						continue;
					}
					String fileName = "";
					try {
						// If the name cannot be built from the task's XML, that task is logged and
						// skipped, and no report is written for it.
						fileName = generateFileName(taskResultFile);
					} catch (Exception exp) {
						LOGGER.error(Messages.ReportDialog_16, exp);
						continue;
					}

					try {
						ReportService reportService = new ReportService();
						File docFile = new File(reportsDir + "/" + fileName);
						reportService.gernerateReport(taskResultFile, ruleResultFile, docFile);
						System.out.println(docFile);

					} catch (Exception exp) {
						LOGGER.error(Messages.ReportDialog_18, exp);
					}
					// Progress advances even when report generation failed, so the bar reflects
					// tasks attempted.
					monitor.worked(1);
				}

				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			dialog.run(true, true, runnable);
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	}

	/**
	 * Builds the .doc name from the task's customer, device name and IP, the default user's email
	 * and the task's creation time, each wrapped in parentheses.
	 */
	private String generateFileName(File taskResultXml) throws Exception {
		TaskResult taskResult = TaskResult.fromXmlFile(taskResultXml);
		String email = userService.getDefaultUser().getEmail();
		String customerName = taskResult.getCustomerName();
		String fileName = "客户(" + customerName + ")" + Messages.ReportDialog_105 + taskResult.getDeviceName() + ")"
				+ "IP(" + taskResult.getDeviceIp() + ")" + Messages.ReportDialog_109 + email + ")"
				+ Messages.ReportDialog_111 + dateFormat.format(taskResult.getTaskCreatedDate()) + ").doc";
		fileName = fileName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");
		return fileName;
	}

	/**
	 * The button bar has no buttons.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Sized to hold the absolutely placed buttons, the rightmost of which ends at x=376.
		return new Point(450, 300);
	}
}
