/*
 * Test panel that runs one detection function from the medical scripts against a chosen device and
 * shows the script's console output. On creation it lists, in a read-only combo, the devices whose
 * software version starts with AC, ignoring case. The run button checks that a device is selected,
 * then starts a worker thread. That thread builds a MedicalTestService for the device URI, opens a
 * debug output dialog, loads the header, login, detection and medical scripts in turn, evaluates
 * the entered function and parses its JSON result. The stop button interrupts the worker; output
 * and dialogs are routed to the UI thread through Display.
 */
package com.prirarix.riip.app.medical.part;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.prirarix.riip.app.medical.domain.DetectionResultItem;
import com.prirarix.riip.app.medical.service.MedicalTestService;
import com.prirarix.riip.app.medical.util.ErrorDialogWithStackTraceUtil;
import com.prirarix.riip.app.medical.util.MedicalPathUtils;
import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.core.scriptcontext.ConsoleLogOutputEvent;
import com.prirarix.riip.core.scriptcontext.ConsoleLogOutputListener;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.ui.windows.inspection.DebugOutputDialog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalTestPart {

	private Text textLogic;
	private Text textDetectionItem;
	private Text textOutput;
	/**
	 * Holds the worker thread of the latest run. Each run replaces it, and the stop button
	 * interrupts it.
	 */
	private Thread medicalThread = null;
	private Combo combo_1;
	private ComboViewer comboViewer;
	@Inject
	private DeviceService deviceService;

	static final Logger LOGGER = LoggerFactory.getLogger(MedicalTestPart.class);

	/**
	 * Filled once by getDeviceList before the combo is built, then used as the combo's input.
	 */
	List<DeviceVo> medicalDeviceList = new ArrayList<DeviceVo>();

	/**
	 * 构造函数
	 */
	@Inject
	public MedicalTestPart() {
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new GridLayout(2, false));

		Label lbluri = new Label(parent, SWT.NONE);
		lbluri.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lbluri.setText("选择设备：");

		// Must run before the combo viewer receives medicalDeviceList as its input.
		getDeviceList();

		comboViewer = new ComboViewer(parent, SWT.READ_ONLY);
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
		comboViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				DeviceVo deviceVo = (DeviceVo) element;
				return deviceVo.getName();
			}
		});

		comboViewer.setInput(medicalDeviceList);
		combo_1 = comboViewer.getCombo();
		combo_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Two empty labels fill one whole row of the two-column grid, leaving a blank line.
		new Label(parent, SWT.NONE);
		new Label(parent, SWT.NONE);

		Label label_1 = new Label(parent, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_1.setText("测试的检测项：");
		textDetectionItem = new Text(parent, SWT.BORDER);
		textDetectionItem.setText("intelligenceUnitDetection()");
		textDetectionItem.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// An empty label fills the left column, so the buttons sit under the input field.
		new Label(parent, SWT.NONE);
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		// The buttons use fixed bounds because the composite holding them has no layout.
		Button btnEvalDetection = new Button(composite, SWT.NONE);
		btnEvalDetection.setBounds(10, 0, 72, 30);
		btnEvalDetection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Old output is cleared before a new run. Any error thrown while starting, such as
				// no device being selected, is logged and shown with its stack trace.
				textOutput.setText("");
				try {
					medicalTest();
				} catch (Exception e1) {
					LOGGER.error(e1.getMessage(), e1);
					ErrorDialogWithStackTraceUtil.showErrorDialogWithStackTrace(e1.getMessage(), e1);
				}
			}
		});
		btnEvalDetection.setText("执行检测");

		Button button = new Button(composite, SWT.NONE);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// interrupt only sets the thread's flag. The run stops only where its code checks
				// that flag or blocks interruptibly.
				if (medicalThread != null) {
					medicalThread.interrupt();
				}
			}
		});
		button.setBounds(111, 0, 98, 30);
		button.setText("停止检测");

		Label label_2 = new Label(parent, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_2.setText("输出结果：");
		textOutput = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		textOutput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+A selects all the output. The stateMask must equal CTRL exactly, so
				// Ctrl+Shift+A does not match.
				if (e.stateMask == SWT.CTRL && e.keyCode == 'a') {
					textOutput.selectAll();
				}
			}
		});
		textOutput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	public void getDeviceList() {
		try {
			List<DeviceVo> deviceVoList = deviceService.selectAll();
			for (DeviceVo deviceVo : deviceVoList) {
				// String.valueOf turns a null version into the text "null", so such devices are
				// skipped instead of causing a failure.
				if (String.valueOf(deviceVo.getSoftwareVersion()).toUpperCase().startsWith("AC")) {
					medicalDeviceList.add(deviceVo);
				}
			}
		} catch (Exception e) {
			// On failure the error is only logged, and the list keeps whatever devices were added
			// before it.
			LOGGER.error("", e);
		}

	}

	private void medicalTest() throws Exception {
		IStructuredSelection selection = (IStructuredSelection) comboViewer.getSelection();
		DeviceVo deviceVo = (DeviceVo) selection.getFirstElement();
		// Thrown on the UI thread before any worker starts; the button listener reports it in an
		// error dialog.
		if (deviceVo == null) {
			throw new Exception("请选择设备！");
		}

		// Read here on the UI thread, because SWT rejects widget access from the worker thread.
		final String evalFunction = textDetectionItem.getText();

		medicalThread = new Thread(() -> {
			try {
				URI uri0 = new URI(deviceVo.getUri());
				MedicalTestService medicalTestService = new MedicalTestService(uri0);

				RiipDebugOutputStream debugOutput = new RiipDebugOutputStream();

				// Every string the service receives is written into the debug stream that is
				// handed to the dialog below.
				medicalTestService.addStringReceviedListener(new StringReceivedListener() {
					@Override
					public void handle(StringReceivedEvent event) {
						String result = event.getResult();
						try {
							debugOutput.write(result.getBytes());
						} catch (IOException exp) {
							LOGGER.error("", exp);
						}
					}
				});

				// Opened asynchronously, so the worker keeps loading scripts while the dialog
				// appears.
				Display.getDefault().asyncExec(() -> {
					DebugOutputDialog dialog = new DebugOutputDialog(null, debugOutput);
					dialog.open();
				});

				// 加载公共头
				String commonHeaderScript = MedicalPathUtils.loadFile("common-header.js");
				medicalTestService.loadHeaderScript(commonHeaderScript);

				// 加载登录脚本
				String driverScript = MedicalPathUtils.loadFile("driver.js");
				// Login runs driver.js after only the common header is loaded. A false result
				// aborts the run through the catch block below.
				boolean isLogined = medicalTestService.login(driverScript);
				if (!isLogined) {
					throw new Exception("登录失败");
				}

				// The detection header and medical.js are loaded only after a successful login, in
				// this order.
				String collectHeaderScript = MedicalPathUtils.loadFile("detection-header.js");
				medicalTestService.loadHeaderScript(collectHeaderScript);

				// 加载脚本
				String medicalScript = MedicalPathUtils.loadFile("medical.js");
				medicalTestService.loadHeaderScript(medicalScript);

				// Script console log lines are passed to appendOutput, which writes them into the
				// output text on the UI thread.
				medicalTestService.getConsole().addConsoleLogOutputListener(new ConsoleLogOutputListener() {
					@Override
					public void handle(ConsoleLogOutputEvent event) {
						String result = event.getLogText();
						appendOutput(result);
					}
				});

				// 执行采集脚本
				Type type = new TypeToken<DetectionResultItem>() {
				}.getType();
				Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
				// The evaluated function must return a String. Any other result type throws
				// ClassCastException, which lands in the catch below.
				String json = (String) medicalTestService.eval(evalFunction);

				// Gson throws on malformed JSON, so a result that cannot be read as
				// DetectionResultItem counts as a failed test.
				DetectionResultItem item = gson.fromJson(json, type);

				// Reaching this line means every step before it succeeded.
				Display.getDefault().asyncExec(() -> MessageDialog.openInformation(null, "提示", "脚本测试通过！"));
			} catch (Exception e) {
				// The full stack trace goes into the output text as well as the log, so it appears
				// next to the script output.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw, true));
				appendOutput("执行medical脚本异常\n" + sw.toString());
				LOGGER.error("执行medical脚本异常", e);
				Display.getDefault().asyncExec(() -> MessageDialog.openError(null, "错误", "脚本测试失败，详情见控制台！"));
			}
		});
		medicalThread.start();

	}

	final void appendOutput(final String result) {
		// syncExec blocks the calling thread until the text is appended, which keeps lines in
		// order. setTopIndex then scrolls to the last line.
		Display.getDefault().syncExec(() -> {
			textOutput.append(result + "\n");
			textOutput.setTopIndex(textOutput.getLineCount() - 1);
		});
	}

}
