/*
 * Builds an H2 connection pool the first time the service is requested and caches it in a static
 * field, so every bundle and every later factory instance gets the same DataSource. Settings come
 * from jdbc.properties on the classpath. Only the url is chosen at run time, from the default
 * locale's language and the database files found under the working directory.
 */
package com.prirarix.riip.main.datasource;

import com.prirarix.riip.main.datasource.ext.MyBasicDataSourceFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceServiceFactory implements ServiceFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceServiceFactory.class);
	
	 private static DataSource _dataSource = null;  
	 
	 
	 public Object getService(Bundle bundle, ServiceRegistration reg) {  
	        if(_dataSource != null){  
	            return _dataSource;  
	        }else{  
	      
	            Properties properties = new Properties();  
	            try{
	                InputStream in = Activator.class.getResourceAsStream("/jdbc.properties");    
	                properties.load(in); 
	                String lang = Locale.getDefault().getLanguage();
	                
	                // For example, if the language is fr, the pool uses health_fr when
	                // ./workspace/db/health_fr.mv.db exists and health_en otherwise. Chinese uses
	                // the unsuffixed health database.
	                if (lang.equals("zh")) {
	                	properties.put("url", "jdbc:h2:./workspace/db/health;mode=mysql;");
					} else {
						//先判断是否存在对应语言的数据库，如果不存在使用基础数据库health_en;
						File f = new File(System.getProperty("user.dir")+"/workspace/db/health_"+lang+".mv.db");
						if (f.exists()) {
							properties.put("url", "jdbc:h2:./workspace/db/health_"+lang+";mode=mysql;");
						}else {
							properties.put("url", "jdbc:h2:./workspace/db/health_en;mode=mysql;");
						}
					}
	                
	                
	                _dataSource = MyBasicDataSourceFactory.createDataSource(properties);  
	                System.out.println(_dataSource);
	                return _dataSource;  
	            }catch (Exception e) {
	            	// Any failure returns null and leaves the cache empty, so the next request
	            	// tries again. This includes a missing jdbc.properties, because loading from a
	            	// null stream throws.
	            	System.out.println("datasource service factory registered unsuccessfully");
	            	LOGGER.error("数据服务工程注册不成功", e);
	                return null;  
	            }  
	        }  
	  
	    }
	 
	 
	 public void ungetService(Bundle bundle, ServiceRegistration reg, Object service) {
		 
	 }
}
