/*
 * Connects to the URI's host and port with a Commons Net TelnetClient and wraps its streams in the
 * inherited reader and writer, using the charset from the URI.
 */
package com.prirarix.riip.core.connection;

import com.prirarix.riip.core.exception.RiipConnectionException;
import com.prirarix.riip.core.io.RiipInputStreamReader;
import com.prirarix.riip.core.io.RiipOutputStreamWriter;
import com.prirarix.riip.core.utils.URIUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelnetConnection extends Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger(TelnetConnection.class);
    /**
     * Created along with the object and shared by open() and close().
     */
    private TelnetClient telnet = new TelnetClient();

    public TelnetConnection(URI uri) {
        super(uri);
    }

    @Override
    public void open() throws RiipConnectionException {
        try {
            // Must be set before connect; it limits the socket connect to 15000 ms.
            telnet.setConnectTimeout(15000);
            telnet.connect(uri.getHost(), uri.getPort());

            Charset charset = URIUtil.getEncoding(uri);
            reader = new RiipInputStreamReader(telnet.getInputStream(), charset);
            writer = new RiipOutputStreamWriter(telnet.getOutputStream(), charset);

        } catch (Exception exp) {
            // Any failure, such as an unreachable host or an invalid port, is logged and rethrown
            // as RiipConnectionException.
            LOGGER.error("telnet连接异常", exp);
            throw new RiipConnectionException("telnet连接异常", exp);
        }
    }

    @Override
    public void close() {
        // The base close runs first. An IOException from disconnect is then logged and not
        // rethrown.
        super.close();
        try {
            telnet.disconnect();
        } catch (IOException e) {
            LOGGER.error("telnet关闭失败", e);
        }
    }

}
