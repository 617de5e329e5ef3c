/*
 * Moves a set of device files into the region folder the user picks from three cascading
 * drop-downs that mirror the folder tree under BASE_PATH. The scheme list is read when the dialog
 * area is built. Choosing a scheme refills the role list, selects its first entry and refills the
 * regions from that role; choosing a role refills only the regions. The button listener reads the
 * files and their source folder from the injected Eclipse context and renames each one into
 * scheme/role/region, then closes with IDialogConstants.CLIENT_ID.
 */
package com.prirarix.riip.main.app.ui.parts.basic.DeviceManager;

import com.prirarix.riip.main.app.CommonMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将选中的设备文件移动到所选方案的角色、区域文件夹下
 */
public class DeviceProjectIndexDialog extends Dialog{
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceProjectIndexDialog.class);
	/**
	 * 定义设备配置文件夹的固定路径
	 */
	private String BASE_PATH = System.getProperty("user.dir")+"/workspace/deviceManager";
	
	@Inject
    private Shell shell;
	
	private Text txtProjectName;
	private Text txtRole;
	private Text txtRegion;
	private Combo cmbvRole;
	private Combo cmbvProject;
	private Combo cmbvRegion;
	
	 /**
	  * Supplies the "Files" and "parentPath" values the button listener reads, so it must be
	  * injected before the button is pressed.
	  */
	 @Inject
	 private IEclipseContext context;
	 
	@Inject
	public DeviceProjectIndexDialog(Shell parentShell) {
		super(parentShell);
	}
	
	 @Override
	protected Control createDialogArea(Composite parent) {
		 Composite container = (Composite) super.createDialogArea(parent);
	        GridLayout gridLayout = (GridLayout) container.getLayout();
	        gridLayout.numColumns = 2;
	        
	        Label lblNewLabel = new Label(container, SWT.NONE);
	        lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	        lblNewLabel.setText("方案名称");
	        // READ_ONLY limits the user to the listed folder names, so each choice is one of those
	        // names or empty.
	        cmbvProject = new Combo(container, SWT.READ_ONLY);
			// 加载方案文件夹名称
	        cmbvProject.setItems(getValues(BASE_PATH));
	        cmbvProject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			cmbvProject.addSelectionListener(new CmbvProjectSelectionAdapter());
			
	        Label lblNewLabe2 = new Label(container, SWT.NONE);
	        lblNewLabe2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	        lblNewLabe2.setText("角色");
	        cmbvRole = new Combo(container, SWT.READ_ONLY);
	        cmbvRole.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	        cmbvRole.addSelectionListener(new CmbvRoletSelectionAdapter());
	        
	        Label lblNewLabe3 = new Label(container, SWT.NONE);
	        lblNewLabe3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	        lblNewLabe3.setText("区域");
	        cmbvRegion = new Combo(container, SWT.READ_ONLY);
	        cmbvRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	        return container;
	}
	 
	 
	 
	 /**
     * 获取path目录下所有文件名
     */
    public static String[] getValues(String path) {
        File dirFile = new File(path);
        // listFiles returns null when the path is missing or is not a directory, and that case
        // yields an empty list instead of an exception. The names include plain files as well as
        // folders, in whatever order the file system returns them.
        File[] files = dirFile.listFiles();
        if (files == null) {
        	return new String[0];
        }
        // One bare name per entry, with no parent path, so the combo items can be appended back
        // onto a path.
        String[] selects = new String[files.length];
        for (int i = 0; i < files.length; i++) {
        	selects[i] = files[i].getName();
        }
         return selects;
    }
    
    ////////////////////////////////////////////////事件监听
    class CmbvProjectSelectionAdapter extends SelectionAdapter {
        /**
         * The role list is rebuilt from the chosen scheme folder before the region list is read
         * from the selected role.
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
        		/////设置角色列表
    	        cmbvRole.setItems(getValues(BASE_PATH+"/"+cmbvProject.getText()));
    	        cmbvRole.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    	        // A programmatic select fires no selection event, so the region list is refreshed
    	        // here directly instead of through the role listener.
    	        cmbvRole.select(0);
    	        
    	        ////设置区域列表
    	        cmbvRegion.setItems(getValues(BASE_PATH+"/"+cmbvProject.getText()+"/"+cmbvRole.getText()));
    	        cmbvRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    	        cmbvRegion.select(0);
        }
    }
    
    /**
     * Rebuilds only the region list for the current scheme and role, leaving those two choices
     * unchanged.
     */
    class CmbvRoletSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
        		cmbvRegion.setItems(getValues(BASE_PATH+"/"+cmbvProject.getText()+"/"+cmbvRole.getText()));
    	        cmbvRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    	        cmbvRegion.select(0);
        }
    }
	 
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// This is the only button; super is not called, so there is no Cancel button, and JFace
		// takes no action on CLIENT_ID itself.
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, IDialogConstants.OK_LABEL, true);
        button.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
            		// Blocks the move until all three lists have a choice. A list with no entries
            		// stays empty, so the dialog stays open.
            		if(isEmpty(cmbvProject.getText(),cmbvRole.getText(),cmbvRegion.getText())) {
            			MessageDialog.openInformation(shell, CommonMessages.Info, "请确认是否有参数为空!");
            			return;	
            		}
            		try {
            			List<File> fileList = new ArrayList<File>();
            			// The context value replaces the empty list created just before and is
            			// cast unchecked. A value that is absent or is not a List<File> surfaces
            			// as an exception caught below.
            			fileList = (List<File>) context.get("Files");
            			// Files are found by name under this folder, not through their own paths,
            			// so each file in the list must sit directly in it.
            			String initPath = (String) context.get("parentPath");
            			for (File file : fileList) {
            				// For initPath "/in" and a file named d1, /in/d1 is renamed to
            				// BASE_PATH/scheme/role/region/d1.
            				move(initPath,BASE_PATH+"/"+cmbvProject.getText()+"/"+cmbvRole.getText()+"/"+cmbvRegion.getText(),file.getName());
						}
            		} catch (Exception e2) {
            			LOGGER.error("创建新方案失败", e2);
            			MessageDialog.openInformation(shell, CommonMessages.Info, "移动设备失败!");
					}
                // Runs after success or a caught failure, so CLIENT_ID only reports that the
                // button was pressed.
                setReturnCode(IDialogConstants.CLIENT_ID);
                close();
            }
        });
	}
	
	/**
	 * True when any value is null or consists only of plain spaces; tabs count as content.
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
	
	/**
     * 文件移动
     * @param initPath 源目录
     * @param targetPath 目标目录
     * @param fileName 文件名
     */
	public static void move(String initPath, String targetPath, String fileName) {
		File oldPath = new File(initPath+"/"+fileName); //源文件
		// renameTo signals failure by returning false rather than throwing. move returns void, so
		// callers see no result for the move.
		oldPath.renameTo(new File(targetPath+"/"+fileName));
	}
	@Override
	protected Point getInitialSize() {
		// Fixed pixel size, the same as the scheme-creation dialog.
		return new Point(497, 277);
	}	
}
