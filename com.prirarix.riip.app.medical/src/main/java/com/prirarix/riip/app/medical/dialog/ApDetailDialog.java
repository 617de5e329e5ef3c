/*
 * Shows a resizable dialog that lists the per-AP result rows of a detection result taken from the
 * Eclipse context under "detectionResultItem". Columns come from a custom-field XML definition
 * that MedicalPathUtils loads by the item's field XML name. Each column prints the row map's value
 * for the field's English name and takes a percentage of the width. Widths are set first from the
 * fixed initial size, then recomputed from the container width on every resize. This relies on
 * tableColumnList keeping the same order as the field list.
 */
package com.prirarix.riip.app.medical.dialog;

import com.prirarix.riip.app.medical.domain.CustomField;
import com.prirarix.riip.app.medical.domain.CustomFieldItem;
import com.prirarix.riip.app.medical.domain.DetectionResultItem;
import com.prirarix.riip.app.medical.util.MedicalPathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApDetailDialog extends Dialog {

	/**
	 * Injected, and also assigned from the parent shell in the constructor.
	 */
	@Inject
	private Shell shell;
	private static final Logger LOGGER = LoggerFactory.getLogger(ApDetailDialog.class);

	/**
	 * Rows of the table, each a map from field English name to display text, read from the
	 * detection result in createDialogArea.
	 */
	private List<HashMap<String, String>> apResultList;

	private DetectionResultItem detectionResultItem;

	private Table table;
	private TableViewer tableViewer;

	@Inject
	private IEclipseContext context;

	/**
	 * Columns in custom-field order; refreshColumnWidth matches them to field items by index.
	 */
	private List<TableColumn> tableColumnList = new ArrayList<TableColumn>();

	@PostConstruct
	public void PostConstruct() {
	}

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	@Inject
	public ApDetailDialog(@Named("activeShell") Shell parentShell) {
		super(parentShell);
		// Maximize and resize let the user change the table size, which fires refreshColumnWidth.
		setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell = parentShell;
	}

	private Composite container;
	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite)super.createDialogArea(parent);

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setText("出现问题AP的信息：");

		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.setContentProvider(new ArrayContentProvider());
		table = tableViewer.getTable();
		table.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				refreshColumnWidth();
			}
		});
		// Every row is measured at a fixed 50 pixels high.
		table.addListener(SWT.MeasureItem, event -> event.height = 50);

		table.setHeaderVisible(true);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		table.setLayoutData(gd_table);

		// Precondition: the caller must place a DetectionResultItem under this key; if it is
		// absent, the next line throws NullPointerException.
		detectionResultItem = (DetectionResultItem)context.get("detectionResultItem"); //$NON-NLS-1$

		apResultList = detectionResultItem.getApResultList();

		// Columns and their label providers are built before setInput so rows render with them.
		createTableColum();

		tableViewer.setInput(apResultList);
		return container;
	}

	private void createTableColum() {
		CustomField customField = MedicalPathUtils.getCustomField(detectionResultItem.getApFieldXmlName() + ".xml");

		// The container has no size yet, so the fixed initial width of 1254 is the base; a field
		// width of 20 gives 20*1254/100 = 250 pixels after integer division.
		int width = this.getInitialSize().x;

		for (CustomFieldItem item : customField.getCustomFieldItemList()) {

			TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);

			// Only the column whose English name is "apName" gets a cell editor.
			if (item.getFieldEnName().equals("apName")) { //$NON-NLS-1$
				tableViewerColumn.setEditingSupport(new ApNameEditingSupport(tableViewer));
			}

			TableColumn tblclmnNewColumn_1 = tableViewerColumn.getColumn();
			tblclmnNewColumn_1.setToolTipText(item.getFieldName());

			tblclmnNewColumn_1.setWidth(item.getFieldWidth() * width / 100);
			tblclmnNewColumn_1.setText(item.getFieldName());
			tblclmnNewColumn_1.setToolTipText(item.getFieldName());

			tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {

					HashMap<String, String> map = (HashMap<String, String>)element;

					// item is captured per loop pass, so each column reads its own key from the
					// row map.
					return map.get(item.getFieldEnName());

				}
			});

			tableColumnList.add(tblclmnNewColumn_1);
		}

	}

	private void refreshColumnWidth() {
		// The XML definition is loaded again on every resize.
		CustomField customField = MedicalPathUtils.getCustomField(detectionResultItem.getApFieldXmlName() + ".xml");

		int width = container.getBounds().width;

		// Assumes the definition has the same item count and order as at creation; a longer list
		// would make tableColumnList.get(i) throw IndexOutOfBoundsException.
		for (int i = 0; i < customField.getCustomFieldItemList().size(); i++) {
			// With a container width of 1000 and a field width of 15, the column becomes 150
			// pixels.
			int columnWidth = customField.getCustomFieldItemList().get(i).getFieldWidth() * width / 100;
			tableColumnList.get(i).setWidth(columnWidth);
		}
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed dialog size, which also serves as the base for the first column widths.
		return new Point(1254, 694);
	}

	public class ApNameEditingSupport extends EditingSupport {
		private final TableViewer viewer;

		private final CellEditor editor;

		public ApNameEditingSupport(TableViewer viewer) {
			super(viewer);
			this.viewer = viewer;
			// One multi-line, wrapping editor with a vertical scrollbar is shared by every row of
			// the apName column.
			this.editor = new TextCellEditor(viewer.getTable(), SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			// Turns each "、" separator into a newline so every AP name sits on its own line in the
			// editor; a row without "apName" would throw NullPointerException here.
			return ((HashMap<String, String>)element).get("apName").replaceAll("、", "\n");
		}

		/**
		 * The edited text is discarded and the row map keeps its original apName.
		 */
		@Override
		protected void setValue(Object element, Object userInputValue) {

		}
	}

}
