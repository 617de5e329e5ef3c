/*
 * Shows detection results for one task package in a sortable table. On PostConstruct it resolves
 * the task package, first from the part's transient data and otherwise from an id in the Eclipse
 * context. It then builds the table, adds one column per field listed in ac-field.xml, and loads
 * results on a background thread. Each task folder's detection-result.xml is parsed and merged
 * into one list, which is handed to the viewer on the UI thread. Column widths follow the shell
 * width as percentages, header clicks re-sort through one shared comparator, and a double click
 * opens a detail dialog.
 */
package com.prirarix.riip.app.medical.part;

import com.prirarix.riip.app.medical.dialog.ApDetailDialog;
import com.prirarix.riip.app.medical.domain.CustomField;
import com.prirarix.riip.app.medical.domain.CustomFieldItem;
import com.prirarix.riip.app.medical.domain.DetectionResultItem;
import com.prirarix.riip.app.medical.domain.DetectionResultTemplate;
import com.prirarix.riip.app.medical.util.MedicalComparator;
import com.prirarix.riip.app.medical.util.MedicalPathUtils;
import com.prirarix.riip.app.medical.util.XmlUtils;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalResultPart {
	@Inject
	protected Shell shell;
	TableViewer tableViewer;
	private Table table;
	/**
	 * Refers only to the most recently created column. The references to all columns are kept in
	 * tableColumnList.
	 */
	private TableColumn typeTblClmn;
	private static final Logger LOGGER = LoggerFactory.getLogger(MedicalResultPart.class);
	private TaskPackageHistory taskPackageHistory; // 当前详情查看的任务包

	@Inject
	private IEclipseContext context;
	@Inject
	private MPart part;

	/**
	 * One comparator is shared by every column header; each header click tells it which field to
	 * sort by.
	 */
	private MedicalComparator comparator = new MedicalComparator();

	/**
	 * Columns are kept in the same order as the ac-field.xml items, so refreshColumnWidth can pair
	 * them by index.
	 */
	private List<TableColumn> tableColumnList = new ArrayList<TableColumn>();

	@Inject
	public MedicalResultPart() {
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		// A caller that opens this part for a specific package puts it here under
		// 'taskPackageHistory'. Later code reads only its id.
		taskPackageHistory = (TaskPackageHistory) part.getTransientData().get("taskPackageHistory");
		if (taskPackageHistory == null) {
			//从菜单打开时，查看handler放入的任务包
			taskPackageHistory = new TaskPackageHistory();
			// Only the id is filled, because the id is the only field reloadTableData reads.
			taskPackageHistory.setId((String) context.get("taskPackagesId"));
		}
		// Order matters: the table must exist before columns are added, and the columns must exist
		// before data arrives.
		createTable(parent);
		createTableColum();
		reloadTableData();
	}

	private void createTable(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));

		tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setComparator(comparator);
		table = tableViewer.getTable();

		// Column widths are recomputed on every resize so the percentage widths stay in step.
		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				refreshColumnWidth();
			}
		});

		// Every row is given a height of 50 pixels.
		table.addListener(SWT.MeasureItem, event -> {
			event.height = 50;
		});
		// The first selected result is stored in the context under 'detectionResultItem' before
		// ApDetailDialog is made from that context, so the dialog can read it.
		table.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				DetectionResultItem detectionResultItem = (DetectionResultItem) selection.getFirstElement();
				context.set("detectionResultItem", detectionResultItem);
				ApDetailDialog dialog = ContextInjectionFactory.make(ApDetailDialog.class, context);
				dialog.open();
			}
		});
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

	}

	private void createTableColum() {
		CustomField customField = MedicalPathUtils.getCustomField("ac-field.xml");
		// Width is taken from the shell, not the table, and each field width is a percentage of
		// it.
		final int tableWidth = shell.getBounds().width;
		for (final CustomFieldItem item : customField.getCustomFieldItemList()) {
			TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
			typeTblClmn = tableViewerColumn.getColumn();
			// Integer math multiplies before dividing. For example, a 25 percent field in a
			// 1200-pixel shell gets 25 * 1200 / 100 = 300 pixels.
			typeTblClmn.setWidth(item.getFieldWidth() * tableWidth / 100);
			typeTblClmn.setText(item.getFieldName());
			typeTblClmn.setToolTipText(item.getFieldName());
			SelectionAdapter selectionAdapter = getSelectionAdapter(typeTblClmn);
			typeTblClmn.addSelectionListener(selectionAdapter);
			// The field's English name is stored as column data, and the sort listener reads it
			// back to tell the comparator which field to sort by.
			typeTblClmn.setData(item.getFieldEnName());

			tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					DetectionResultItem detectionResultItem = (DetectionResultItem) element;
					// Cell text comes from the item's ac map, keyed by the same English field
					// name.
					return detectionResultItem.getAcMap().get(item.getFieldEnName());
				}
			});

			tableColumnList.add(typeTblClmn);
		}
	}

	private void refreshColumnWidth() {
		// ac-field.xml is read again on each resize, and item i is paired with column i, so the
		// column list must keep its creation order.
		CustomField customField = MedicalPathUtils.getCustomField("ac-field.xml");
		int tableWidth = shell.getBounds().width;
		for (int i = 0; i < customField.getCustomFieldItemList().size(); i++) {
			tableColumnList.get(i)
					.setWidth(customField.getCustomFieldItemList().get(i).getFieldWidth() * tableWidth / 100);
		}
	}

	// 排序
	private SelectionAdapter getSelectionAdapter(final TableColumn column) {
		// Each click sets the comparator's column, reads back the direction it now holds to draw
		// the header's sort arrow, and refreshes the viewer to re-sort.
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumn(column.getData().toString());
				int dir = comparator.getDirection();
				tableViewer.getTable().setSortDirection(dir);
				tableViewer.refresh();
			}
		};
		return selectionAdapter;
	}

	private void reloadTableData() {
		// Files are read off the UI thread; every widget update is posted back with
		// Display.asyncExec.
		new Thread(() -> {
			final List<DetectionResultItem> detectionResultItems = new ArrayList<>();

			try {
				// Results sit at <task packages dir>/<id>/tasks/<task
				// folder>/detection-result.xml.
				File dir = new File(PathUtil.getTaskPackagesDir() + "/" + taskPackageHistory.getId() + "/tasks");

				for (File file : dir.listFiles()) {
					// Task folders that have no detection-result.xml are skipped.
					File medicalResultFile = new File(file + "/detection-result.xml");
					if (medicalResultFile.exists()) {
						DetectionResultTemplate resultTemplate = XmlUtils.xmlToJava(medicalResultFile,
								DetectionResultTemplate.class);
						// Items from all tasks are appended to one list, in the order listFiles
						// returns the folders.
						detectionResultItems.addAll(resultTemplate.getDetectionResultItemList());
					}
				}
			} catch (Exception exp) {
				LOGGER.error("查询客户发生错误", exp);
				Display.getDefault().asyncExec(() -> MessageDialog.openError(null, "错误", "查询客户发生错误"));
			}

			// This runs even after an error, so the table shows whatever was collected before the
			// failure, possibly an empty list.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					tableViewer.setInput(detectionResultItems);
					tableViewer.refresh();
				}
			});

		}).start();
	}

}
