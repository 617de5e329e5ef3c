package com.prirarix.riip.tests;

import java.io.File;
import java.util.Properties;

import javax.sql.DataSource;

import com.prirarix.riip.main.datasource.ext.MyBasicDataSourceFactory;

/** The program's DataSource as 010 makes it (MyBasicDataSourceFactory runs the schema), on an H2 database of a test's own. */
final class TestDatabase {

	/**
	 * Static use only; no instances.
	 */
	private TestDatabase() {
	}

	/** the database health in dir */
	static DataSource open(File dir) throws Exception {
		Properties properties = new Properties();
		properties.put("driverClassName", "org.h2.Driver");
		properties.put("username", "sa");
		properties.put("password", "");
		// The absolute path keeps the H2 file "health" inside dir; mode=mysql makes H2 accept
		// MySQL syntax.
		properties.put("url", "jdbc:h2:" + dir.getAbsolutePath() + "/health;mode=mysql;");
		return MyBasicDataSourceFactory.createDataSource(properties);
	}
}
