/*
 * Prints a greeting to standard output each time an instance is constructed.
 */
package com.prirarix.riip.main.app.ui.common;

public class BaseUI {

	public BaseUI() {
		System.out.println("hello world!");
		
	}
	
}
