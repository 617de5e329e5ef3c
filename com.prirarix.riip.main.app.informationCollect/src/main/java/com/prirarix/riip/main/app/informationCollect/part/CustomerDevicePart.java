/*
 * Shows customers as the top rows of a tree, with each customer's devices beneath, in columns for
 * name, IP, model and serial number. postConstruct builds the viewer and columns, then calls
 * reloadTreeData; both event handlers call the same method. reloadTreeData queries every customer
 * and every device, groups the devices by customer id into customerDeviceMap, and hands the
 * customer list to the viewer. The content provider reads customerDeviceMap each time it needs
 * children, so the map must be replaced before setInput refreshes the tree.
 */
package com.prirarix.riip.main.app.informationCollect.part;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 信息采集：客户及其设备的树，客户修改后收到 informationCollect/CustomerTree/refresh 刷新
 * </p>
 */
public class CustomerDevicePart {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomerDevicePart.class);

	@Inject
	private CustomerService customerService;

	@Inject
	private DeviceService deviceService;

	@Inject
	private Shell shell;

	private TreeViewer treeViewer;

	/**
	 * 客户id -> 该客户的设备
	 */
	private Map<String, List<DeviceVo>> customerDeviceMap = new HashMap<>();

	@Inject
	public CustomerDevicePart() {
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new FillLayout(SWT.HORIZONTAL));

		treeViewer = new TreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		Tree tree = treeViewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		treeViewer.setContentProvider(new CustomerDeviceContentProvider());

		/**
		 * 客户/设备名称列
		 */
		TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
		nameColumn.getColumn().setWidth(300);
		nameColumn.getColumn().setText(CommonMessages.Customer + "/" + CommonMessages.DeviceName);
		nameColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Customer) {
					return ((Customer) element).getName();
				}
				// Any element that is not a Customer is cast to DeviceVo. This relies on the
				// content provider yielding only Customer roots and DeviceVo children.
				return ((DeviceVo) element).getName();
			}
		});

		// The device-only columns extend DeviceColumnLabelProvider, which blanks customer rows and
		// asks getDeviceText only for device rows.
		TreeViewerColumn ipColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
		ipColumn.getColumn().setWidth(140);
		ipColumn.getColumn().setText("IP");
		ipColumn.setLabelProvider(new DeviceColumnLabelProvider() {
			@Override
			String getDeviceText(DeviceVo deviceVo) {
				return deviceVo.getIp();
			}
		});

		TreeViewerColumn modelColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
		modelColumn.getColumn().setWidth(160);
		modelColumn.getColumn().setText(CommonMessages.Model);
		modelColumn.setLabelProvider(new DeviceColumnLabelProvider() {
			@Override
			String getDeviceText(DeviceVo deviceVo) {
				return deviceVo.getModel();
			}
		});

		TreeViewerColumn serialNumberColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
		serialNumberColumn.getColumn().setWidth(180);
		serialNumberColumn.getColumn().setText(CommonMessages.SerialNumber);
		serialNumberColumn.setLabelProvider(new DeviceColumnLabelProvider() {
			@Override
			String getDeviceText(DeviceVo deviceVo) {
				return deviceVo.getSerialNumber();
			}
		});

		// Fills the tree once all the columns exist; later reloads come from the event handlers.
		reloadTreeData();
	}

	@Inject
	@Optional
	public void onCustomerTreeRefresh(
			@UIEventTopic("com/prirarix/riip/main/app/informationCollect/CustomerTree/refresh") String data) {
		reloadTreeData();
	}

	@Inject
	@Optional
	public void onDeviceDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/device/refresh") String data) {
		reloadTreeData();
	}

	/**
	 * 重新查询客户和设备
	 */
	private void reloadTreeData() {
		List<Customer> customerList;
		// The devices are grouped into a local map, so a failed query leaves the current map and
		// tree untouched.
		Map<String, List<DeviceVo>> deviceMap = new HashMap<>();
		try {
			customerList = customerService.selectAll();
			for (DeviceVo deviceVo : deviceService.selectAll()) {
				// Groups devices by customer id: three devices with customer ids A, A and B give
				// {A=[d1,d2], B=[d3]}. Devices whose id matches no listed customer never appear.
				deviceMap.computeIfAbsent(deviceVo.getCustomerId(), id -> new ArrayList<>()).add(deviceVo);
			}
		} catch (Exception exp) {
			LOGGER.error("查询客户设备发生错误", exp);
			MessageDialog.openError(shell, CommonMessages.Error, "查询客户设备发生错误");
			return;
		}
		// Swapped before setInput, because setInput refreshes the viewer and that calls
		// getChildren against this map.
		customerDeviceMap = deviceMap;
		treeViewer.setInput(customerList);
		treeViewer.expandAll();
	}

	class CustomerDeviceContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			return ((List<?>) inputElement).toArray();
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Customer) {
				// Keyed by Customer.getId, the same value the reload took from
				// DeviceVo.getCustomerId. A customer with no devices has no entry, which is why
				// null is checked.
				List<DeviceVo> deviceList = customerDeviceMap.get(((Customer) parentElement).getId());
				if (deviceList != null) {
					return deviceList.toArray();
				}
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			// No link from child to parent is kept, so the viewer cannot find a device's customer
			// starting from the device.
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the child array to decide, so only customers with at least one device get an
			// expand arrow.
			return getChildren(element).length > 0;
		}
	}

	/**
	 * 设备行显示设备的值，客户行为空
	 */
	abstract class DeviceColumnLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof DeviceVo) {
				return getDeviceText((DeviceVo) element);
			}
			return "";
		}

		abstract String getDeviceText(DeviceVo deviceVo);
	}
}
