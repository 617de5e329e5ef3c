package com.prirarix.rcp.common.table;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Builds an .xls workbook from the selected rows of a TableViewer and asks the user where to save
 * it.
 */
public class ExportTable {

	/**
	 * 导出指定tableviewer表格选中数据
	 * @param tableViewer
	 */
	public static void exportTableBySelect(TableViewer tableViewer) {
		HSSFWorkbook wb = new HSSFWorkbook();

		HSSFSheet sheet = wb.createSheet("数据");

		HSSFCellStyle cellStyle = wb.createCellStyle();
		// Header cells get a solid fill, thin borders and centred text. Data cells use a separate
		// default style created further down.
		cellStyle.setFillForegroundColor((short) 0x1a);
		cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		// Create row and some Cells
		int rowNbr = 0;
		int cellNbr;

		Table table = tableViewer.getTable();
		TableColumn[] tableColumns = table.getColumns();

		// Title row
		// Set column titles.
		HSSFRow row = sheet.createRow((short) rowNbr++);
		cellNbr = 0;

		// The header is row 0. Column order follows getColumns(), which is creation order, so cell
		// index i matches tableItem.getText(i).
		for (TableColumn tableColumn : tableColumns) {
			// Get the table column text
			String columnText = tableColumn.getText();

			// Write column title to the cell
			HSSFCell cell = row.createCell((short) cellNbr++);
			cell.setCellValue(columnText);
			cell.setCellStyle(cellStyle);
		}
		// Here is where the data is written

		// Get the items from the selection and for each item (row),
		// iterate over the cells writing the data to the work sheet
		TableItem[] tableItems = tableViewer.getTable().getSelection();
		// One style is shared by every data cell. It is created once, outside the loop, so the
		// workbook does not gain a new style per cell.
		HSSFCellStyle cellStyle1 = wb.createCellStyle();
		// Iterate over tableItems
		for (TableItem tableItem : tableItems) {
			// Data rows start at row 1, one row per selected item.
			row = sheet.createRow((short) rowNbr++);
			cellNbr = 0; // Reset the cellNbr

			// Iterate over the columns
			for (int i = 0; i < tableColumns.length; i++) {
				TableColumn tableColumn = tableColumns[i];

				tableColumn.getText();

				// Write the item text to the workbook cell.
				HSSFCell cell = row.createCell((short) cellNbr++);
				cell.setCellStyle(cellStyle1);
				// Get the text for this row of table item (cell)
				String tableCellString = tableItem.getText(i);

				cell.setCellValue(tableCellString);
			}
		}
		// Widths are set after all cells are written. Each table column's pixel width is scaled by
		// getPOIWidthByExcelPiex.
		for (int i = 0; i < tableColumns.length; i++) {
			sheet.setColumnWidth((short) i,
					(short) getPOIWidthByExcelPiex(tableColumns[i].getWidth()));
		}
		FileDialog fd = new FileDialog(new Shell(), SWT.SAVE);
		fd.setFilterExtensions(new String[] { "*.xls" });
		fd.setFileName("导出数据");
		// open() returns null when the user cancels, and then nothing is written.
		if (null != fd.open()) {
			// The path is rebuilt from the chosen folder and name. The name is used as entered.
			String saveDataFile = fd.getFilterPath() + "/" + fd.getFileName();
			dumpWorkbookToAFile(wb, saveDataFile);
		}
	}

	/**
	 * 	 Convert excel pixel width to POI width
	 * @param pixels  表格宽度，单位：像素
	 */
	private static int getPOIWidthByExcelPiex(int pixels) {

		// Example: a 100-pixel column gives 100 × 37.04 = 3704.0, which the cast truncates to
		// 3704.
		final double poiPerPixel = 37.04d;
		double dWidth = pixels * poiPerPixel;
		int result = (int) dWidth;
		return result;
	}

	/**
	 * Writes the workbook to filename. It reports success, or the IOException message, in a dialog
	 * and also prints the stack trace.
	 */
	private static void dumpWorkbookToAFile(HSSFWorkbook wb, String filename) {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			wb.write(fos);
			fos.close();
			MessageDialog.openInformation(null, "导出成功", "文件保存在:\n\n"
					+ filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			String msg = ioe.getMessage();
			MessageDialog.openError(null, "导出失败！", "不能导出数据到:\n\n" + msg);
		}
	}

}
