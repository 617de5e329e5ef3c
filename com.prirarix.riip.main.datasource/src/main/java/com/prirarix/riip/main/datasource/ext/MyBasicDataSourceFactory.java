/*
 * Builds a pooled data source from properties, then runs the bundled /schema.sql through H2's
 * RunScript on one connection before returning the data source.
 */
package com.prirarix.riip.main.datasource.ext;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.h2.tools.RunScript;

public class MyBasicDataSourceFactory {

	/**
	 * 按 jdbc.properties 的配置创建连接池，并在数据库中建好程序所用的表（已有的表保持不变）
	 */
	public static DataSource createDataSource(Properties properties) throws Exception {
		MyBasicDataSource dataSource = new MyBasicDataSource();
		// Each property key is set as the bean property of the same name, e.g. a "url" key sets a
		// url property. The raw Map cast passes the Properties object to populate.
		BeanUtils.populate(dataSource, (Map) properties);
		try (Connection conn = dataSource.getConnection();
				Reader schema = new InputStreamReader(
						MyBasicDataSourceFactory.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8)) {
			// The connection is closed once the script finishes, before the data source is
			// returned.
			RunScript.execute(conn, schema);
		}
		return dataSource;
	}
}
