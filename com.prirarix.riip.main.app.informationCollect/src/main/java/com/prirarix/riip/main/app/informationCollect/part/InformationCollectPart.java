/*
 * Shows the same customer-device tree as CustomerDevicePart, unchanged; the injectable constructor
 * lets the DI container create it.
 */
package com.prirarix.riip.main.app.informationCollect.part;

import javax.inject.Inject;

/**
 * <p>
 * 信息采集（part descriptor com.prirarix.riip.main.app.informationcollect.part.informationcollect，
 * 新增/修改客户后由CustomerEditDialog创建）：同CustomerDevicePart的客户设备树
 * </p>
 */
public class InformationCollectPart extends CustomerDevicePart {

	@Inject
	public InformationCollectPart() {
	}
}
