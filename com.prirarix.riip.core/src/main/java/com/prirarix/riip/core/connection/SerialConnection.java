/*
 * Opens a serial port named by the URI at a fixed line setting and wraps its streams in the
 * charset-aware reader and writer inherited from Connection. open() must succeed before those
 * streams are used. close() runs the base close first and then releases the port.
 */
package com.prirarix.riip.core.connection;

import com.prirarix.riip.core.io.RiipInputStreamReader;
import com.prirarix.riip.core.io.RiipOutputStreamWriter;
import com.prirarix.riip.core.utils.URIUtil;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.net.URI;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 串口连接
 * 
 */
public class SerialConnection extends Connection {

    private final static Logger logger = LoggerFactory.getLogger(SerialConnection.class);

    /**
     * Set by open(). It stays null if opening fails before the port is obtained, and close()
     * checks for that.
     */
    SerialPort serialPort;// 创建一个串口对象，用于传值

    public SerialConnection(URI uri) {
        super(uri);
    }

    @Override
    public void open() {
        // The number of milliseconds CommPortIdentifier.open waits for the port when another owner
        // holds it.
        int timeout = 30000;
        int frequency = 9600;
        try {
            String portId = URIUtil.getComPort(uri);
            CommPortIdentifier portIdentiy = null;
            portIdentiy = CommPortIdentifier.getPortIdentifier(portId);
            serialPort = (SerialPort) portIdentiy.open("Serial_Communication", timeout);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            // Sets 9600 baud, 8 data bits, 1 stop bit and parity value 0; flow control was turned
            // off on the line above.
            serialPort.setSerialPortParams(frequency, 8, 1, 0);


            /*init reader and writer*/
            Charset charset = URIUtil.getEncoding(uri);
            reader = new RiipInputStreamReader(serialPort.getInputStream(), charset);
            writer = new RiipOutputStreamWriter(serialPort.getOutputStream(), charset);

            // Two CRLF line endings are sent and flushed right after opening, before any caller
            // writes.
            writer.print("\r\n");
            writer.print("\r\n");
            writer.flush();

            logger.info("console波特率为：：" + frequency);

        } catch (Exception e) {
            // Any failure here, including an unknown port name, is logged and rethrown as an
            // unchecked IllegalStateException, not as RiipConnectionException like the telnet and
            // SSH connections.
            logger.error("console初始化异常", e);
            throw new IllegalStateException("console初始化异常", e);
        }
    }


    @Override
    public void close() {
        super.close();
        if (serialPort != null) {
            serialPort.close();
        }
    }
}
