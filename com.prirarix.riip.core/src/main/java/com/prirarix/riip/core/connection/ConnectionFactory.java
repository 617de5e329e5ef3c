/*
 * Chooses a Connection implementation from the URI scheme and returns it.
 */
package com.prirarix.riip.core.connection;

import java.net.URI;

/**
 * Connection接口的产生器工厂
 */

public class ConnectionFactory {

    /**
     * The schemes telnet and ssh must match exactly. Any scheme containing "serial", such as
     * "rxserial", selects the serial port. Other schemes return null, and a URI with no scheme
     * fails at getScheme().equals.
     */
    public static Connection create(URI uri) {
        Connection connection = null;
        String protocol = uri.getScheme();
        if (protocol.equals("telnet")) {
            connection = new TelnetConnection(uri);
        } else if (protocol.equals("ssh")) {
            connection = new SshConnection(uri);
        } else if (protocol.contains("serial")) {
            connection = new SerialConnection(uri);
        } else {
            connection = null;
        }
        return connection;
    }
}
