/*
 * Reads .xls cells as display strings. Formulas resolve to their cached result type, dates are
 * formatted, and numbers lose trailing zeros. Missing or unsupported cells become "", which
 * isExistNull uses to detect empty cells.
 */
package com.prirarix.rcp.common.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.CellType;

/**
 * 读取Excel(.xls)单元格内容的工具类
 */
public class PoiUtil {

	/**
	 * 以字符串形式取单元格的内容，空单元格返回""，整数不带小数点（例如端口23读出"23"）
	 */
	public static String getCellValue(HSSFCell cell) {
		if (cell == null) {
			return "";
		}
		CellType cellType = cell.getCellTypeEnum();
		// Reading the cached result type makes the last computed value come back, not the formula
		// text.
		if (cellType == CellType.FORMULA) {
			cellType = cell.getCachedFormulaResultTypeEnum();
		}
		switch (cellType) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue());
			}
			// BigDecimal turns 23.0 into "23" and 1.50 into "1.5", and toPlainString prints 1e10
			// as "10000000000".
			return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			return "";
		}
	}

	/**
	 * 判断单元格中是否有空的（不存在或内容为空白）
	 */
	public static boolean isExistNull(HSSFCell... cells) {
		for (HSSFCell cell : cells) {
			// trim() makes whitespace-only cells count as empty. The loop returns true at the
			// first such cell, and false when no cells are passed.
			if (getCellValue(cell).trim().isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
