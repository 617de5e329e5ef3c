/*
 * STAND-IN FOR REAL NETWORK SWITCHES, written for RIIP tests and demos.
 * This is not switch firmware and not part of the RIIP program: it imitates the
 * Cisco/RGOS-like command line that RIIP's inspection plug-ins talk to
 * (see stubs/switch/README.md).
 */
package com.prirarix.riip.stubs.switchstandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

/**
 * Firmware on the simulated switch: fetching files from a TFTP server (RIIP's), checking them,
 * upgrading and rebooting, with the dialogue RIIP's upgrade templates and MCU plan expect
 * (plugin-format.md §3.2).
 * <p>
 * A firmware file of the stand-ins (stubs/server/data/firmware) is an image with a text head:
 * <pre>
 * RIIP-STANDIN-IMAGE
 * version=S29_RGOS 11.4(1)B12P8      (or mcu=214 for a PoE controller image)
 * length=3997                        (bytes after the empty line)
 * md5=...                            (lowercase hex MD5 of those bytes)
 *
 * &lt;bytes&gt;
 * </pre>
 * The switch checks length and MD5 before it installs an image; after the reboot it runs the
 * image's version.
 */
final class Upgrade {

    /** Seconds a reboot takes (RIIP's MCU plan logs in again 10 s after "reload"). */
    static final int REBOOT_SECONDS = 8;
    /** Pause between two "Upgrade processing" messages, and their number. */
    private static final long STEP_MILLIS = 4000;
    private static final int STEPS = 10;
    /** TFTP: wait per packet and retries before the transfer fails. */
    private static final Duration TFTP_TIMEOUT = Duration.ofSeconds(2);
    private static final int TFTP_RETRIES = 3;

    /** An image after its check. */
    static final class Image {
        String version;
        int mcu;
    }

    /** A running transfer or upgrade; Ctrl-C cancels it. */
    private static final class Job implements Runnable {
        volatile boolean cancelled;
        volatile TFTPClient tftp;

        @Override
        public void run() {
            cancelled = true;
            TFTPClient t = tftp;
            if (t != null) {
                t.close();
            }
        }
    }

    // ---- upgrade download tftp://host/file ---------------------------------------------------

    /** Fetches an image, checks it, installs it and reboots into it. */
    static void download(CliSession s, String url, List<String> out) {
        URI uri = tftpUri(url);
        if (uri == null) {
            out.add(Commands.INVALID);
            return;
        }
        String name = fileName(uri);
        s.ask("Upgrade the device must be auto-reset after finish, are you sure upgrading now?[Y/N]:", true, answer -> {
            if (!answer.trim().equalsIgnoreCase("y")) {
                return;
            }
            s.print("Press Ctrl+C to quit\r\nCopy to flash:/" + name + " ...\r\n");
            Job job = new Job();
            s.startJob(job);
            background(s, () -> {
                byte[] data;
                try {
                    data = fetch(s, uri, job);
                } catch (IOException e) {
                    s.jobOutput("\r\n%Error: Tftp failed, download file failed (" + e.getMessage() + ")\r\n");
                    s.endJob();
                    return;
                }
                s.device().putFile("flash", name, data);
                s.jobOutput("\r\nTransmission success, file length " + data.length + "\r\n");
                install(s, data, job);
            });
        });
    }

    /** Checks an image on flash and installs it: progress messages, then the reboot into it. */
    private static void install(CliSession s, byte[] data, Job job) {
        Image image;
        try {
            image = check(data);
        } catch (IOException e) {
            s.jobOutput("%UPGRADE-3-ERROR: FAIL, " + e.getMessage() + "\r\n");
            s.endJob();
            return;
        }
        if (image.version == null) {
            s.jobOutput("%UPGRADE-3-ERROR: FAIL, not a system image (PoE controller images: upgrade poe)\r\n");
            s.endJob();
            return;
        }
        if (image.version.replace(" ", "").equalsIgnoreCase(s.device().softwareVersion().replace(" ", ""))) {
            s.jobOutput("%UPGRADE-4-WARN: SKIPPED, version same\r\n");
            s.endJob();
            return;
        }
        s.jobOutput("Begin to upgrade...\r\n");
        for (int i = 1; i <= STEPS; i++) {
            if (!sleep(STEP_MILLIS, job)) {
                s.jobOutput("%UPGRADE-3-ERROR: FAIL, upgrade canceled\r\n");
                s.endJob();
                return;
            }
            s.jobOutput("%UPGRADE-6-INFO: Upgrade processing is " + (i * 100 / STEPS) + "%\r\n");
        }
        sleep(1000, null);
        s.jobOutput("%UPGRADE-6-INFO: Upgrade info [OK]\r\n");
        sleep(1000, null);
        s.jobOutput("%UPGRADE-6-INFO: SUCCESS, the device reloads to run " + image.version + "\r\n");
        sleep(5000, null);
        s.device().reboot(REBOOT_SECONDS, image.version);
    }

