/*
 * STAND-IN FOR REAL NETWORK SWITCHES, written for RIIP tests and demos.
 * This is not switch firmware and not part of the RIIP program: it imitates the
 * Cisco/RGOS-like command line that RIIP's inspection plug-ins talk to
 * (see stubs/switch/README.md).
 */
package com.prirarix.riip.stubs.switchstandin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in for a set of network switches: one telnet server per device, each on its own
 * loopback address (127.0.0.11, 127.0.0.12, ...), answering from the data in a devices file.
 * <p>
 * From the command line:
 * <pre>
 * java -jar stubs/switch/target/switch-standin.jar [devices.properties] [key=value ...]
 * java -jar stubs/switch/target/switch-standin.jar ctl [--control host:port] set sw2 cpu 95
 * </pre>
 * In a test:
 * <pre>
 * try (SwitchStandIn standIn = SwitchStandIn.start(Paths.get("../stubs/switch/devices.properties"))) {
 *     standIn.device("sw2").set("cpu", "95");
 *     ...
 * }
 * </pre>
 * The devices file: per device {@code <id>.address} (which makes {@code <id>} a device) and
 * the other {@link SwitchDevice} keys; a key without a prefix is the default for all
 * devices ({@code port=23}); {@code control.port} opens the control port on
 * {@code control.address} (default 127.0.0.1); {@code verbose=true} logs sessions.
 */
public final class SwitchStandIn implements Closeable {

    /** The telnet port when the devices file names none. */
    public static final int DEFAULT_PORT = 23;
    /** The control port of the default devices file. */
    public static final int DEFAULT_CONTROL_PORT = 2399;
    /** The default devices file, also packed into the jar under this name. */
    public static final String DEFAULT_DEVICES = "devices.properties";

    private final List<SwitchDevice> devices;
    private final List<Closeable> servers = new ArrayList<>();
    private ServerSocket control;

    private SwitchStandIn(List<SwitchDevice> devices) {
        this.devices = Collections.unmodifiableList(devices);
    }

    /** Starts the devices of a devices file. */
    public static SwitchStandIn start(Path devicesFile) throws IOException {
        return start(load(devicesFile));
    }

    /**
     * Starts the devices of a devices file with all telnet ports set to {@code port}
     * (e.g. a port above 1024 when not allowed to bind 23), without ssh and without
     * control port, so that it does not clash with a stand-in started from the command line.
     */
    public static SwitchStandIn start(Path devicesFile, int port) throws IOException {
        Properties p = load(devicesFile);
        for (String name : p.stringPropertyNames()) {
            if (name.endsWith(".port") || name.endsWith(".sshPort")) {
                p.remove(name);
            }
        }
        p.setProperty("port", String.valueOf(port));
        p.setProperty("sshPort", "0");
        return start(p);
    }

    /** Starts the devices described by properties in the devices-file form. */
    public static SwitchStandIn start(Properties props) throws IOException {
        SwitchStandIn standIn = new SwitchStandIn(devices(props));
        boolean verbose = Boolean.parseBoolean(props.getProperty("verbose", "false"));
        try {
            for (SwitchDevice d : standIn.devices) {
                try {
                    standIn.servers.add(new TelnetServer(d, verbose));
                } catch (IOException e) {
                    throw new IOException("device " + d.getId() + ": cannot listen on " + d.address() + ":" + d.port()
                            + " (" + e.getMessage() + ")" + (d.port() < 1024 ? "; ports below 1024 need root, try port=2323" : ""), e);
                }
                if (d.sshPort() > 0) {
                    try {
                        standIn.servers.add(new SshFront(d, d.sshPort(), verbose));
                    } catch (IOException e) {
                        throw new IOException("device " + d.getId() + ": cannot listen for ssh on " + d.address() + ":"
                                + d.sshPort() + " (" + e.getMessage() + ")", e);
                    }
                }
            }
            String controlPort = props.getProperty("control.port", "").trim();
            if (!controlPort.isEmpty() && Integer.parseInt(controlPort) > 0) {
                standIn.openControl(props.getProperty("control.address", "127.0.0.1").trim(),
                        Integer.parseInt(controlPort));
            }
        } catch (IOException | RuntimeException e) {
            standIn.close();
            throw e;
        }
        return standIn;
    }

