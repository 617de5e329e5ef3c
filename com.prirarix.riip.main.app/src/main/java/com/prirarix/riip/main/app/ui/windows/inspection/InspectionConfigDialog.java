/*
 * Collects an inspection task name and a speed choice and writes them into the shared
 * IEclipseContext under "taskName" and "runThreads" for other code to read. The three radio
 * buttons map their labels to the strings "1", "0.5" and "0.2". After each click, the dialog asks
 * TaskDispatcher whether a task exists; if one does, all radios are disabled and rightLabel shows
 * a running notice. OK stores the task name and closes with CLIENT_ID. No radio is preselected, so
 * "runThreads" is written only if the user clicks one.
 */
package com.prirarix.riip.main.app.ui.windows.inspection;

import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectionConfigDialog extends Dialog {
	private final static Logger LOGGER = LoggerFactory.getLogger(InspectionConfigDialog.class);
	private Shell shell;
	private Button btnHighRadioButton;
	private Button btnMiddleRadioButton;
	private Button btnLowRadioButton;
	/**
	 * Shared context that both listeners write into; its values outlive this dialog.
	 */
	@Inject
	private IEclipseContext context;
	private Text txtTaskName;
	private Label leftLabel;
	private Label rightLabel;
	private Label lblNewLabel_2;

	@Inject
	public InspectionConfigDialog(@Named("activeShell") Shell parentShell) {
		super(parentShell);

		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		this.shell = parentShell;
	}

	@PostConstruct
	public void postConstruct() {
	}

	/**
	 * Create the dialog area.
	 *
	 * @param parent
	 *            工作区
	 * @return
	 *
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Six-column grid in which empty Labels act as fillers so real controls land in the
		// intended cells. Row one, for example, is leftLabel, four fillers and rightLabel.
		GridLayout gl_container = new GridLayout(6, false);
		gl_container.horizontalSpacing = 20;
		gl_container.marginWidth = 0;
		gl_container.verticalSpacing = 20;
		gl_container.marginHeight = 0;
		container.setLayout(gl_container);

		leftLabel = new Label(container, SWT.NONE);
		leftLabel.setText(Messages.InspectionConfigDialog_lblNewLabel_3_text);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		rightLabel = new Label(container, SWT.NONE);
		rightLabel.setText(Messages.InspectionConfigDialog_lblNewLabel_2_text_2);
		new Label(container, SWT.NONE);

		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		lblNewLabel_1.setText("巡检任务名称:");

		// The text box spans three columns, so the fillers after it spill the count into the next
		// row and line up the speed label with the radios.
		txtTaskName = new Text(container, SWT.BORDER);
		txtTaskName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		lblNewLabel.setText("选择巡检速度:");

		btnHighRadioButton = new Button(container, SWT.RADIO);
		btnHighRadioButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnHighRadioButton.setText("全速(100%)");
		btnHighRadioButton.addSelectionListener(new RadioButtonSelectionListener());

		btnMiddleRadioButton = new Button(container, SWT.RADIO);
		btnMiddleRadioButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnMiddleRadioButton.setText("中速(50%)");
		btnMiddleRadioButton.addSelectionListener(new RadioButtonSelectionListener());

		btnLowRadioButton = new Button(container, SWT.RADIO);
		btnLowRadioButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnLowRadioButton.setText("低速(20%)");
		btnLowRadioButton.addSelectionListener(new RadioButtonSelectionListener());

		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		lblNewLabel_2 = new Label(container, SWT.NONE);
		// Red, right-aligned note spanning four columns; the trailing fillers pad out the
		// remaining grid rows.
		lblNewLabel_2.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		lblNewLabel_2.setAlignment(SWT.RIGHT);
		lblNewLabel_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		lblNewLabel_2.setText(Messages.InspectionConfigDialog_lblNewLabel_2_text_3);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		return parent;
	}

	/**
	 * Each radio button gets its own instance, and every instance writes to the same context keys.
	 */
	private class RadioButtonSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// 通过按钮的文字得知选择的是哪一种速度
			String text = ((Button) e.getSource()).getText();

			if (text.equals("全速(100%)")) {
				// Stored as a string fraction, not a number; a label matching none of the three
				// leaves the previous value unchanged.
				context.set("runThreads", "1");
			} else {
				if (text.equals("中速(50%)")) {
					context.set("runThreads", "0.5");
				} else {
					if (text.equals("低速(20%)")) {
						context.set("runThreads", "0.2");
					}
				}
			}
			// Checked after the value is stored, so a click while a task exists still writes
			// "runThreads" before the radios are disabled. With no task, all three are re-enabled
			// and rightLabel is cleared.
			boolean isExist = TaskDispatcher.getInstance().isExistTask();

			if (isExist) {
				btnHighRadioButton.setEnabled(false);
				btnMiddleRadioButton.setEnabled(false);
				btnLowRadioButton.setEnabled(false);
				rightLabel.setText("程序正在巡检");
			} else {
				btnHighRadioButton.setEnabled(true);
				btnMiddleRadioButton.setEnabled(true);
				btnLowRadioButton.setEnabled(true);
				rightLabel.setText("");
			}
		}
	}

	/**
	 * Create contents of the button bar.
	 *
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK 按钮
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, Messages.FileInspectionDialog_29, true);
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stored even when empty; the dialog does not validate the name.
				context.set("taskName", txtTaskName.getText().toString());
				
				setReturnCode(IDialogConstants.CLIENT_ID);
				close();
				
			}

		});
	}

	/**
	 * Return the initial size of the dialog.
	 * 
	 * @return 对话框默认大小
	 *
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels for the grid above.
		return new Point(500, 259);
	}
}
