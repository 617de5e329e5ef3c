/*
 * Lets the user pick log files for a left and a right side and queues one file comparison task
 * from them. Each side's add button opens a multi-select file dialog, keeps that dialog in a field
 * and lists its chosen names. The contrast button reads the first chosen file from each kept
 * dialog, builds a TaskFileContrast and a StateContrastVo, and registers a listener that fills the
 * VO and stores it through StateContrastService once file collection finishes. It then hands the
 * VO list to ContrastTaskDispatcher, brings up the history query part, sends the list on the event
 * broker and closes with CLIENT_ID.
 */
package com.prirarix.riip.main.app.statecontrast.ui.windows;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.statecontrast.domain.event.FileCollectFinishedEvent;
import com.prirarix.riip.main.app.statecontrast.domain.event.FileCollectFinishedEventListener;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskFileContrast;
import com.prirarix.riip.main.app.statecontrast.dto.StateContrastVo;
import com.prirarix.riip.main.app.statecontrast.service.ContrastTaskDispatcher;
import com.prirarix.riip.main.app.statecontrast.service.StateContrastService;
import com.prirarix.riip.main.app.ui.windows.inspection.Messages;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogContrastDialog extends Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogContrastDialog.class);
    /**
     * Finds or creates the history query part that is shown after a task is queued.
     */
    @Inject
    private EPartService partService;
    /**
     * Persists each VO from inside the file collection listener, which runs when the task reports
     * completion, not when the button is pressed.
     */
    @Inject
    private StateContrastService statusContrastService;
    @Inject
    private IEventBroker eventBroker;

    private Shell shell;
    /**
     * Hold the last dialog whose open returned a path; the contrast button reads the filter path
     * and first file name from these. Each is set together with its list's input, so a non-empty
     * list implies its dialog field is set.
     */
    private FileDialog fileDialogLeft;
    private FileDialog fileDialogRight;
    private List lstFileLeft;
    private ListViewer lstvFile;
    private List lstFileRight;
    private ListViewer lstvFileRight;

    @Inject
    public LogContrastDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.CLOSE | SWT.RESIZE);
        this.shell = parentShell;
    }

    @PostConstruct
    public void postConstruct() {}

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite container = (Composite) super.createDialogArea(parent);
        // Null layout: every child below is placed with absolute setBounds coordinates sized for
        // the 825 by 678 initial size.
        container.setLayout(null);

        Label lblNewLabel = new Label(container, SWT.NONE);
        // Zero width, so this label takes no visible space.
        lblNewLabel.setBounds(43, 308, 0, 20);

        lstvFile = new ListViewer(container, SWT.BORDER | SWT.V_SCROLL);
        lstvFile.setContentProvider(new ArrayContentProvider());
        lstFileLeft = lstvFile.getList();
        lstFileLeft.setBounds(64, 81, 320, 455);

        lstvFileRight = new ListViewer(container, SWT.BORDER | SWT.V_SCROLL);
        lstvFileRight.setContentProvider(new ArrayContentProvider());
        lstFileRight = lstvFileRight.getList();
        lstFileRight.setBounds(444, 81, 320, 455);

        Button button = new Button(container, SWT.NONE);
        button.setText("传入日志文件");
        button.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(shell, SWT.MULTI);
                dialog.setFilterNames(new String[] {Messages.FileInspectionDialog_TextFiles, Messages.FileInspectionDialog_AllFiles});
                dialog.setFilterExtensions(new String[] {"*.log;*.txt", "*.*"});
                // FileDialog.open returns null on cancel; only a confirmed selection replaces the
                // kept dialog and the listed names, so cancelling keeps the earlier choice.
                if (dialog.open() != null) {
                    fileDialogRight = dialog;
                    lstvFileRight.setInput(fileDialogRight.getFileNames());
                }
            }
        });
        button.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
        button.setBounds(506, 26, 158, 30);

        Button btnNewButton_1 = new Button(container, SWT.NONE);
        btnNewButton_1.setText("日志对比");
        btnNewButton_1.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                ArrayList<StateContrastVo> voList = new ArrayList<>();
                voList.clear();
                // Both lists must have items; this also guarantees both dialog fields are non-null
                // before they are dereferenced below.
                if (lstFileLeft.getItemCount() == 0 || lstFileRight.getItemCount() == 0) {
                    MessageDialog.openInformation(shell, CommonMessages.Info, "请输入两份日志进行对比！");
                    return;
                }

                // The loop body ends with break, so at most one pair is built: the first selected
                // file of each side, even when several were chosen.
                while (fileDialogLeft.getFileName() != null && fileDialogRight.getFileName() != null) {

                    // FileDialog.getFileName returns the first selected name relative to
                    // getFilterPath, so joining the two gives the full path.
                    File logFileLeft = new File(fileDialogLeft.getFilterPath() + "/" + fileDialogLeft.getFileName());
                    File logFileRight = new File(fileDialogRight.getFilterPath() + "/" + fileDialogRight.getFileName());
                    try {
                        URI uri = new URI("");
                        // The plugin id is derived from the left file only and is used for both
                        // the task and the VO.
                        String pluginId = CRTLogUtil.getPluginId(logFileLeft);
                        TaskOptions options = new TaskOptions();
                        TaskFileContrast task = new TaskFileContrast(pluginId, options, logFileLeft, logFileRight);
                        final StateContrastVo statusContrastVo = new StateContrastVo();
                        statusContrastVo.setTaskFileContrast(task);
                        statusContrastVo.setPluginId(pluginId);
                        statusContrastVo.setTaskFrom("日志对比");
                        statusContrastVo.setUri(uri);
                        voList.add(statusContrastVo);
                        // The listener captures the final VO. When collection finishes, it copies
                        // the event's device name, begin time, progress, state text, elapsed time,
                        // log names, log URL, exception and risk count into it, then inserts it.
                        // An insert failure is logged and goes no further.
                        task.addFileCollectFinishedEventListener(new FileCollectFinishedEventListener() {
                            public void handle(FileCollectFinishedEvent event) {
                                statusContrastVo.setName(event.getDeviceName());
                                statusContrastVo.setGatherTimeSecond(event.getBeginTime());
                                statusContrastVo.setProgressSecond(event.getProgress());
                                statusContrastVo.setStatusSecond(event.getState().getText());
                                statusContrastVo.setElapsedTimeSecond(event.getElapsedTimeSecond());
                                statusContrastVo.setLogNameFirst(event.getLogNameFirst());
                                statusContrastVo.setLogNameSecond(event.getLogNameSecond());
                                statusContrastVo.setLogUrl(event.getLogUrl());
                                statusContrastVo.setException(event.getException());
                                statusContrastVo.setRuleResultRiskCount(event.getRuleResultRiskCount());
                                try {
                                    statusContrastService.insert(statusContrastVo);
                                }
                                catch (Exception exp) {
                                    LOGGER.error("", exp);
                                }
                            };
                        });
                    }
                    catch (Exception exp) {
                        LOGGER.error("", exp);
                    }
                    break;
                }
                // With an empty list the dispatcher and part steps are skipped, but the event
                // below is still sent.
                if (voList.size() > 0) {
                    ContrastTaskDispatcher.getInstance().addTaskFileContrast(voList);

                    MPart part = partService.findPart("crrma.statecontrast.partdescriptor.QueryHistoryContrastPart");
                    MPart part1 = part;
                    // findPart returns null when the part is not yet in the model, so it is
                    // created from its descriptor id before showPart activates it.
                    if (part == null) {
                        part1 = partService.createPart("crrma.statecontrast.partdescriptor.QueryHistoryContrastPart");
                    }
                    partService.showPart(part1, PartState.ACTIVATE);
                }
                // IEventBroker.send delivers synchronously, so subscribers receive voList before
                // the dialog closes.
                eventBroker.send("com/prirarix/riip/main/app/newContrastTaskFinished", voList);
                // CLIENT_ID lets the caller tell a started comparison apart from a window closed
                // through its close box, which leaves the CANCEL code.
                setReturnCode(IDialogConstants.CLIENT_ID);
                close();
            }
        });
        btnNewButton_1.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/compare6.png"));
        btnNewButton_1.setBounds(666, 555, 98, 30);

        Button button_1 = new Button(container, SWT.NONE);
        button_1.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(shell, SWT.MULTI);
                dialog.setFilterNames(new String[] {Messages.FileInspectionDialog_TextFiles, Messages.FileInspectionDialog_AllFiles});
                dialog.setFilterExtensions(new String[] {"*.log;*.txt", "*.*"});
                if (dialog.open() != null) {
                    fileDialogLeft = dialog;
                    lstvFile.setInput(fileDialogLeft.getFileNames());
                }
            }
        });
        button_1.setText("传入日志文件");
        button_1.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
        button_1.setBounds(116, 26, 158, 30);
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // no buttons in the button bar
    }

    @Override
    protected Point getInitialSize() {
        return new Point(825, 678);
    }
}
