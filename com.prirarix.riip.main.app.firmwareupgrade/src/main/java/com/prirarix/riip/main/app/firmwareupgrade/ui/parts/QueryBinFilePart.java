/*
 * An Eclipse e4 view part that lists firmware product series in a checkbox table and lets the user
 * request downloads of each series' recommended firmware binary. postConstruct builds the widgets
 * and fills the table through queryBinFile, which reads ProductSeriesDataLoader and expands
 * multi-id series into separate rows. The download button and the context menu both activate the
 * downloader part and then publish the chosen binary file names on the event broker topic.
 * checkDownload separately gathers firmware attached to device records and keeps those whose
 * binary is not yet in the TFTP directory.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.parts;

import com.google.common.io.Files;
import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.firmwareupgrade.core.domain.ProductSeries;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadManager;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadTask;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadFileCheckedEvent;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadFileCheckedEventListener;
import com.prirarix.riip.firmwareupgrade.core.service.ProductSeriesDataLoader;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.firmwareupgrade.utils.GlobalVariableHelper;
import com.prirarix.riip.main.app.service.DeviceService;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBinFilePart {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryBinFilePart.class);

	/**
	 * Prefix joined directly to the binary file name in download to form the request URL, with no
	 * separator added.
	 */
	private String urlBase = "";

	@Inject
	private IEventBroker eventBroker;
	@Inject
	private Shell shell;

	private Menu menu;
	@Inject
	private EPartService partService;
	private MenuItem mntmStop;
	@Inject
	private IEclipseContext context;
	/**
	 * One formatter instance is used by the publish-date column for every row.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private DecimalFormat decimalFormat = new DecimalFormat("##0.00");

	private CheckboxTableViewer tableViewer;
	private Table table;

	@Inject
	private DeviceService deviceService;

	@PostConstruct
	public void postConstruct(Composite parent) {
		// The table field is only assigned inside createTable, so createPopupMenu must run after
		// it to get a non-null table.
		parent.setLayout(new GridLayout(1, false));
		createTable(parent);
		createPopupMenu(table);
	}

	private void download(String binFileName) {
		// The same binary file name names the temporary download file and, later, the copy in the
		// TFTP directory.
		String url = urlBase + binFileName;
		File file = new File(GlobalVariableHelper.getDownloadTemp() + "/" + binFileName);
		DownloadTask downloadTask = new DownloadTask(url, file);
		// The listener runs only once the download manager fires the checked event for this task;
		// the copy into the TFTP directory happens there, not here.
		downloadTask.addDownloadFileCheckedEventListener(new DownloadFileCheckedEventListener() {

			@Override
			public void handle(DownloadFileCheckedEvent event) {
				DownloadTask task = (DownloadTask) event.getSource();
				File fromFile = task.getFile();
				File toFile = new File(GlobalVariableHelper.getTftpDir() + "/" + binFileName);
				try {
					// Guava's Files.copy replaces any existing file of the same name in the TFTP
					// directory.
					Files.copy(fromFile, toFile);
					// The temporary file is only removed when the JVM exits, not right after the
					// copy.
					fromFile.deleteOnExit();
				} catch (Exception exp) {
					// A failed copy is only logged; the download manager still has the finished
					// task.
					LOGGER.error("", exp);
				}
			}
		});
		DownloadManager.getInstance().addTask(downloadTask);
	}

	/**
	 * Filled only by checkDownload; null until it has run with at least one device carrying
	 * firmware.
	 */
	private Set<Firmware> firmwareSetToDownload;

	private void createTable(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// The composite has no layout of its own, so the buttons below rely on their fixed
		// setBounds positions.
		GridData gd_composite = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_composite.widthHint = 443;
		composite.setLayoutData(gd_composite);

		Button downloadBtn = new Button(composite, SWT.NONE);
		downloadBtn.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/download.png"));
		downloadBtn.setBounds(96, 0, 70, 22);
		downloadBtn.setText("下载");
		downloadBtn.addSelectionListener(new downloadSelectionListener());

		Button queryBtn = new Button(composite, SWT.NONE);
		queryBtn.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/search.png"));
		queryBtn.setBounds(10, 0, 70, 22);
		queryBtn.setText("查找");
		// The query button stays hidden, so the table is normally filled only by the call at the
		// end of this method.
		queryBtn.setVisible(false);
		queryBtn.addSelectionListener(new querySelectionListener());

		tableViewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tableViewer.setContentProvider(new ArrayContentProvider());
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TableViewerColumn tblvclmnProductSeriesId = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProductSeriesId = tblvclmnProductSeriesId.getColumn();
		tblclmnProductSeriesId.setWidth(250);
		tblclmnProductSeriesId.setText("产品系列");
		// Rows are ProductSeries objects from the list set in queryBinFile, so each label provider
		// casts the element directly.
		tblvclmnProductSeriesId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ProductSeries productSeries = (ProductSeries) element;
				return productSeries.getId();
			}
		});

		TableViewerColumn tblvclmnTaskId = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnTaskId = tblvclmnTaskId.getColumn();
		tblclmnTaskId.setWidth(250);
		tblclmnTaskId.setText("最新版本名称");
		tblvclmnTaskId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ProductSeries productSeries = (ProductSeries) element;
				// Linear scan for the first firmware whose id equals the row's recommended id; a
				// row with no match shows an empty cell, and the next two columns repeat the same
				// lookup.
				for (Firmware firmware : productSeries.getFirmwareList()) {
					if (firmware.getId().equals(productSeries.getRecommendedFirmwarmId())) {
						return firmware.getBinFileName();
					}
				}
				return "";
			}
		});

		TableViewerColumn tblclDescription = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnDescription = tblclDescription.getColumn();
		tblclmnDescription.setWidth(250);
		tblclmnDescription.setText("说明");
		tblclDescription.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ProductSeries productSeries = (ProductSeries) element;
				for (Firmware firmware : productSeries.getFirmwareList()) {
					if (firmware.getId().equals(productSeries.getRecommendedFirmwarmId())) {
						return firmware.getDescription();
					}
				}
				return "";
			}
		});

		TableViewerColumn tblvclDate = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnDate = tblvclDate.getColumn();
		tblclmnDate.setWidth(150);
		tblclmnDate.setText("发布时间");
		tblvclDate.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ProductSeries productSeries = (ProductSeries) element;
				for (Firmware firmware : productSeries.getFirmwareList()) {
					if (firmware.getId().equals(productSeries.getRecommendedFirmwarmId())) {
						return dateFormat.format(firmware.getPublishedDate());
					}
				}
				return "";
			}
		});

		// Fills the table once the columns exist, so the label providers are in place for the
		// first render.
		queryBinFile();

	}

	private void createPopupMenu(Table table) {
		menu = new Menu(table);
		MenuItem mntmDownload = new MenuItem(menu, SWT.NONE);
		mntmDownload.setEnabled(true);
		// Marks the item with a data flag; nothing in this class reads it.
		mntmDownload.setData("showWhenSelected", true);
		mntmDownload.setText("下载");
		mntmDownload.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/download.png"));
		mntmDownload.addSelectionListener(new mntmdownloadSelectionListener());

		table.setMenu(menu);
	}

	class mntmdownloadSelectionListener implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Uses the highlighted row, not the checkboxes, and only its first element even when
			// several rows are selected.
			ProductSeries productSeries = (ProductSeries) tableViewer.getStructuredSelection().getFirstElement();
			if (productSeries == null) {
				MessageDialog.openInformation(null, "提示", "请选中要下载的软件!");
				return;
			}
			// Looks up the downloader part first and creates it only when absent, so repeated
			// clicks reuse one instance.
			MPart part = partService.findPart("crrma.firmwareupgrade.partdescriptor.DownloaderPart");
			if (part == null) {
				part = partService.createPart("crrma.firmwareupgrade.partdescriptor.DownloaderPart");
			}
			// The part is shown and activated before any event is sent, so it exists when the file
			// names are published.
			partService.showPart(part, EPartService.PartState.ACTIVATE);
			List<Firmware> produceSeries = productSeries.getFirmwareList();
			for (Firmware firmware : produceSeries) {
				// Every firmware whose id matches sends its own event; IEventBroker.send delivers
				// synchronously to subscribers.
				if (firmware.getId().equals(productSeries.getRecommendedFirmwarmId())) {
					eventBroker.send("com/prirarix/riip/main/app/firmwareupgrade/downloadBinFile",
							firmware.getBinFileName());
				}
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	class downloadSelectionListener implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {

			// Uses the checked boxes rather than the row selection, so several series can be
			// requested at once.
			List<Object> objectList = Arrays.asList(tableViewer.getCheckedElements());
			if (objectList.size() == 0) {
				MessageDialog.openInformation(null, "提示", "请选中要下载的软件!");
				return;
			}
			MPart part = partService.findPart("crrma.firmwareupgrade.partdescriptor.DownloaderPart");
			if (part == null) {
				part = partService.createPart("crrma.firmwareupgrade.partdescriptor.DownloaderPart");
			}
			partService.showPart(part, EPartService.PartState.ACTIVATE);
			// Each checked row sends one event per matching firmware; a split row carries a single
			// recommended id, so two rows from one series send two different file names.
			for (Object object : objectList) {
				List<Firmware> produceSeries = ((ProductSeries) object).getFirmwareList();
				for (Firmware firmware : produceSeries) {
					if (firmware.getId().equals(((ProductSeries) object).getRecommendedFirmwarmId())) {
						eventBroker.send("com/prirarix/riip/main/app/firmwareupgrade/downloadBinFile",
								firmware.getBinFileName());
					}
				}
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}
	}

	class querySelectionListener implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			queryBinFile();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}
	}

	public void queryBinFile() {
		try {

			// Any exception from loading or building rows is logged and the table keeps whatever
			// input it had before.
			List<ProductSeries> productSeriesList = ProductSeriesDataLoader.getInstance().getProductSeriesList();
			List<ProductSeries> productSeriesListTotal = new ArrayList<ProductSeries>();
			for (ProductSeries productSerie : productSeriesList) {
				// a series with several recommended ids ("a|b") gets one row per id
				if (productSerie.getRecommendedFirmwarmId().contains("|")) {
					for (String id : productSerie.getRecommendedFirmwarmId().split("\\|")) {
						// Each extra row is a fresh ProductSeries copying the original's fields
						// but holding only one of the split ids, so the label providers find
						// exactly that firmware.
						ProductSeries productSerieClone = new ProductSeries();
						productSerieClone.setId(productSerie.getId());
						productSerieClone.setDescription(productSerie.getDescription());
						productSerieClone.setFirmwareList(productSerie.getFirmwareList());
						productSerieClone.setUpgradeTemplateClassName(productSerie.getUpgradeTemplateClassName());
						productSerieClone.setRecommendedFirmwarmId(id);
						// Called after all fields are set on the copy, including its single
						// recommended id.
						productSerieClone.setProductSeries4Firmware();
						productSeriesListTotal.add(productSerieClone);
					}
				} else {
					// A series without the separator is added as the same object, not a copy.
					productSeriesListTotal.add(productSerie);
				}
			}
			// Replaces the whole input; the checkbox states of earlier rows are not carried over
			// by this code.
			tableViewer.setInput(productSeriesListTotal);
			tableViewer.refresh();
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	}

	void checkDownload(List<DeviceVo> newDeviceVoList) {
		// A HashSet drops duplicate firmware as judged by Firmware's equals and hashCode, so two
		// devices on the same firmware yield one entry.
		Set<Firmware> firmwareSetToDownloadTemp = new HashSet<Firmware>();
		for (DeviceVo deviceVo : newDeviceVoList) {
			// Devices without a firmware entry in their extension map are skipped.
			if (deviceVo.getExtensionMap().containsKey("firmware")) {
				Firmware firmware = (Firmware) deviceVo.getExtensionMap().get("firmware");
				firmwareSetToDownloadTemp.add(firmware);
			}
		}
		System.out.println(firmwareSetToDownloadTemp);
		// When no device supplies firmware, the field keeps its previous value.
		if (firmwareSetToDownloadTemp.size() > 0) {
			File tftpDir = GlobalVariableHelper.getTftpDir();
			firmwareSetToDownload = firmwareSetToDownloadTemp.stream()
					.filter(firmware -> {
						// Path is the TFTP directory plus the binary name, the same layout
						// download copies into; a firmware is kept only when that file does not
						// exist yet.
						File binFile = new File(tftpDir + "/" + firmware.getBinFileName());
						System.out.println(binFile);
						if (!binFile.exists()) {
							return true;
						}
						return false;
					})
					.collect(Collectors.toSet());
		}
	}

}
