/*
 * Provides table helpers built on SWT and the HSSF (.xls) model from Apache POI. checkAll adds
 * Ctrl+A select-all to a table. importExcelData lets the user pick an .xls file and returns the
 * existing rows of its first sheet after the header. It throws when PoiUtil.isExistNull flags
 * cells 1 to 3 of a row. dumpWorkbookToAFile exports the selected rows: it asks for a target file,
 * builds the workbook through createWorkbookFromTable, writes it and reports the result in a
 * dialog.
 */
package com.prirarix.rcp.common.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TableUtils {

	/**
	 * The key match needs exactly the Ctrl modifier; unlike CustomText, the event's doit is left
	 * untouched.
	 */
	public static void checkAll(final Table table) {
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.stateMask == SWT.CTRL && e.keyCode == (int) 'a') {
					table.selectAll();
				}
			}
		});
	}

	public static List<HSSFRow> importExcelData(Shell shell) throws Exception {
		InputStream is;
		final FileDialog fd = new FileDialog(shell, SWT.OPEN);
		fd.setFilterPath("");
		fd.setText("选择要导入的数据");
		fd.setFilterExtensions(new String[] { "*.xls" });
		String file = fd.open();
		// Returns null rather than an empty list when the user cancels, so callers must check for
		// it.
		if (file == null) {
			return null;
		}
		is = new FileInputStream(file);// 导入路径
		HSSFWorkbook wb = new HSSFWorkbook(is);
		// The stream can be closed here because the HSSFWorkbook constructor has already read the
		// whole file.
		is.close();
		HSSFSheet sheet = wb.getSheetAt(0);// 取得第一个sheet
		HSSFRow row;
		List<HSSFRow> rowList = new ArrayList<HSSFRow>();
		// Starts at 1 to skip the header; getLastRowNum is inclusive, so a last index of 3 yields
		// rows 1, 2 and 3. Rows never created come back null and are skipped.
		for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
			row = sheet.getRow(rowNum);
			if (row != null) {
				// Column 0 is not checked; one flagged row aborts the whole import instead of
				// being skipped.
				if (PoiUtil.isExistNull(row.getCell((short) 1),
						row.getCell((short) 2), row.getCell((short) 3))) {
					throw new Exception("exist cell is null");
				}
				rowList.add(row);
			}
		}
		return rowList;
	}

	public static void dumpWorkbookToAFile(Shell shell,
			TableViewer tableViewer) {
		final TableItem[] tableItems = tableViewer.getTable().getSelection();
		// With no row selected, no file dialog opens and nothing is written.
		if (tableItems.length == 0) {
			MessageDialog.openInformation(shell, "提示", "请先选择数据！");
			return;
		}
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFileName("ExportData");
		dialog.setText("导出数据");
		dialog.setFilterExtensions(new String[] { "*.xls" });
		String filename = dialog.open();
		if (filename != null) {
			try {
				// The workbook is built only after a file is chosen, so cancelling costs no work.
				HSSFWorkbook wb = createWorkbookFromTable(tableViewer);
				FileOutputStream fos = new FileOutputStream(filename);
				wb.write(fos);
				fos.close();
				System.out.println("export success!!!");
				MessageDialog.openInformation(shell, "导出成功", "文件保存在:\n\n"
						+ filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				String msg = ioe.getMessage();
				System.out.println("export fail!!!");
				MessageDialog.openError(shell, "导出失败", "无法保存文件:\n\n" + msg);
			}
		}
	}

	private static HSSFWorkbook createWorkbookFromTable(
			TableViewer tableViewer) {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("My Table Data");

		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		Table table = tableViewer.getTable();
		TableColumn[] tableColumns = table.getColumns();

		// Create row and some Cells

		int rowNbr = 0;
		int cellNbr;
		//
		// Title row
		// Set column titles.
		HSSFRow row = sheet.createRow((short) rowNbr++);
		cellNbr = 0;
		// Iterate over the column items

		for (TableColumn tableColumn : tableColumns) {
			// Get the table column text
			String columnText = tableColumn.getText();

			// Write column title to the cell
			HSSFCell cell = row.createCell((short) cellNbr++);
			cell.setCellValue(columnText);
			cell.setCellStyle(cellStyle); // <-- Set the style
		}

		// Only selected items are exported, in getSelection order, one cell per column read by
		// index through getText(i).
		TableItem[] tableItems = tableViewer.getTable().getSelection();

		// Iterate over tableItems
		for (TableItem tableItem : tableItems) {
			row = sheet.createRow((short) rowNbr++);
			cellNbr = 0; // Reset the cellNbr

			// Iterate over the columns
			for (int i = 0; i < tableColumns.length; i++) {
				// Write the item text to the workbook cell.
				HSSFCell cell = row.createCell((short) cellNbr++);
				cell.setCellStyle(cellStyle); // <-- Set the style
				// Get the text for this row of table item (cell)
				String tableCellString = tableItem.getText(i);

				cell.setCellValue(tableCellString);
			}
		}
		return wb;
	}
}
