/*
 * Base class for a device link. It holds the target URI and the reader and writer that subclasses
 * create in open(). close() releases the writer and then the reader, each in its own try, so a
 * failure on one is logged and the other is still closed. Nothing is rethrown.
 */
package com.prirarix.riip.core.connection;

import com.prirarix.riip.core.exception.RiipConnectionException;
import com.prirarix.riip.core.io.RiipInputStreamReader;
import com.prirarix.riip.core.io.RiipOutputStreamWriter;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备连接（telnet、ssh、串口）的基类
 * 
 * 子类在open()中建立连接并创建reader、writer，close()中先调用super.close()再断开连接
 */
public abstract class Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

    protected URI uri;

    protected RiipInputStreamReader reader;

    protected RiipOutputStreamWriter writer;

    public Connection(URI uri) {
        this.uri = uri;
    }

    public abstract void open() throws RiipConnectionException;

    public void close() {
        try {
            // The null checks let close() run before open(), or after a failed open(), without
            // error.
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            LOGGER.error("关闭输出流失败", e);
        }
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            LOGGER.error("关闭输入流失败", e);
        }
    }

    public RiipInputStreamReader getReader() {
        return reader;
    }

    public RiipOutputStreamWriter getWriter() {
        return writer;
    }
}
