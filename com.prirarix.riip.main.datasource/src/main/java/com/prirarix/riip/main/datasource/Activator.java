/*
 * Registers a DataSource service factory when the OSGi bundle starts and keeps the bundle context
 * in a static field until stop clears it.
 */
package com.prirarix.riip.main.datasource;

import java.util.Properties;

import javax.sql.DataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;

public class Activator implements BundleActivator { 

	 private static BundleContext context; 

     static BundleContext getContext() { 

             return context; 

     } 

     //初始化服务  
     public void start(BundleContext bundleContext) throws Exception {  
    	 
    	 Activator.context = bundleContext; 

         Properties properties = new Properties();  
         try {
	         ServiceFactory serviceFactory = null;  
	         serviceFactory = new DatasourceServiceFactory();  
	         // Registering a ServiceFactory rather than a DataSource means the pool is built only
	         // when a bundle first asks for the service. The null argument means no service
	         // properties.
	         bundleContext.registerService(DataSource.class.getName(), serviceFactory, null);  
	         System.out.println("datasource service registered successfully");
	      }catch (Exception e) {
	    		 System.out.println("datasource service registered unsuccessfully");
		  }    
    	 
     }  
     public void stop(BundleContext bundleContext) throws Exception {  
    	 Activator.context = null; 
     }  

}
