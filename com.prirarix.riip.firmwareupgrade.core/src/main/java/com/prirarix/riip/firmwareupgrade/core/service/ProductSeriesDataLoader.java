/*
 * Loads product series definitions from a fixed list of XML classpath resources under
 * /product-series/ and keeps them in a static list shared through the single instance. The first
 * call to getProductSeriesList parses each listed file in list order with
 * ProductSeries.fromInputStream. Later calls return that same cached list.
 */
package com.prirarix.riip.firmwareupgrade.core.service;

import com.prirarix.riip.firmwareupgrade.core.domain.ProductSeries;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductSeriesDataLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProductSeriesDataLoader.class);

	/**
	 * Filled in file order by the first load. Any non-empty list is taken as already loaded.
	 */
	static List<ProductSeries> productSeriesList = new ArrayList<ProductSeries>();
	static List<String> productSeriesFileList = new ArrayList<String>();

	static {
		// The order of these names sets the order in which UpgradeService searches the series.
		productSeriesFileList.add("S29G-E V3.xml");
		productSeriesFileList.add("S57H.xml");
		productSeriesFileList.add("S6000E.xml");
		productSeriesFileList.add("S2910 UP-H.xml");
		productSeriesFileList.add("S2910 G-P.xml");
		productSeriesFileList.add("S1920.xml");
		productSeriesFileList.add("NBS smart.xml");
		productSeriesFileList.add("MCU-Plan.xml");

	}

	private static ProductSeriesDataLoader instance = new ProductSeriesDataLoader();

	public static ProductSeriesDataLoader getInstance() {
		return instance;
	}

	/**
	 * 禁用无参构造方法
	 */
	private ProductSeriesDataLoader() {
		super();
	}

	public List<ProductSeries> getProductSeriesList() {
		// An empty list, whether on first use or after a load that added nothing, triggers a fresh
		// read.
		if (productSeriesList.size() > 0) {
			return productSeriesList;
		}

		InputStream inputSteam;
		ProductSeries productSeries;

		try {
			System.out.println(productSeriesFileList.size());
			for (String file : productSeriesFileList) {
				inputSteam = ProductSeriesDataLoader.class.getResourceAsStream("/product-series/" + file);

				productSeries = ProductSeries.fromInputStream(inputSteam);

				productSeriesList.add(productSeries);
				inputSteam.close();

			}

		} catch (Exception exp) {
			// A failure stops the loop, so the series added before it are still returned.
			LOGGER.error("读取产品系列.xml数据失败！", exp);
		}
		return productSeriesList;
	}

}
