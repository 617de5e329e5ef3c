/*
 * Decodes a TFTP read request from a received datagram into a filename, a transfer mode, optional
 * blksize, timeout and tsize values, and the sender's address and port. The payload after the two
 * opcode bytes is split at zero bytes. The first two pieces are the filename and the mode. Later
 * pieces are scanned as option name and value pairs, and parseOptionValue checks each value
 * against a range.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

//                 2 bytes    string   1 byte     string   1 byte
//                 ------------------------------------------------
//                | Opcode  | Filename |   0  |   Mode   |   0  |
//                 ------------------------------------------------
//
//               a standard RRQ packet:
//
//                 +-------+---~~---+---+---~~---+---+
//                 |  01   |filename| 0 |  mode  | 0 |
//                 +-------+---~~---+---+---~~---+---+
//
//               an RRQ packet for a variant of TFTP:
//
//                 +-------+---~~---+---+---~~---+---+---~~---+---+---~~---+---+
//                 |  01   |filename| 0 |  mode  | 0 | opt1 | 0 | value1 | 0 | ...
//                 +-------+---~~---+---+---~~---+---+---~~---+---+---~~---+---+
//
//                  Figure 5-1:  Read or write request packet
public class TftpReadRequetPackage extends TftpPackage{

    private String mode = "octet";
    private String filename;
    /**
     * Each option stays null when it is absent, unparseable or out of range.
     */
    private Integer blksize = null;
    private Integer timeout = null;
    private Integer tsize = null;

    public TftpReadRequetPackage(DatagramPacket datagramPacket) {
        byte[] data = datagramPacket.getData();
        if(TftpOpcode.get(data[1])!= TftpOpcode.RRQ){
            throw new RuntimeException("构建RRQ包失败");
        }
        // The whole backing buffer is decoded from offset 2; zero bytes after the request become
        // trailing empty strings, which split drops.
        String str = new String(data, 2, data.length - 2, StandardCharsets.US_ASCII);

        // e.g. the bytes fw.bin, 0, octet, 0, blksize, 0, 1024, 0 split into fw.bin, octet,
        // blksize and 1024, giving blksize 1024.
        String[] strs = str.split("\0");
        if(strs.length < 2){
            throw new RuntimeException("构建RRQ包失败");
        }
        this.filename = strs[0];
        this.mode = strs[1];

        Arrays.asList(strs);
        // i advances by one, so every piece from index 2 is tried as a name against the piece
        // after it. A final name with no value is skipped, names match case-sensitively, and a
        // repeated option keeps its last value.
        for(int i = 2 ; i + 1 < strs.length; i++) {
            if(strs[i].equals("blksize")){
                this.blksize = parseOptionValue(strs[i+1], 8, 65464);
            }
            if(strs[i].equals("timeout")){
                this.timeout = parseOptionValue(strs[i+1], 1, 255);
            }
            if(strs[i].equals("tsize")){
                this.tsize = parseOptionValue(strs[i+1], 0, Integer.MAX_VALUE);
            }
        }

        // Replies are addressed to the sender of this datagram.
        this.address = datagramPacket.getAddress();
        this.port = datagramPacket.getPort();
    }

    /**
     * Trims and parses a decimal value and returns it only if it lies within min..max inclusive,
     * otherwise null; e.g. with 8..65464, 1468 is kept, while 70000 and abc both give null.
     */
    private static Integer parseOptionValue(String value, int min, int max) {
        try {
            int parsed = Integer.parseInt(value.trim());
            return (parsed >= min && parsed <= max) ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getFilename() {
        return filename;
    }

    /**
     * The filename and mode setters return this for chaining, unlike the void option setters.
     */
    public TftpReadRequetPackage setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public String getMode() {
        return mode;
    }

    public TftpReadRequetPackage setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public Integer getBlksize() {
        return blksize;
    }

    public void setBlksize(Integer blksize) {
        this.blksize = blksize;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getTsize() {
        return tsize;
    }

    public void setTsize(Integer tsize) {
        this.tsize = tsize;
    }

    @Override
    protected DatagramPacket toDatagramPackage() throws IOException {
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TftpReadRequetPackage {");
        sb.append(" mode='").append(mode).append('\'');
        sb.append(", filename='").append(filename).append('\'');
        sb.append(", blksize=").append(blksize);
        sb.append(", timeout=").append(timeout);
        sb.append(", tsize=").append(tsize);
        sb.append('}');
        return sb.toString();
    }
}
