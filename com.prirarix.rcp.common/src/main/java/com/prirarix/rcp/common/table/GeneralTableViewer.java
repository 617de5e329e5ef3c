/*
 * Wraps a TableViewer and keeps a reference to it. On construction it registers
 * TableUtils.checkAll so that Ctrl+A selects every row of the table.
 */
package com.prirarix.rcp.common.table;

import com.prirarix.rcp.common.utils.TableUtils;

import org.eclipse.jface.viewers.TableViewer;

/**
 * 封装表格公用方法
 */
public class GeneralTableViewer {
	
	private TableViewer tableViewer;
	
	public GeneralTableViewer(TableViewer tableViewer){
		this.tableViewer = tableViewer; 
		// 为表格添加Ctrl+a时,全选事件
		TableUtils.checkAll(tableViewer.getTable());
	}
}
