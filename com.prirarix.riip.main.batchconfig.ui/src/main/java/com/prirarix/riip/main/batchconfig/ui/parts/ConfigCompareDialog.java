/*
 * Shows a side-by-side, line-aligned comparison of a task's configuration logs from before and
 * after. The task's directory is chosen by two keys in the injected context. After injection, init
 * reads both logs and runs a JavaScript diff library from the workspace. It then calls settle for
 * each returned opcode, which builds two padded mirror lists and sorts changed lines into replace,
 * insert and delete lists. createDialogArea then builds two SourceViewers whose
 * ConfigCompareConfiguration instances hold those lists, and loads the mirrors as text. A timer
 * keeps the viewers' vertical scroll in step.
 */
package com.prirarix.riip.main.batchconfig.ui.parts;

import com.prirarix.riip.main.batchconfig.ui.compareConfig.ConfigCompareConfiguration;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigCompareDialog extends Dialog {

	/**
	 * Picks which log file getConfigLog returns; init asks only for BEFORE and AFTER.
	 */
	enum CONFIG_LOG_TYPE {
		BEFORE, AFTER, RESULT
	};

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ConfigCompareDialog.class);
	/**
	 * This is field-injected, so it is still null inside the constructor and can only be read from
	 * postConstruct on.
	 */
	@Inject private IEclipseContext context;
	private Shell shell;
	private SourceViewer configPreSourceViewer;// 左边视图器
	private SourceViewer configNextSourceViewer;// 右边视图器
	private StyledText configPreTextWidget;// 左边文本
	private StyledText configNextTextWidget;// 右边文本
	/**
	 * The six change lists are passed by reference to the two ConfigCompareConfiguration instances
	 * in createDialogArea, so settle must fill them first; each entry is a whole line including
	 * its trailing CRLF.
	 */
	private List<String> replaceListPre = new ArrayList<>();// 替换数据集合（左边）
	private List<String> insertListPre = new ArrayList<>();// 插入数据集合（左边）
	private List<String> replaceListNext = new ArrayList<>();// 替换数据集合（右边）
	private List<String> insertListNext = new ArrayList<>();// 插入数据集合（右边）
	private List<String> deleteListPre = new ArrayList<>();// 删除数据集合（左边）
	private List<String> deleteListNext = new ArrayList<>();// 删除数据集合（右边）
	/**
	 * Each entry is one display line; settle adds "\r\n" padding entries so that line n on the
	 * left lines up with line n on the right.
	 */
	private List<String> configNextListMirror = new ArrayList<>();// show run后内容集合镜像
	private List<String> configPreListMirror = new ArrayList<>();// show run前内容集合镜像

	/**
	 * Create the dialog.
	 * 
	 * @wbp.eval.method.parameter parentShell
	 */
	@Inject
	public ConfigCompareDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		// With only close and resize in the style and no buttons in the button bar, the dialog is
		// closed through the shell's close control.
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		shell = parentShell;
	}

	@PostConstruct
	public void postConstruct() {
		// init runs here rather than in the constructor because getConfigLog reads the injected
		// context.
		init();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container1 = (Composite) super.createDialogArea(parent);
		container1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		container1.setLayout(new GridLayout(1, false));
		CLabel label = new CLabel(container1, SWT.NONE);
		label.setText("*左边为配置前show run命令内容，右边为配置后show run的内容\r\n" 
				+ "*红色为前后日志替换内容，蓝色为删除，绿色为插入");
		// A second call to the superclass method creates another composite under parent; it holds
		// the two-column viewer area below the legend label.
		Composite container2 = (Composite) super.createDialogArea(parent);
		container2.setLayout(new GridLayout(2, false));

		// 左边控件
		Composite composite_1 = new Composite(container2, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		composite_1.setLayout(new FillLayout(SWT.HORIZONTAL));
		CompositeRuler rulerPre = new CompositeRuler();
		LineNumberRulerColumn lineColPre = new LineNumberRulerColumn();
		lineColPre.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		rulerPre.addDecorator(0, lineColPre);
		configPreSourceViewer = new SourceViewer(composite_1, rulerPre,
				SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		configPreSourceViewer.configure(
				new ConfigCompareConfiguration(replaceListPre, insertListPre, deleteListPre));
		// The document starts empty; the real text is then put straight into the text widget.
		configPreSourceViewer.setDocument(new Document(""));
		configPreTextWidget = configPreSourceViewer.getTextWidget();
		configPreTextWidget.setFont(SWTResourceManager.getFont("Consolas", 10, SWT.NORMAL));
		configPreTextWidget.setBackground(SWTResourceManager.getColor(255, 255, 240));
		// The mirror was filled by init; if reading or diffing failed, it is empty and the viewer
		// shows nothing.
		configPreTextWidget.setText(ListToString(configPreListMirror));

		// 右边控件
		Composite composite_2 = new Composite(container2, SWT.NONE);
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		composite_2.setLayout(new FillLayout(SWT.HORIZONTAL));
		CompositeRuler rulerNext = new CompositeRuler();
		LineNumberRulerColumn lineColNext = new LineNumberRulerColumn();
		lineColNext.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		rulerNext.addDecorator(0, lineColNext);
		configNextSourceViewer = new SourceViewer(composite_2, rulerNext,
				SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		configNextSourceViewer
				.configure(new ConfigCompareConfiguration(replaceListNext, insertListNext, deleteListNext));
		configNextSourceViewer.setDocument(new Document(""));
		configNextTextWidget = configNextSourceViewer.getTextWidget();
		configNextTextWidget.setFont(SWTResourceManager.getFont("Consolas", 10, SWT.NORMAL));
		configNextTextWidget.setBackground(SWTResourceManager.getColor(255, 255, 240));
		configNextTextWidget.setText(ListToString(configNextListMirror));

		// Both viewer composites span two rows, so this composite and the label after it fall into
		// a third row.
		Composite composite1 = new Composite(container2, SWT.NONE);
		composite1.setLayout(new GridLayout(1, false));

		new Label(container2, SWT.NONE);
		GridData gd_composite1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_composite1.widthHint = 256;

		// 同步左右两边的滚动位置
		final Timer timer = new Timer();
		configNextTextWidget.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				timer.cancel();
			}
		});
		timer.scheduleAtFixedRate(new TimerTask() {
			// Holds the top line index from the previous tick, so the code can tell which side was
			// scrolled.
			int init = 0;

			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!configNextTextWidget.isDisposed()) {
							// If the right side's top line changed since the last tick, the right
							// side was scrolled and the left side follows; otherwise the right
							// side copies the left. Example: init is 0 and the user scrolls the
							// right side to 20, so the left side is set to 20. Later the left side
							// is scrolled to 35 while the right side is still at 20, which equals
							// init, so the right side moves to 35.
							if (configNextTextWidget.getTopIndex() != init) {
								configPreTextWidget.setTopIndex(configNextTextWidget.getTopIndex());
								init = configNextTextWidget.getTopIndex();
							} else {
								configNextTextWidget.setTopIndex(configPreTextWidget.getTopIndex());
								init = configPreTextWidget.getTopIndex();
							}
						}
					}
				});
			}
		}, 0, 100);

		return parent;
	}

	/**
	 * 读取文件中的内容
	 * 
	 * @param filePath
	 * @return
	 */
	@SuppressWarnings("resource")
	public String getTextString(String filePath) {
		// Reads the whole file as UTF-8 and ends every line with CRLF, whatever the original line
		// ending. On any failure it logs the error and returns whatever was read, which may be
		// empty.
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
			reader = new BufferedReader(isr);
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				sb.append(temp + "\r\n");
			}
			reader.close();
		} catch (Exception exp) {
			LOGGER.error("", exp);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					LOGGER.error("", exp);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 读取文件中的内容
	 * 
	 * @param filePath
	 * @return
	 */
	@SuppressWarnings("resource")
	public List<String> getTextListString(String filePath) {
		BufferedReader reader = null;
		List<String> stringList = new ArrayList<>();
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
			reader = new BufferedReader(isr);
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				// Empty lines are dropped, so the diff indices count only non-empty lines; init
				// builds every list it compares with this same method, so the indices agree.
				if(!temp.equals("")){
					stringList.add(temp + "\r\n");
				}
			}
			reader.close();
		} catch (Exception exp) {
			LOGGER.error("", exp);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					LOGGER.error("", exp);
				}
			}
		}
		return stringList;
	}

	/**
	 * 不创建按钮栏按钮
	 * 
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	/**
	 * 取消按钮点击事件
	 * 
	 *
	 */
	class CancelButtonSelectionAdapter extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Only sets the return code to OK; it does not close the dialog.
			setReturnCode(Dialog.OK);
		}
	}

	/**
	 * 初始化方法
	 */
	public void init() {

		List<String> configNextList = getTextListString(getConfigLog(CONFIG_LOG_TYPE.AFTER).getAbsolutePath());
		List<String> configPreList = getTextListString(getConfigLog(CONFIG_LOG_TYPE.BEFORE).getAbsolutePath());

		// 调用Javascript脚本引擎的函数返回值
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName("javascript");
		try {
			// The script is expected to define diffUsingJS; an evaluation error is logged and
			// leaves every list empty.
			String diiffJS = getTextString(PathUtil.getWorkspaceDir() + "/template/difflib.txt");
			engine.eval(diiffJS);
			Invocable invocable = (Invocable) engine;
			try {
				// Passes the before list first and the after list second, so each opcode's first
				// index pair refers to configPreList and the second pair to configNextList.
				Object resultObj = invocable.invokeFunction("diffUsingJS", getTextListString(getConfigLog(CONFIG_LOG_TYPE.BEFORE).getAbsolutePath()), getTextListString(getConfigLog(CONFIG_LOG_TYPE.AFTER).getAbsolutePath()));
				Map<String, Object> objectHashMap = (Map<String, Object>) resultObj;
				for (Entry<String, Object> entryObj : objectHashMap.entrySet()) {
					Map<String, Object> hashMap = (Map<String, Object>) entryObj.getValue();
					// Copies each opcode's values in the map's iteration order as tag, startPre,
					// endPre, startNext, endNext, so the result depends on the returned map
					// keeping that order. Numbers that arrive as doubles, such as "12.0", are cut
					// to "12"; values without a dot are passed through unchanged.
					String[] result = new String[5];
					int i = 0;
					for (Entry<String, Object> entry : hashMap.entrySet()) {						
						if (entry.getValue().toString().contains(".")) {// 防止数据类型为double
							double sd = Double.parseDouble(entry.getValue().toString());
							int si = (int) sd;
							result[i] = si + "";
						} else {
							result[i] = entry.getValue().toString();
						}
						i++;
					}
					if (result[0].equals("replace")) {// 替换
						settle(configPreList, configNextList, Integer.parseInt(result[1]),
								Integer.parseInt(result[2]), Integer.parseInt(result[3]), Integer.parseInt(result[4]),
								"replace");
					} else if (result[0].equals("insert")) {// 插入
						// Insert opcodes take the replace branch of settle, which treats an empty
						// before range (start equals end) as an insertion.
						settle(configPreList, configNextList, Integer.parseInt(result[1]),
								Integer.parseInt(result[2]), Integer.parseInt(result[3]), Integer.parseInt(result[4]),
								"replace");
					} else if (result[0].equals("delete")) {// 删除
						settle(configPreList, configNextList, Integer.parseInt(result[1]),
								Integer.parseInt(result[2]), Integer.parseInt(result[3]), Integer.parseInt(result[4]),
								"delete");
					} else {// 相同
						settle(configPreList, configNextList, Integer.parseInt(result[1]),
								Integer.parseInt(result[2]), Integer.parseInt(result[3]), Integer.parseInt(result[4]),
								"equal");
					}
				}
			} catch (NoSuchMethodException exp) {
				LOGGER.error("", exp);
			}
		} catch (ScriptException exp) {
			LOGGER.error("", exp);
		}
	}

	/**
	 * Looks in workspace/batchconfig/<task package id>/<code> and returns the first file whose
	 * name contains the marker for the type, or null if none does. The order of listFiles is not
	 * specified, so when several files match, which one is picked is not fixed.
	 */
	private File getConfigLog(CONFIG_LOG_TYPE type) {
		String configPath = PathUtil.getWorkspaceDir() + "/batchconfig/"
				+ context.get("compareConfigTaskpackageId").toString() + "/"
				+ context.get("compareConfigCode").toString();
		for (File file : new File(configPath).listFiles()) {
			if (CONFIG_LOG_TYPE.BEFORE == type && file.getName().contains("\u914d\u7f6e\u4e4b\u524d")) {
				return file;
			} else if (CONFIG_LOG_TYPE.AFTER == type && file.getName().contains("\u914d\u7f6e\u4e4b\u540e")) {
				return file;
			} else if (CONFIG_LOG_TYPE.RESULT == type && file.getName().contains("\u914d\u7f6e\u7ed3\u679c")) {
				return file;
			}
		}
		return null;
	}

	/**
	 * 结算分类好的数据
	 * 
	 * @param startPre
	 *            前startRow
	 * @param endPre
	 *            前endRow
	 * @param startNext
	 *            后startRow
	 * @param endNext
	 *            后endRow
	 * @param flag
	 *            类型
	 */
	public void settle(List<String> configPreList, List<String> configNextList, int startPre, int endPre,
			int startNext, int endNext, String flag) {

		// Ranges are half-open, [start, end). Example of a replace: pre 3..5 and next 5..8 give
		// the left side two lines plus one blank line and the right side three lines, so both
		// mirrors grow by three.
		if (flag.equals("replace")) {
			if (endPre == startPre) {// 插入
				// For a pure insertion, each new line on the right is paired with a blank line on
				// the left and marked as inserted.
				for (int i = startNext; i < endNext; i++) {
					configPreListMirror.add("\r\n");
					configNextListMirror.add(configNextList.get(i));
					insertListNext.add(configNextList.get(i));
				}
			} else if (endNext == startNext) {// 删除
				for (int i = startPre; i < endPre; i++) {
					configPreListMirror.add(configPreList.get(i));
					configNextListMirror.add("\r\n");
					deleteListPre.add(configPreList.get(i));
				}
			} else {// 替换
				for (int i = startPre; i < endPre; i++) {
					configPreListMirror.add(configPreList.get(i));
					replaceListPre.add(configPreList.get(i));
				}
				for (int i = startNext; i < endNext; i++) {
					configNextListMirror.add(configNextList.get(i));
					replaceListNext.add(configNextList.get(i));
				}
				// At most one of these two padding loops runs; it pads the shorter side until both
				// blocks are equally long.
				for (int i = endPre - startPre; i < endNext - startNext; i++) {
					configPreListMirror.add("\r\n");
				}
				for (int i = endNext - startNext; i < endPre - startPre; i++) {
					configNextListMirror.add("\r\n");
				}
			}
		} else if (flag.equals("delete")) {
			// With an empty before range, each after line adds only a blank line on the left and
			// is recorded in deleteListNext; the right mirror does not grow here.
			if (endPre == startPre) {// 插入
				for (int i = startNext; i < endNext; i++) {
					configPreListMirror.add("\r\n");
					deleteListNext.add(configNextList.get(i));
				}
			} else {// 删除
				for (int i = startPre; i < endPre; i++) {
					configPreListMirror.add(configPreList.get(i));
					configNextListMirror.add("\r\n");
					// Lines that are just "!" are still shown but are not added to the delete
					// highlight list.
					if (!configPreList.get(i).equals("!\r\n")) {
						deleteListPre.add(configPreList.get(i));
					}
				}
			}
		} else {// 相同
			// Both ranges are copied without highlighting, so row alignment holds only when the
			// two ranges are the same length, as they are for an equal run.
			for (int i = startPre; i < endPre; i++) {
				configPreListMirror.add(configPreList.get(i));
			}
			for (int i = startNext; i < endNext; i++) {
				configNextListMirror.add(configNextList.get(i));
			}
		}
	}

	/**
	 * ListToString 将List对象转成String对象
	 * 
	 * @param configList
	 *            输入的字符串List对象
	 * @return 返回String对象
	 */
	public String ListToString(List<String> configList) {
		// No separator is added, because every entry already ends with CRLF.
		StringBuffer sb = new StringBuffer();
		for (String str : configList) {
			sb.append(str);
		}
		return sb.toString();
	}
	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Width 900 and height 600 pixels, so the two viewers fit side by side when the dialog
		// opens.
		return new Point(900, 600);
	}
}
