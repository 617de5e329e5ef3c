/*
 * Writes firmware upgrade results to an .xls workbook with Apache POI and uploads it as a
 * multipart request. createUpgradeReport builds a header row and one row per UpgradeTask, fetching
 * each device's customer name through DeviceService, saves the file, and stores it in the static
 * upgradeReport field. uploadReport sends that stored file to the configured base URL and then
 * clears the field, so it must be called after createUpgradeReport. Failures are logged, and a
 * failed report build also shows an error dialog.
 */
package com.prirarix.riip.main.app.firmwareupgrade.utils;

import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.plugin.tool.utils.MultipartRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeReportUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeReportUtils.class);
    
    /**
     * Read once, when the class loads, from the firmware.upgradeReport.baseurl property.
     */
    private static String UPGRADE_REPORT_URL = PropertiesUtil.get("firmware.upgradeReport.baseurl");

    /**
     * Shared by the two methods: createUpgradeReport sets it, and uploadReport reads it and resets
     * it to null.
     */
    public static File upgradeReport;

    public static void createUpgradeReport(List<UpgradeTask> upgradeTaskList,
                    String fileName,
                    DeviceService deviceService) {
        File newFile = new File(fileName);
        try {
            if (newFile.exists()) {
                newFile.createNewFile();
            }
            // FileOutputStream creates the file or truncates it, so an existing report with the
            // same name is overwritten.
            OutputStream ouputStream = new FileOutputStream(newFile);
            @SuppressWarnings("resource")
            HSSFWorkbook workbook = new HSSFWorkbook();    // 创建workbook
            HSSFSheet sheet = workbook.createSheet();    // 新建sheet
            HSSFRow row = sheet.createRow(0);    // 创建第一行
            // 设置表头
            row.createCell((short) 0).setCellValue("所属客户");
            row.createCell((short) 1).setCellValue("设备名");
            row.createCell((short) 2).setCellValue("IP");
            row.createCell((short) 3).setCellValue("型号");
            row.createCell((short) 4).setCellValue("类型");
            row.createCell((short) 5).setCellValue("序列号");
            row.createCell((short) 6).setCellValue("硬件版本");
            row.createCell((short) 7).setCellValue("软件版本");
            row.createCell((short) 8).setCellValue("升级状态");
            row.createCell((short) 9).setCellValue("失败原因");
            // Data rows start at index 1 because row 0 holds the ten header cells.
            int i = 1;
            for (UpgradeTask upgradeTask : upgradeTaskList) {
                row = sheet.createRow(i);
                // The customer name is not on the task's device info, so each task costs one
                // DeviceService lookup by device id.
                row.createCell((short) 0).setCellValue(deviceService
                                .selectByPrimaryKey(upgradeTask.getDeviceInfo().getId())
                                .getCustomerName());
                row.createCell((short) 1).setCellValue(upgradeTask.getDeviceInfo().getName());
                row.createCell((short) 2).setCellValue(upgradeTask.getDeviceInfo().getIp());
                row.createCell((short) 3).setCellValue(upgradeTask.getDeviceInfo().getModel());
                // If the device info, its type, or the task state is null, the call throws. The
                // catch below logs it and shows the dialog, and the file already created stays
                // empty.
                row.createCell((short) 4).setCellValue(upgradeTask.getDeviceInfo().getType().getText());
                row.createCell((short) 5).setCellValue(upgradeTask.getDeviceInfo().getSerialNumber());
                row.createCell((short) 6).setCellValue(upgradeTask.getDeviceInfo().getHardwareVersion());
                row.createCell((short) 7).setCellValue(upgradeTask.getDeviceInfo().getSoftwareVersion());
                row.createCell((short) 8).setCellValue(upgradeTask.getState().getText());
                row.createCell((short) 9).setCellValue(upgradeTask.getAbortReason());
                i += 1;
            }
            workbook.write(ouputStream);
            ouputStream.close();
        } catch (Exception e) {
            LOGGER.error("设备导出excel失败", e);
            MessageDialog.openError(new Shell(), "提示", "生成升级报告失败！");
        }
        // This runs after the try/catch, so the field is set whether or not writing succeeded.
        UpgradeReportUtils.upgradeReport = newFile;
    }
    
    public static void uploadReport() {
        try {
            // A missing report is thrown as a NullPointerException so that the first catch logs it
            // under its own message.
            if (upgradeReport == null) {
                throw new NullPointerException();
            }
            // The file is posted as part "upgradeReport" to the URL read at class load. finish()
            // completes the request.
            MultipartRequest mr = new MultipartRequest(UPGRADE_REPORT_URL, "utf-8");
            mr.addFilePart("upgradeReport", upgradeReport);
            mr.finish();
        } catch(NullPointerException e) {
            LOGGER.error("升级报告为空!" + e);
        } catch(Exception e) {
            LOGGER.error("上传升级报告失败!" + e);
        } finally {
            // Cleared in every case, so a report is uploaded at most once and each upload needs a
            // new createUpgradeReport call.
            upgradeReport = null;
        }
    }
}
