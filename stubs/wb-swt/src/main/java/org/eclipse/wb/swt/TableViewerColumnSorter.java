/*
 * Stand-in for WindowBuilder's generated helper TableViewerColumnSorter, written for RIIP
 * from the calls the RIIP screens make (not WindowBuilder's own source).
 */
package org.eclipse.wb.swt;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 点击表头排序：第一次点击升序，再次点击在升序/降序间切换。
 * 比较规则由子类的 {@link #doCompare(Viewer, Object, Object)} 给出（升序时的结果）。
 */
public abstract class TableViewerColumnSorter extends ViewerComparator {

	private final ColumnViewer viewer;

	private final TableColumn column;

	/** 1 升序，-1 降序 */
	private int direction = 1;

	public TableViewerColumnSorter(TableViewerColumn viewerColumn) {
		this.viewer = viewerColumn.getViewer();
		this.column = viewerColumn.getColumn();
		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (viewer.getComparator() == TableViewerColumnSorter.this) {
					direction = -direction;
				} else {
					direction = 1;
				}
				column.getParent().setSortColumn(column);
				column.getParent().setSortDirection(direction > 0 ? SWT.UP : SWT.DOWN);
				if (viewer.getComparator() == TableViewerColumnSorter.this) {
					viewer.refresh();
				} else {
					viewer.setComparator(TableViewerColumnSorter.this);
				}
			}
		});
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return direction * doCompare(viewer, e1, e2);
	}

	/**
	 * 升序时两个元素的比较结果
	 */
	protected abstract int doCompare(Viewer viewer, Object e1, Object e2);
}
