/*
 * Writer that flushes after every write so each command reaches the stream at once.
 */
package com.prirarix.riip.core.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.nio.charset.Charset;

public class RiipOutputStreamWriter extends OutputStreamWriter {
    private OutputStream out;
    private Charset charset;

    public RiipOutputStreamWriter(OutputStream out, Charset charset) {
        super(out, charset);
    }

    /**
     * Appends only "\n". A write or flush failure is printed as a stack trace and not thrown.
     */
    public void println(String command) {
        try {
            super.write(command + "\n");
            super.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any write or flush failure is rethrown as a SocketException with no message and no cause.
     */
    public void print(String command) throws SocketException {
        try {
            super.write(command);
            super.flush();
        } catch (Exception e) {
            throw new SocketException();
        }
    }

}
