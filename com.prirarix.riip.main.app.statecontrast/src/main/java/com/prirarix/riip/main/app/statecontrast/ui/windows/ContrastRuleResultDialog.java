/*
 * Shows a sortable, color-coded table of rule check results read from a rule-result.xml file under
 * the "logUrl" directory held in the injected Eclipse context. createDialogArea builds the
 * three-column table viewer and then calls init, which parses the file, orders the items by result
 * type and hands the list to the viewer. The ruleResults field is shared with a timer started in
 * the constructor, which re-sets the viewer input about once a second on the UI thread; close
 * cancels that timer. A header click passes a column key to the shared comparator and refreshes
 * the viewer.
 */
package com.prirarix.riip.main.app.statecontrast.ui.windows;

import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.ui.viewercomponents.rule.RuleResultComparator;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.bind.JAXBException;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContrastRuleResultDialog extends Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContrastRuleResultDialog.class);

    /**
     * Supplies "logUrl", the directory init reads rule-result.xml from; field injection happens
     * after the constructor has run.
     */
    @Inject
    private IEclipseContext context;

    private Shell shell;

    /**
     * One comparator instance is shared by all three column header listeners, so a header click
     * switches the sort key the viewer uses on every later refresh.
     */
    private RuleResultComparator ruleResultComparator = new RuleResultComparator();

    private Table tblRuleResult;

    private TableViewer tblvRuleResult;
    /**
     * Package-private and replaced, not mutated, by init; the timer task reads whatever list this
     * field points to when it fires, so assigning a new list here is enough for the table to pick
     * it up within about a second.
     */
    List<RuleResult> ruleResults = new ArrayList<>();

    /**
     * Started in the constructor and cancelled only in close; java.util.Timer runs its tasks on
     * its own background thread.
     */
    private Timer timer = new Timer();

    @Inject
    public ContrastRuleResultDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
        // Close and resize trim only; with no button bar, the window is dismissed through its
        // close box, which goes through close.
        setShellStyle(SWT.CLOSE | SWT.RESIZE);
        this.shell = parentShell;
        // Starts the refresh timer before the dialog area exists; the first run is scheduled 200
        // ms later.
        refreshTaskTablePeriodically();
    }

    @PostConstruct
    public void postConstruct() {

    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // rule检查结果
        tblvRuleResult = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
        // Set before any input, so the initial list and every later refresh pass through the
        // comparator.
        tblvRuleResult.setComparator(ruleResultComparator);

        tblvRuleResult.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(DoubleClickEvent event) {
            }
        });

        // ArrayContentProvider takes the List given to setInput and shows one row per RuleResult.
        tblvRuleResult.setContentProvider(new ArrayContentProvider());
        tblRuleResult = tblvRuleResult.getTable();
        tblRuleResult.setToolTipText("Double click to see the risk details");
        tblRuleResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        tblRuleResult.setLinesVisible(true);
        tblRuleResult.setHeaderVisible(true);

        TableViewerColumn tblvclmnRuleResultType = new TableViewerColumn(tblvRuleResult, SWT.NONE);
        TableColumn tblclmnRuleResultType = tblvclmnRuleResultType.getColumn();
        tblclmnRuleResultType.setWidth(70);
        tblclmnRuleResultType.setText("结果");
        // Text and foreground both come from the item's result type: OK is green, RISK amber,
        // PROBLEM red and TO_BE_CONFIRMED blue, each taken from ResourceManager's cached colors.
        tblvclmnRuleResultType.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                RuleResult ruleResult = (RuleResult)element;
                return ruleResult.getRuleResultType().getText();
            }

            @Override
            public Color getForeground(Object element) {
                RuleResult ruleResult = (RuleResult)element;
                if (ruleResult.getRuleResultType() == RuleResultType.OK) {
                    return ResourceManager.getColor(0, 128, 0);
                }
                else if (ruleResult.getRuleResultType() == RuleResultType.RISK) {
                    return ResourceManager.getColor(237, 196, 34);
                }
                else if (ruleResult.getRuleResultType() == RuleResultType.PROBLEM) {
                    return ResourceManager.getColor(255, 0, 8);
                }
                else if (ruleResult.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
                    return ResourceManager.getColor(30, 135, 255);
                }
                return super.getBackground(element);
            }
        });
        // Each header listener follows the same order: set the comparator's column key, read the
        // direction it reports to draw the header arrow, mark this column as sorted, then refresh
        // so the rows are re-sorted.
        tblclmnRuleResultType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ruleResultComparator.setColumnName("ruleResultType");
                tblRuleResult.setSortDirection(ruleResultComparator.getDirection());
                tblRuleResult.setSortColumn(tblclmnRuleResultType);
                tblvRuleResult.refresh();
            }
        });

        TableViewerColumn tblvclmnRuleType = new TableViewerColumn(tblvRuleResult, SWT.NONE);
        TableColumn tblclmnRuleType = tblvclmnRuleType.getColumn();
        tblclmnRuleType.setWidth(150);
        tblclmnRuleType.setText("规则编号");
        tblvclmnRuleType.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                RuleResult ruleResult = (RuleResult)element;
                return ruleResult.getRuleId();
            }
        });
        tblclmnRuleType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ruleResultComparator.setColumnName("ruleId");
                tblRuleResult.setSortDirection(ruleResultComparator.getDirection());
                tblRuleResult.setSortColumn(tblclmnRuleType);
                tblvRuleResult.refresh();
            }
        });

        TableViewerColumn tblvclmnRuleName = new TableViewerColumn(tblvRuleResult, SWT.NONE);
        TableColumn tblclmnRuleName = tblvclmnRuleName.getColumn();
        tblclmnRuleName.setWidth(500);
        tblclmnRuleName.setText("输出内容");
        // RISK rows show the result's description in this column; every other type shows the rule
        // name.
        tblvclmnRuleName.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                RuleResult ruleResult = (RuleResult)element;
                if (ruleResult.getRuleResultType() == RuleResultType.RISK) {
                    return ruleResult.getDescription();
                }
                else {
                    return ruleResult.getRuleName();
                }
            }

            @Override
            public Color getForeground(Object element) {
                RuleResult ruleResult = (RuleResult)element;
                if (ruleResult.getRuleResultType() == RuleResultType.OK) {
                    return ResourceManager.getColor(0, 128, 0);
                }
                else if (ruleResult.getRuleResultType() == RuleResultType.RISK) {
                    return ResourceManager.getColor(237, 196, 34);
                }
                else if (ruleResult.getRuleResultType() == RuleResultType.PROBLEM) {
                    return ResourceManager.getColor(255, 0, 8);
                }
                else if (ruleResult.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
                    return ResourceManager.getColor(30, 135, 255);
                }
                return super.getBackground(element);
            }
        });
        tblclmnRuleName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ruleResultComparator.setColumnName("ruleName");
                tblRuleResult.setSortDirection(ruleResultComparator.getDirection());
                tblRuleResult.setSortColumn(tblclmnRuleName);
                tblvRuleResult.refresh();
            }
        });
        // Runs only after the viewer and its columns exist, since init sets input on
        // tblvRuleResult.
        init();
        // The table is placed straight on parent rather than in the composite
        // super.createDialogArea would build, and parent is returned as the dialog area.
        return parent;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // no buttons in the button bar
    }

    @Override
    protected Point getInitialSize() {
        return new Point(825, 678);
    }

    @Override
    public boolean close() {
        // Cancelling first stops further refresh tasks; the disposed check in the task covers one
        // already queued on the UI thread.
        timer.cancel();
        return super.close();
    }

    private void init() {
        // The timer re-sets input from ruleResults each second, so after a parse failure the table
        // shows whatever list that field held before, which starts out empty.
        tblvRuleResult.setInput(null);
        tblvRuleResult.refresh();
        // 显示RuleResult
        File ruleResultFile = new File(context.get("logUrl") + "/rule-result.xml");
        try {
            RuleResultSummary ruleResult = RuleResultSummary.fromXmlFile(ruleResultFile);
            // Orders items by getSortIndex ascending: PROBLEM (1), then RISK (2), then
            // TO_BE_CONFIRMED (3), then OK and any other type (4). For PROBLEM against RISK the
            // lambda returns 1 - 2 = -1. Stream sorting is stable, so items of one type keep their
            // file order.
            ruleResults = ruleResult.getResultItems().stream()
                    .sorted((r1, r2) -> getSortIndex(r1.getRuleResultType()) - getSortIndex(r2.getRuleResultType()))
                    .collect(Collectors.toList());
            tblvRuleResult.setInput(ruleResults);
            tblvRuleResult.refresh();
        }
        catch (JAXBException exp) {
            MessageDialog.openError(shell, CommonMessages.Info, "加载详情失败");
            LOGGER.error("从xml中加载ruleReslut失败", exp);
        }
    }

    /**
     * Rank used only by the initial ordering in init; smaller values come first, and the default
     * branch covers OK plus any type not listed.
     */
    private int getSortIndex(RuleResultType ruleResultType) {
        switch (ruleResultType) {
            case RISK:
                return 2;
            case PROBLEM:
                return 1;
            case TO_BE_CONFIRMED:
                return 3;
            default:
                return 4;
        }
    }

    void refreshTaskTablePeriodically() {
        // Fires first after 200 ms, then every 1000 ms; scheduleAtFixedRate runs back-to-back to
        // catch up if a run is delayed.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer thread, so the viewer update is posted to the
                // default Display's UI thread, where SWT widgets may be touched.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update once the table is disposed, which can still happen for
                        // a task posted just before close cancelled the timer.
                        if (!tblvRuleResult.getTable().isDisposed()) {
                            tblvRuleResult.setInput(ruleResults);
                            tblvRuleResult.refresh();
                        }
                    }
                });
            }
        }, 200, 1000);
    }
}
