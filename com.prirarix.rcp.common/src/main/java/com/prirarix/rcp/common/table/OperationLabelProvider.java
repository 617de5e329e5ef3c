/*
 * Renders an operation cell by laying a composite of SWT buttons over it with a TableEditor
 * instead of drawing text. Each update first disposes the editor stored on the row's TableItem
 * under "EDITOR" and detaches the listener stored under "DISPOSELISTNER". It then builds a fresh
 * composite, fills it through createControls, and anchors a new editor to the cell's row and
 * column. The new editor and listener are stored back on the item, so the next update or the
 * item's disposal can tear them down.
 */
package com.prirarix.rcp.common.table;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * 表格“操作”列标签提供者
 */
public class OperationLabelProvider extends StyledCellLabelProvider{

	/** 
	 * 更新表格单元格
	 */ 
	@Override
	public void update(ViewerCell cell) {
		final TableItem tableItem = (TableItem) cell.getItem();
		Table table = tableItem.getParent();
	
		// Without this, each call to update would leave the previous composite and editor alive on
		// top of the cell.
		if (tableItem.getData("EDITOR") != null) { 
			TableEditor editor = (TableEditor)tableItem.getData("EDITOR");
			editor.getEditor().dispose();
			editor.dispose();
		}
		// Removing the old listener keeps one listener per item; otherwise each update would add
		// another.
		if(tableItem.getData("DISPOSELISTNER") != null){
			DisposeListener  disposeListener = (DisposeListener) tableItem.getData("DISPOSELISTNER");
			tableItem.removeDisposeListener(disposeListener);
		}
		
		//创建控件组
		Composite c = createComposite(tableItem);
		
		//创建操作控件
		createControls (cell, c);
		
		//tableEitor	
		TableEditor editor = new TableEditor(table);
		// Stretches the composite to fill the cell's whole width and height.
		editor.grabHorizontal = true;
		editor.grabVertical = true;
		editor.setEditor(c);

		/*
		 * Set the editor column for the editor.  This specifies both
		 * the row (item) and column location.
		 */

		editor.setColumn(cell.getColumnIndex());
		editor.setItem(tableItem);
		
		//监听table元素的消失，清空绑定的TableEditor控件
		final DisposeListener disposeListener = new DisposeListener(){
			@Override
			public void widgetDisposed(DisposeEvent event) {
				if(tableItem.getData("EDITOR") != null){
					TableEditor editor =  (TableEditor) tableItem.getData("EDITOR");
					editor.getEditor().dispose();
					editor.dispose();
				}
				
			}
		};
		
		tableItem.setData("EDITOR", editor);
		tableItem.setData("DISPOSELISTNER", disposeListener);
		
		tableItem.addDisposeListener(disposeListener);
	}

	private Composite createComposite(TableItem tableItem) {
		Composite composite = new Composite(tableItem.getParent(), SWT.NONE);
		
		//设置背景颜色
		composite.setBackground(tableItem.getParent().getBackground());
		composite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		RowLayout rl = new RowLayout();
		composite.setLayout(rl);
		rl.marginHeight = 0;
		rl.marginWidth = 0;
		rl.marginTop = 0;
		rl.marginBottom = 0;
		
		return composite;
	}

	/**
	 * Subclasses override this to supply their own controls; the default adds buttons labelled 新增,
	 * 修改 and 删除.
	 */
	protected void createControls(ViewerCell cell, Composite composite) {
		Button button1 = new Button(composite, SWT.NONE);
		button1.setText("新增");	
		Button button2 = new Button(composite, SWT.NONE);
		button2.setText("修改");
		Button button3 = new Button(composite, SWT.NONE);
		button3.setText("删除");
	}
}
