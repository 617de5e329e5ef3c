/*
 * Extends DBCP's BasicDataSource to load the H2 driver class on construction and to show pool
 * usage, meaning active and idle connection counts, in toString, which the factory prints after
 * creating the pool.
 */
package com.prirarix.riip.main.datasource.ext;

import java.sql.SQLFeatureNotSupportedException;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyBasicDataSource extends BasicDataSource {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MyBasicDataSource.class);
    
	public MyBasicDataSource() {
		
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			// A missing driver is only logged, so construction still succeeds.
			LOGGER.error("", e);
		}
	}
	
	@Override
	public java.util.logging.Logger getParentLogger()
			throws SQLFeatureNotSupportedException {
		return null;
	}

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("连接池实例："+super.toString()+"\n");
    	sb.append("  活动的连接数："+super.getNumActive()+"\n");
    	sb.append("  空闲的连接数："+super.getNumIdle()+"\n");
       return sb.toString();
    }
}
