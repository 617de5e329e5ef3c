/*
 * Lets the user clear old inspection history. It shows the size of the task packages directory. On
 * a button press it deletes history records and task package folders older than a cutoff set by a
 * spinner. The size is computed on a background thread and posted back to the UI thread, both when
 * the dialog area is built and after each cleanup. The injected history service must be set before
 * the button is pressed.
 */
package com.prirarix.riip.main.app.ui.windows.inspection;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.service.TaskPackageHistoryService;
import com.prirarix.riip.plugin.tool.utils.FileUtil;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskPackageHistoryDialog extends Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskPackageHistoryDialog.class);

    @Inject
    private TaskPackageHistoryService historyService;
    /**
     * Shows the directory size; it reads "..." until the background calculation posts its result.
     */
    private Label lblSize;
    /**
     * Holds the age for the cutoff, counted in days by the button handler.
     */
    private Spinner spinner;
    private Shell shell;

    @Inject
    public TaskPackageHistoryDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
    }

    @PostConstruct
    public void postConstruct() {

    }

    /**
     * Create contents of the dialog.
     * 
     * @param parent the parent composite
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(null);

        Label lblNewLabel_1 = new Label(container, SWT.NONE);
        lblNewLabel_1.setBounds(27, 51, 149, 20);
        lblNewLabel_1.setText(Messages.TaskPackageHistoryDialog_0);

        Label lblNewLabel = new Label(container, SWT.NONE);
        lblNewLabel.setBounds(27, 110, 30, 20);
        lblNewLabel.setText(Messages.TaskPackageHistoryDialog_1);

        spinner = new Spinner(container, SWT.BORDER);
        spinner.setBounds(63, 107, 57, 26);
        // With the default of 30, a press removes everything older than 30 days before now.
        spinner.setSelection(30);

        Label label = new Label(container, SWT.NONE);
        label.setBounds(126, 110, 96, 20);
        label.setText(Messages.TaskPackageHistoryDialog_2);

        Button button = new Button(container, SWT.NONE);
        button.setBounds(254, 105, 96, 30);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The spinner value is subtracted from the current time as days of the year. For
                // example, 30 gives a cutoff exactly 30 days earlier at the current time of day.
                int months = spinner.getSelection();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.DAY_OF_YEAR, -months);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = dateFormat.format(calendar.getTime());
                // The same calendar time is used below for the folders, so records and package
                // folders share one cutoff.
                historyService.deleteRecordBefore(dateStr);

                // delete task package directories older than the cutoff
                dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
                // Folder names are parsed with the pattern yyyyMMdd-HHmmssSSS. A name that does
                // not parse throws ParseException, which is logged and the entry is left in place.
                File[] files = PathUtil.getTaskPackagesDir().listFiles();
                for (File file : files) {
                    try {
                        Date d = dateFormat.parse(file.getName());
                        System.out.println(d);
                        // Only folders strictly before the cutoff are removed; one stamped at the
                        // cutoff instant stays.
                        if (d.before(calendar.getTime())) {
                            FileUtil.deleteDir(file);
                        }
                    } catch (ParseException exp) {
                        LOGGER.error(Messages.TaskPackageHistoryDialog_5 + exp);
                    }


                }
                MessageDialog.openInformation(shell, CommonMessages.Info, Messages.TaskPackageHistoryDialog_7);
            
                // Recomputes the displayed size in the background, so the label can briefly keep
                // the old value.
                refreshDirSizeData();
            }
        });
        button.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/trash.png"));
        button.setText(Messages.TaskPackageHistoryDialog_10);

        lblSize = new Label(container, SWT.NONE);
        lblSize.setBounds(182, 51, 76, 20);
        lblSize.setText("...");
        refreshDirSizeData();

        return container;
    }

    /**
     * Create contents of the button bar.
     * 
     * @param parent the button bar composite
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        return new Point(514, 371);
    }

    /**
     * Runs getDirSize off the UI thread so a large directory does not freeze the dialog. It then
     * uses asyncExec because SWT widgets may only be changed on the UI thread. Each call starts a
     * new thread, so two quick calls can finish in either order, and the last to post wins.
     */
    void refreshDirSizeData() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final double size = FileUtil.getDirSize(PathUtil.getTaskPackagesDir());

                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                    	// Math.round gives a whole number, so a size of 12.6 is shown as "13 MB".
                    	lblSize.setText(String.valueOf(Math.round(size))+ " MB");
                    }
                });
            }
        }).start();

    }
}
