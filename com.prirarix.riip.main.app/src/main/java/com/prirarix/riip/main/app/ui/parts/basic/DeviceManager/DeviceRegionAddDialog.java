/*
 * Creates one or more region folders inside a folder whose path relative to BASE_PATH is read from
 * the injected Eclipse context under the key "project_role". The dialog area offers a single text
 * field of colon-separated names. The button listener checks it with isEmpty, makes one folder per
 * name and closes the dialog with IDialogConstants.CLIENT_ID.
 */
package com.prirarix.riip.main.app.ui.parts.basic.DeviceManager;

import com.prirarix.riip.main.app.CommonMessages;

import java.io.File;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建新的区域
 */
public class DeviceRegionAddDialog extends Dialog{
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceRegionAddDialog.class);
	/**
	 * 定义设备配置文件夹的固定路径
	 */
	private String BASE_PATH = System.getProperty("user.dir")+"/workspace/deviceManager";
	
	@Inject
    private Shell shell;
	/**
	 * Must hold "project_role" before the button is pressed; if it is absent, toString throws and
	 * the catch shows the failure message.
	 */
	@Inject
	private IEclipseContext context;
	
	
	private Text txtRegion;
	
	@Inject
	public DeviceRegionAddDialog(Shell parentShell) {
		super(parentShell);
	}
	
	 @Override
	protected Control createDialogArea(Composite parent) {
		 Composite container = (Composite) super.createDialogArea(parent);
	        GridLayout gridLayout = (GridLayout) container.getLayout();
	        gridLayout.numColumns = 2;
	        
	        Label lblNewLabe3 = new Label(container, SWT.NONE);
	        lblNewLabe3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	        lblNewLabe3.setText("区域");
	        txtRegion = new Text(container, SWT.BORDER);
	        txtRegion.setMessage("区域1:区域2:区域3(:分割子区域)");
	        txtRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	        return container;
	}
	 
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// This is the only button; with no call to super there is no Cancel button, and JFace
		// leaves CLIENT_ID to this listener.
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, IDialogConstants.OK_LABEL, true);
        button.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
            		// Blank or all-space input keeps the dialog open.
            		if(isEmpty(txtRegion.getText())) {
            			MessageDialog.openInformation(shell, CommonMessages.Info, "请确认是否有参数为空!");
            			return;	
            		}
            		
            		try {
            			// "a:b" creates folders a and b. split drops trailing empty parts, and a
            			// name that already exists leaves that folder unchanged.
            			for (String region : txtRegion.getText().split(":")) {
            				/**
            				 * 创建区域文件夹
            				 */
            				new File(BASE_PATH+"/"+context.get("project_role").toString()+"/"+"/"+region).mkdir();
						}
            		} catch (Exception e2) {
            			LOGGER.error("创建角色失败", e2);
            			MessageDialog.openInformation(shell, CommonMessages.Info, "创建角色失败，请检查格式是否正确!");
					}
                // Also reached after a caught failure, so the return code does not mean the
                // folders exist.
                setReturnCode(IDialogConstants.CLIENT_ID);
                close();
            }
        });
	}
	
	/**
	 * True when any value is null or holds only plain spaces; tabs count as content.
	 */
	public static boolean isEmpty(String... strings) {
        for (String string : strings) {
            if (string == null) {
                return true;
            }
            string = string.replaceAll(" ", "");
            if (string.equals("")) {
                return true;
            }
        }
        return false;
    }
	
	
	@Override
	protected Point getInitialSize() {
		// Shorter than the scheme dialogs because there is only one input row.
		return new Point(497, 177);
	}	
}
