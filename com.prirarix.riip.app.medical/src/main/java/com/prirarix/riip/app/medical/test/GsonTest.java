/*
 * Empty entry point; running it does nothing.
 */
package com.prirarix.riip.app.medical.test;

public class GsonTest {

	public static void main(String[] args) {
	}

}
