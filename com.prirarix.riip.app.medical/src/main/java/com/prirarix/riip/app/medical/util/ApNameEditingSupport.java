/*
 * Cell editing for a JFace table in which every element is editable through one text editor. That
 * editor is created on the viewer's table in the constructor and returned for all rows.
 */
package com.prirarix.riip.app.medical.util;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class ApNameEditingSupport extends EditingSupport {
	private final TableViewer viewer;
	private final CellEditor editor;

	public ApNameEditingSupport(TableViewer viewer) {
		super(viewer);
		this.viewer = viewer;
		this.editor = new TextCellEditor(viewer.getTable());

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

		return null;
	}

	@Override
	protected void setValue(Object element, Object userInputValue) {
	}

}
