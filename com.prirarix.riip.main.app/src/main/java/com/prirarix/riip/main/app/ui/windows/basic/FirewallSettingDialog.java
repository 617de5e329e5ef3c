/*
 * Shows a fixed instruction dialog for a firewall device. Its labels ask the user to enter two
 * commands on the device and retest connectivity, warn that without them no serial number can be
 * read and device logs cannot be uploaded, and give a command for checking the serial number. The
 * single button only confirms: it sets the OK return code and closes, and nothing is read or
 * saved.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import javax.annotation.PostConstruct;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class FirewallSettingDialog extends Dialog {
    
    
    /**
     * Create the dialog.
     */
    public FirewallSettingDialog(Shell parentShell) {
        super(parentShell);
    }
    
    @PostConstruct
    public void postConstruct() {
        
    }
    
    /**
     * Create contents of the dialog.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // The superclass returns a composite with a one-column grid layout, so each label below
        // takes its own row in creation order.
        Composite container = (Composite) super.createDialogArea(parent);
        
        Label lblNewLabel =
                new Label(container, SWT.NONE);
        GridData gd_lblNewLabel = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        // A 47-pixel height hint leaves room for the two lines that the CRLF in the text produces.
        gd_lblNewLabel.heightHint = 47;
        lblNewLabel.setLayoutData(gd_lblNewLabel);
        lblNewLabel.setBounds(50, 20, 1175, 31);
        lblNewLabel.setText("此设备是防火墙，请先用SecureCRT手动配置以下两条命令，并在配置后\r\n【重新测试连通性】保证序列号能正常获取！");
        
        Label lblNewLabe4 = new Label(container, SWT.NONE);
        // Fonts and colors come from SWTResourceManager, which caches them, so this dialog does
        // not dispose them.
        lblNewLabe4.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 12, SWT.NORMAL));
        lblNewLabe4.setForeground(SWTResourceManager.getColor(3));
        lblNewLabe4.setBounds(50, 180, 456, 31);
        lblNewLabe4.setText("print\u00a0cliovrd\u00a0enabl4e");
        
        Label lblNewLabe5 = new Label(container, SWT.NONE);
        lblNewLabe5.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 12, SWT.NORMAL));
        lblNewLabe5.setForeground(SWTResourceManager.getColor(3));
        lblNewLabe5.setBounds(50, 240, 456, 31);
        lblNewLabe5.setText("Exit");
        
        // This unlabelled label, like the one after the warning, adds a blank row that spaces out
        // the text.
        Label lblNewLabe1 = new Label(container, SWT.NONE);
        
        Label lblNewLabe6 = new Label(container, SWT.NONE);
        lblNewLabe6.setBounds(50, 300, 456, 31);
        lblNewLabe6.setText("如果您不进行配置，将无法获取到序列号，没有序列号的设备日志将无法上传！");
        
        Label lblNewLabe2 = new Label(container, SWT.NONE);
        
        Label lblcrtexeOeminfoRead_1 = new Label(container, SWT.NONE);
        // Spanning two rows with a 63-pixel height hint fits the three lines that the two CRLF
        // sequences create.
        GridData gd_lblcrtexeOeminfoRead_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2);
        gd_lblcrtexeOeminfoRead_1.heightHint = 63;
        lblcrtexeOeminfoRead_1.setLayoutData(gd_lblcrtexeOeminfoRead_1);
        lblcrtexeOeminfoRead_1.setText(
                "如果在输入以上命令后仍然无法获取到序列号，请先在CRT中输入\r\nexe oeminfo read\r\n进行确认回显中包含序列号");
        
        return container;
    }
    
    /**
     * Create contents of the button bar.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The label passed here is overwritten by the next call, so the button shows the shorter
        // confirm text.
        Button doneButton = createButton(parent, IDialogConstants.OK_ID, "已配置，继续巡检", true);
        doneButton.setText("确定");
        doneButton.setSelection(true);
        doneButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Setting OK before closing makes open() return OK once the user confirms.
                setReturnCode(OK);
                close();
            }
        });
    }
    
    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        // Fixed size in pixels; the labels are created without wrap, so a smaller size may clip
        // the long texts.
        return new Point(625, 428);
    }
}