    // ---- copy tftp://host/file tmp | flash:/file ----------------------------------------------

    /** Copies a file from a TFTP server to tmp or flash (asking before it overwrites a flash file). */
    static void copy(CliSession s, String url, String destination, List<String> out) {
        URI uri = tftpUri(url);
        String store = destination.toLowerCase(Locale.ROOT).startsWith("flash:") ? "flash"
                : destination.toLowerCase(Locale.ROOT).startsWith("tmp") ? "tmp" : null;
        if (uri == null || store == null) {
            out.add(Commands.INVALID);
            return;
        }
        String name = store.equals("flash") && destination.replaceFirst("(?i)^flash:/?", "").length() > 0
                ? destination.replaceFirst("(?i)^flash:/?", "") : fileName(uri);
        if (store.equals("flash") && s.device().file(store, name) != null) {
            s.ask("File exists, overwrite? [Y/N]:", true, answer -> {
                if (answer.trim().equalsIgnoreCase("y")) {
                    copyNow(s, uri, store, name);
                }
            });
        } else {
            copyNow(s, uri, store, name);
        }
    }

    private static void copyNow(CliSession s, URI uri, String store, String name) {
        s.print("Press Ctrl+C to quit\r\n");
        Job job = new Job();
        s.startJob(job);
        background(s, () -> {
            try {
                byte[] data = fetch(s, uri, job);
                s.device().putFile(store, name, data);
                s.jobOutput("\r\nCopy success.\r\n");
            } catch (IOException e) {
                s.jobOutput("\r\n%Error: Copy failed, Tftp failed (" + e.getMessage() + ")\r\n");
            }
            s.endJob();
        });
    }

    // ---- upgrade flash:file | upgrade poe tmp:file ----------------------------------------------

    /** Installs a system image from flash or tmp, then reboots into it. */
    static void upgradeFile(CliSession s, String file, List<String> out) {
        String store = file.toLowerCase(Locale.ROOT).startsWith("tmp:") ? "tmp" : "flash";
        String name = file.replaceFirst("(?i)^(flash|tmp):/?", "");
        byte[] data = s.device().file(store, name);
        if (data == null) {
            out.add("%Error: " + store + ":" + name + " does not exist");
            return;
        }
        s.ask("Upgrade the device must be auto-reset after finish, are you sure upgrading now?[Y/N]:", true, answer -> {
            if (!answer.trim().equalsIgnoreCase("y")) {
                return;
            }
            // the prompt comes back at once; the upgrade goes on and tells how it goes
            s.print(s.prompt());
            Job job = new Job();
            s.startJob(job);
            background(s, () -> {
                sleep(1000, null);
                s.jobOutput("\r\n%UPGRADE-6-INFO: ^_^ Begin to upgrade " + store + ":" + name + "\r\n");
                install(s, data, job);
            });
        });
    }

    /** Upgrades the PoE controller (MCU) from an image on tmp. */
    static void upgradePoe(CliSession s, String file, List<String> out) {
        String name = file.replaceFirst("(?i)^(tmp|flash):/?", "");
        String store = file.toLowerCase(Locale.ROOT).startsWith("flash:") ? "flash" : "tmp";
        byte[] data = s.device().file(store, name);
        if (s.device().mcu() <= 0) {
            out.add("%Error: no PoE controller on this device");
            return;
        }
        if (data == null) {
            out.add("%Error: " + store + ":" + name + " does not exist");
            return;
        }
        Image image;
        try {
            image = check(data);
        } catch (IOException e) {
            out.add("%Error: mcu upgrade fail, " + e.getMessage());
            return;
        }
        if (image.mcu <= 0) {
            out.add("%Error: mcu upgrade fail, not a PoE controller image");
            return;
        }
        if (image.mcu == s.device().mcu()) {
            out.add("PoE mcu version is same, no need to upgrade");
            return;
        }
        Job job = new Job();
        s.startJob(job);
        background(s, () -> {
            for (int i = 0; i < 5; i++) {
                if (!sleep(1000, job)) {
                    s.jobOutput("\r\n%Error: mcu upgrade fail, canceled\r\n");
                    s.endJob();
                    return;
                }
                s.jobOutput("%*******\r\n");
            }
            sleep(1000, null);
            s.device().mcuAfterReload(image.mcu);
            s.jobOutput("mcu upgrade success, it runs after the next reload\r\n");
            s.endJob();
        });
    }