    /** The default devices file (switches on 127.0.0.11-13 and 127.0.0.15-16, an access controller on 127.0.0.14), read from the class path. */
    public static Properties defaultDevices() throws IOException {
        try (InputStream in = SwitchStandIn.class.getResourceAsStream("/" + DEFAULT_DEVICES)) {
            if (in == null) {
                throw new IOException(DEFAULT_DEVICES + " is not on the class path");
            }
            return load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** Reads a devices file (UTF-8). */
    public static Properties load(Path devicesFile) throws IOException {
        try (Reader r = Files.newBufferedReader(devicesFile, StandardCharsets.UTF_8)) {
            return load(r);
        }
    }

    private static Properties load(Reader r) throws IOException {
        Properties p = new Properties();
        p.load(r);
        return p;
    }

    /** The devices, ordered by id. */
    public List<SwitchDevice> devices() {
        return devices;
    }

    /**
     * A device by id ({@code sw1}), address ({@code 127.0.0.11}) or current host name
     * ({@code SW1}), to read or change its data while it runs.
     *
     * @throws IllegalArgumentException if there is no such device
     */
    public SwitchDevice device(String name) {
        for (SwitchDevice d : devices) {
            if (d.getId().equals(name) || d.address().equals(name) || d.hostname().equalsIgnoreCase(name)) {
                return d;
            }
        }
        throw new IllegalArgumentException("no device " + name);
    }

    /** Stops listening and ends all sessions. */
    @Override
    public void close() {
        for (Closeable s : servers) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        if (control != null) {
            try {
                control.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private static List<SwitchDevice> devices(Properties props) {
        TreeSet<String> ids = new TreeSet<>();
        for (String name : props.stringPropertyNames()) {
            if (name.endsWith(".address") && !name.equals("control.address")) {
                ids.add(name.substring(0, name.length() - ".address".length()));
            }
        }
        if (ids.isEmpty()) {
            throw new IllegalArgumentException("no devices: the devices file needs <id>.address lines");
        }
        List<String> keys = Arrays.asList(SwitchDevice.KEYS);
        for (String name : props.stringPropertyNames()) {
            int dot = name.indexOf('.');
            if (dot > 0 && ids.contains(name.substring(0, dot)) && !keys.contains(name.substring(dot + 1))) {
                throw new IllegalArgumentException("unknown key " + name + " (known: " + keys + ")");
            }
        }
        List<SwitchDevice> list = new ArrayList<>();
        for (String id : ids) {
            SwitchDevice d = new SwitchDevice(id);
            for (String k : SwitchDevice.KEYS) {
                String v = props.getProperty(id + "." + k, props.getProperty(k));
                if (v != null) {
                    try {
                        d.set(k, v);
                    } catch (RuntimeException e) {
                        throw new IllegalArgumentException(id + "." + k + ": " + e.getMessage(), e);
                    }
                }
            }
            list.add(d);
        }
        return list;
    }

    // ---- control port ---------------------------------------------------------------------------

    private void openControl(String address, int port) throws IOException {
        control = new ServerSocket();
        control.setReuseAddress(true);
        control.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread t = new Thread(() -> {
            while (!control.isClosed()) {
                try {
                    Socket s = control.accept();
                    Thread c = new Thread(() -> controlSession(s), "switch-standin-control");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "switch-standin-control");
        t.setDaemon(true);
        t.start();
    }

    private void controlSession(Socket socket) {
        try (Socket s = socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split("\\s+", 4);
                if (w[0].isEmpty()) {
                    continue;
                }
                if (w[0].equals("quit")) {
                    break;
                }
                try {
                    control(w, out);
                    out.println("OK");
                } catch (RuntimeException e) {
                    out.println("ERROR " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // peer went away
        }
    }

    /** One control command: list | get dev [key] | set dev key value | help. */
    private void control(String[] w, PrintWriter out) {
        switch (w[0]) {
        case "list":
            for (SwitchDevice d : devices) {
                out.println(d.getId() + " " + d.address() + ":" + d.port() + " " + d.hostname() + " cpu="
                        + d.get("cpu") + " memory=" + d.get("memory"));
            }
            break;
        case "get":
            need(w, 2);
            if (w.length > 2) {
                out.println(device(w[1]).get(w[2]));
            } else {
                for (Map.Entry<String, String> e : device(w[1]).values().entrySet()) {
                    out.println(e.getKey() + "=" + e.getValue());
                }
            }
            break;
        case "set":
            need(w, 4);
            device(w[1]).set(w[2], w[3]);
            break;
        case "help":
            out.println("list | get <dev> [key] | set <dev> <key> <value> | quit");
            out.println("keys: " + String.join(" ", SwitchDevice.KEYS) + " interface");
            break;
        default:
            throw new IllegalArgumentException("unknown command " + w[0] + " (try help)");
        }
    }

    private static void need(String[] w, int n) {
        if (w.length < n) {
            throw new IllegalArgumentException("missing arguments (try help)");
        }
    }

    // ---- command line ---------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && (args[0].equals("-h") || args[0].equals("--help"))) {
            usage();
            return;
        }
        if (args.length > 0 && args[0].equals("ctl")) {
            System.exit(ctl(Arrays.copyOfRange(args, 1, args.length)));
        }
        Properties props;
        int first = 0;
        if (args.length > 0 && !args[0].contains("=")) {
            props = load(Paths.get(args[0]));
            first = 1;
        } else {
            props = defaultDevices();
        }
        for (int i = first; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                usage();
                System.exit(2);
            }
            props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        SwitchStandIn standIn = start(props);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        System.out.println("Switch stand-in for RIIP (not a real switch); Ctrl-C stops it.");
        for (SwitchDevice d : standIn.devices) {
            System.out.println("  " + d.getId() + "  telnet " + d.address() + " " + d.port()
                    + (d.sshPort() > 0 ? "  ssh " + d.sshPort() : "") + "  " + d.hostname()
                    + "  " + d.get("model") + "  " + d.get("serialNumber") + "  login " + d.get("login")
                    + " users " + d.get("users") + "  enable " + d.get("enablePassword"));
        }
        if (standIn.control != null) {
            System.out.println("  control port " + standIn.control.getInetAddress().getHostAddress() + ":"
                    + standIn.control.getLocalPort() + " (list | get <dev> [key] | set <dev> <key> <value>)");
        }
        Thread.currentThread().join();
    }

    /** Sends one command to a running stand-in's control port; prints the answer. */
    private static int ctl(String[] args) throws IOException {
        String host = "127.0.0.1";
        int port = DEFAULT_CONTROL_PORT;
        int first = 0;
        if (args.length > 1 && args[0].equals("--control")) {
            String hp = args[1];
            int colon = hp.lastIndexOf(':');
            host = colon < 0 ? host : hp.substring(0, colon);
            port = Integer.parseInt(colon < 0 ? hp : hp.substring(colon + 1));
            first = 2;
        }
        if (first >= args.length) {
            usage();
            return 2;
        }
        try (Socket s = new Socket(host, port);
                PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out.println(String.join(" ", Arrays.copyOfRange(args, first, args.length)));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("OK")) {
                    return 0;
                }
                if (line.startsWith("ERROR")) {
                    System.err.println(line);
                    return 1;
                }
                System.out.println(line);
            }
        }
        return 1;
    }

    private static void usage() {
        System.out.println("Switch stand-in for RIIP (not a real switch).");
        System.out.println("usage: java -jar switch-standin.jar [devices.properties] [key=value ...]");
        System.out.println("         key=value overrides the file, e.g. port=2323 verbose=true sw3.cpu=95");
        System.out.println("       java -jar switch-standin.jar ctl [--control host:port] list | get <dev> [key]"
                + " | set <dev> <key> <value>");
    }
}
