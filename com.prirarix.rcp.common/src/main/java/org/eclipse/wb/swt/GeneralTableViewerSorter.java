/*
 * Adds header-click sorting to table columns. Each instance is tied to one column, and once
 * clicked it installs itself as the viewer's comparator, replacing any other column's. The active
 * column is recognised by identity with viewer.getComparator(). Rows are ordered by the text the
 * column's label provider shows.
 */
package org.eclipse.wb.swt;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 通用表格列排序：点击表头按该列显示的文字排序，再次点击切换升序/降序
 */
public class GeneralTableViewerSorter extends ViewerComparator {

	private final ColumnViewer viewer;

	private final TableColumn column;

	/** 1 升序，-1 降序，0 不排序 */
	private int direction = 0;

	public GeneralTableViewerSorter(TableViewerColumn viewerColumn) {
		this(viewerColumn.getViewer(), viewerColumn.getColumn());
	}

	private GeneralTableViewerSorter(ColumnViewer viewer, TableColumn column) {
		this.viewer = viewer;
		this.column = column;
		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clicking the active column while it sorts ascending flips it to descending; any
				// other click sorts ascending.
				if (GeneralTableViewerSorter.this.viewer.getComparator() == GeneralTableViewerSorter.this && direction > 0) {
					setSorter(-1);
				} else {
					setSorter(1);
				}
			}
		});
	}

	/**
	 * 为表格的所有列加上点击表头排序
	 */
	public static void setSorter4TableViewer(TableViewer tableViewer) {
		for (TableColumn column : tableViewer.getTable().getColumns()) {
			// No reference is kept here, because the header listener holds the instance for the
			// life of the column.
			new GeneralTableViewerSorter(tableViewer, column);
		}
	}

	/**
	 * 按本列排序
	 *
	 * @param direction 大于0升序，小于0降序，0取消排序
	 */
	public void setSorter(int direction) {
		// signum clamps the input so compare() only flips sign; for example, setSorter(5) stores
		// 1.
		this.direction = Integer.signum(direction);
		Table table = column.getParent();
		if (this.direction == 0) {
			// Clearing acts only when this column is active, so another column's sort is left in
			// place.
			if (viewer.getComparator() == this) {
				table.setSortColumn(null);
				table.setSortDirection(SWT.NONE);
				viewer.setComparator(null);
			}
			return;
		}
		table.setSortColumn(column);
		table.setSortDirection(this.direction > 0 ? SWT.UP : SWT.DOWN);
		// When already installed, refresh re-sorts in the new direction; otherwise setComparator
		// installs this instance.
		if (viewer.getComparator() == this) {
			viewer.refresh();
		} else {
			viewer.setComparator(this);
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Multiplying by -1 reverses the base string order for descending.
		return direction * getComparator().compare(getText(e1), getText(e2));
	}

	/**
	 * 本列对该行显示的文字
	 */
	private String getText(Object element) {
		// Providers that are not ILabelProvider, and null text, sort as "".
		CellLabelProvider labelProvider = viewer.getLabelProvider(column.getParent().indexOf(column));
		if (labelProvider instanceof ILabelProvider) {
			String text = ((ILabelProvider) labelProvider).getText(element);
			return text == null ? "" : text;
		}
		return "";
	}
}