    // ---- reload ---------------------------------------------------------------------------------

    static void reload(CliSession s, List<String> out) {
        s.ask("Reload system?(Y/N):", true, answer -> {
            if (answer.trim().equalsIgnoreCase("y")) {
                s.print("System is rebooting...\r\n\r\nPress RETURN to get started\r\n");
                s.close();
                s.device().reboot(REBOOT_SECONDS, null);
            }
        });
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** tftp://host/file as typed, or null. */
    private static URI tftpUri(String url) {
        try {
            URI uri = new URI(url.replace(" ", "%20").replace("(", "%28").replace(")", "%29"));
            if (!"tftp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || fileName(uri).isEmpty()) {
                return null;
            }
            return uri;
        } catch (Exception e) {
            return null;
        }
    }

    private static String fileName(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /** Reads a file from the TFTP server (octet mode), printing '!' per KB as a switch does. */
    private static byte[] fetch(CliSession s, URI uri, Job job) throws IOException {
        TFTPClient tftp = new TFTPClient();
        tftp.setDefaultTimeout(TFTP_TIMEOUT);
        tftp.setMaxTimeouts(TFTP_RETRIES);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        OutputStream marks = new OutputStream() {
            int marksPrinted;

            @Override
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                data.write(b, off, len);
                StringBuilder sb = new StringBuilder();
                while (marksPrinted < data.size() / 1024) {
                    marksPrinted++;
                    sb.append(marksPrinted % 64 == 0 ? "!\r\n" : "!");
                }
                if (sb.length() > 0) {
                    s.jobOutput(sb.toString());
                }
            }
        };
        int port = uri.getPort() > 0 ? uri.getPort() : s.device().tftpPort();
        s.log("tftp get " + fileName(uri) + " from " + uri.getHost() + ":" + port);
        try {
            job.tftp = tftp;
            tftp.open();
            if (job.cancelled) {
                throw new IOException("canceled");
            }
            tftp.receiveFile(fileName(uri), TFTP.BINARY_MODE, marks, InetAddress.getByName(uri.getHost()), port);
        } catch (IOException e) {
            throw job.cancelled ? new IOException("canceled") : e;
        } finally {
            job.tftp = null;
            tftp.close();
        }
        if (job.cancelled) {
            throw new IOException("canceled");
        }
        return data.toByteArray();
    }

    /** Checks an image: its head, the length and the MD5 of what follows it. */
    static Image check(byte[] data) throws IOException {
        int end = -1;
        for (int i = 0; i + 1 < data.length && i < 4096; i++) {
            if (data[i] == '\n' && data[i + 1] == '\n') {
                end = i;
                break;
            }
        }
        String head = end < 0 ? "" : new String(data, 0, end, StandardCharsets.US_ASCII);
        if (!head.startsWith("RIIP-STANDIN-IMAGE\n")) {
            throw new IOException("invalid image file");
        }
        Image image = new Image();
        long length = -1;
        String md5 = "";
        for (String line : head.split("\n")) {
            int eq = line.indexOf('=');
            String key = eq < 0 ? line : line.substring(0, eq);
            String value = eq < 0 ? "" : line.substring(eq + 1).trim();
            try {
                switch (key) {
                case "version": image.version = value; break;
                case "mcu": image.mcu = Integer.parseInt(value); break;
                case "length": length = Long.parseLong(value); break;
                case "md5": md5 = value; break;
                default: break;
                }
            } catch (NumberFormatException e) {
                throw new IOException("invalid image file");
            }
        }
        int start = end + 2;
        if (data.length - start != length) {
            throw new IOException("the image file is damaged (size " + (data.length - start) + ", expected " + length + ")");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data, start, data.length - start);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            if (!hex.toString().equalsIgnoreCase(md5)) {
                throw new IOException("the image file is damaged (md5 " + hex + ", expected " + md5 + ")");
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return image;
    }

    private static void background(CliSession s, Runnable r) {
        Thread t = new Thread(r, "switch-standin-" + s.device().getId() + "-upgrade");
        t.setDaemon(true);
        t.start();
    }

    /** Sleeps; false when the job was canceled meanwhile. */
    private static boolean sleep(long millis, Job job) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (job != null && job.cancelled) {
                return false;
            }
            try {
                Thread.sleep(Math.min(100, end - System.currentTimeMillis() + 1));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return job == null || !job.cancelled;
    }

    private Upgrade() {
    }
}
