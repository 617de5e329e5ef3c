/*
 * Starts a TFTP server that serves one fixed local directory, after setting up basic log4j console
 * logging.
 */
package com.prirarix.riip.main.app.firmwareupgrade.test;

import com.prirarix.riip.firmwareupgrade.core.misc.tftp.server.TftpServer;

import java.io.File;

import org.apache.log4j.BasicConfigurator;

public class TftpServerTest {

	@SuppressWarnings("resource")
	public static void main(String[] args) throws Exception {

		BasicConfigurator.configure();
		
		File dir = new File("D:/Program/riip/riip-main/com.prirarix.riip.main.app/workspace/firmware-upgrade/tftp");
		// Port 69 is the well-known TFTP port.
		TftpServer tftpServer = new TftpServer(dir, 69);
		tftpServer.start();
	}

}
