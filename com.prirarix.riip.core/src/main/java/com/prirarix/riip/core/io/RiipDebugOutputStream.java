/*
 * Byte buffer that empties itself whenever it is read, so each writeTo or toString call yields
 * only the bytes written since the previous one.
 */
package com.prirarix.riip.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 调试用streamOutput
 *
 */
public class RiipDebugOutputStream extends ByteArrayOutputStream {
    public RiipDebugOutputStream() {
        // Starts with 512 KiB of capacity; the buffer still grows past this.
        super(512 * 1024);
    }

    @Override
    public synchronized void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        super.reset();
    }

    @Override
    public synchronized String toString() {
        // Decodes with the platform default charset; the reset inside this synchronized method
        // clears exactly what was returned.
        String str = super.toString();
        super.reset();
        return str;
    }
}
