/*
 * Chooses a firmware to recommend from a device's model, hardware and software strings, using the
 * series cached by ProductSeriesDataLoader. Series are scanned in load order, skipping the one
 * with id MCU. Only firmware whose id is among the series' recommended ids is checked. Each
 * supported-device entry is turned into regular expressions, and the first match in scan order is
 * returned, or null if nothing matches.
 */
package com.prirarix.riip.firmwareupgrade.core.service;

import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.firmwareupgrade.core.domain.ProductSeries;
import com.prirarix.riip.firmwareupgrade.core.domain.SupportedDevice;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeService {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeService.class);

	private static UpgradeService instance = new UpgradeService();

	public static UpgradeService getInstance() {
		return instance;
	}

	/**
	 * 禁用无参构造方法
	 */
	private UpgradeService() {
		super();
	}

	public Firmware getRecommendFirmware(String model, String hardware, String software) {
		List<ProductSeries> productSeriesList = ProductSeriesDataLoader.getInstance().getProductSeriesList();
		for (ProductSeries productSeries : productSeriesList) {
			if (productSeries.getId().equals("MCU")) {
				continue;
			}

			Firmware recommendFirmware = null;
			for (Firmware firmware : productSeries.getFirmwareList()) {
				if (productSeries.getRecommendedFirmwarmId().contains(firmware.getId())) {
					for (SupportedDevice supportedDevice : firmware.getSupportedDeviceList()) {
						// The model is compared for exact equality and is not used as a pattern.
						String modelReg = supportedDevice.getModel().trim();
						// Escapes parentheses and dots, turns * into .* and turns newlines into
						// alternatives, so "1.*\n2.00" becomes 1\..*|2\.00.
						String hardwareReg = supportedDevice.getHardware().trim().replace("(", "\\(").replace(")", "\\)")
								.replace(".", "\\.").replace("*", ".*").replace("\n", "|");
						// Spaces are removed and the pattern is uppercased, and the device's
						// software string gets the same treatment, so matching ignores case and
						// spaces.
						String softwareReg = supportedDevice.getSoftware().trim().replace("(", "\\(").replace(")", "\\)")
								.replace(".", "\\.").replace("*", ".*").replace("\n", "|").replace(" ", "")
								.toUpperCase();

						// 当前软件已是该固件时不再推荐
						if (!software.replace(" ", "").equals(firmware.getName().replace(" ", ""))
								&& model.equals(modelReg) && hardware.matches(hardwareReg)
								&& software.replace(" ", "").toUpperCase().matches(softwareReg)) {
							LOGGER.debug("参数：  " + hardware + "    " + software + "\n正则文本：" + hardwareReg + "    "
									+ softwareReg);
							return firmware;
						}
					}
				}
			}
		}

		return null;
	}
}
