/*
 * STAND-IN FOR REAL NETWORK SWITCHES, written for RIIP tests and demos.
 * This is not switch firmware and not part of the RIIP program: it imitates the
 * Cisco/RGOS-like command line that RIIP's inspection plug-ins talk to
 * (see stubs/switch/README.md).
 */
package com.prirarix.riip.stubs.switchstandin;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The data of one simulated switch: what its {@code show} commands print and what its
 * configuration commands change. All access is synchronized on the device, because
 * several sessions and the control port may use it at the same time.
 * <p>
 * Keys (the same names in the devices file, after the {@code <id>.} prefix, and for
 * {@link #set(String, String)}): address, port, sshPort, hostname, description, vendor, model,
 * hardwareVersion, softwareVersion, patch, serialNumber, bootVersion, uptime, cpu, memory,
 * memoryTotal, fan, power, interfaces, interface, users, password, enablePassword,
 * login, loginTries, execTimeout, encoding, aps, mcu, tftpPort.
 * <p>
 * A device whose software version starts with "AC" is a wireless access controller: it also
 * answers {@code show ap-config summary} and {@code show ap-config radio} from its access
 * points ({@code aps}).
 */
public final class SwitchDevice {

    /** Keys understood by {@link #set(String, String)}, in the order {@link #values()} lists them. */
    static final String[] KEYS = { "address", "port", "sshPort", "hostname", "description", "vendor", "model",
            "hardwareVersion", "softwareVersion", "patch", "serialNumber", "bootVersion", "uptime", "cpu", "memory",
            "memoryTotal", "fan", "power", "interfaces", "users", "password", "enablePassword", "login",
            "loginTries", "execTimeout", "encoding", "aps", "mcu", "tftpPort" };

    private final String id;
    /** The simulated boot time: "System start time", and the uptime counts from it. */
    private long startMillis = System.currentTimeMillis();

    private String address = "127.0.0.1";
    private int port = SwitchStandIn.DEFAULT_PORT;
    private int sshPort;
    private String hostname = "Switch";
    private String description = "Demo Gigabit Access Switch";
    private String vendor = "Demo Networks";
    private String model = "S2952G-E V3";
    private String hardwareVersion = "1.10";
    private String softwareVersion = "S29_RGOS 11.4(1)B12P8";
    private String patch = "NA";
    private String serialNumber = "G1M40EH000000";
    private String bootVersion = "1.3.8";
    private double cpu = 5;
    private double memory = 41;
    private long memoryTotal = 524288;
    private String fan = "Normal";
    private String power = "LinkAndPowered";
    private final List<Interface> interfaces = new ArrayList<>();
    private final Map<String, String> users = new LinkedHashMap<>();
    private String password = "";
    private String enablePassword = "";
    private String login = "aaa";
    private int loginTries = 3;
    private int execTimeoutMinutes = 10;
    private int execTimeoutSeconds = 0;
    private Charset encoding = Charset.forName("GBK");
    private final List<AccessPoint> accessPoints = new ArrayList<>();
    /** The PoE controller's (MCU) software version; 0: no PoE. */
    private int mcu;
    /** The UDP port of the TFTP servers the device fetches firmware from (tftp://host/file names none). */
    private int tftpPort = 69;
    /** Files copied to the device: flash (kept over a reload) and tmp (cleared by a reload). */
    private final Map<String, byte[]> flash = new LinkedHashMap<>();
    private final Map<String, byte[]> tmp = new LinkedHashMap<>();
    /** The PoE controller version installed by "upgrade poe": it runs after the next reload. */
    private int mcuAfterReload;
    /** Until when the device is rebooting (no sessions). */
    private long rebootUntil;
    /** The open sessions, closed by a reboot. */
    private final Set<CliSession> sessions = Collections.newSetFromMap(new WeakHashMap<>());

    SwitchDevice(String id) {
        this.id = id;
    }

    /** The id of the device in the devices file (the key prefix, e.g. {@code sw1}). */
    public String getId() {
        return id;
    }

    /**
     * Changes one value, as the devices file and the control port name it, e.g.
     * {@code set("cpu", "95")}, {@code set("interface", "GigabitEthernet 0/2 up")},
     * {@code set("users", "admin:secret")}. Address and ports only take effect at start.
     *
     * @throws IllegalArgumentException for an unknown key or a bad value
     */
    public synchronized void set(String key, String value) {
        String v = value == null ? "" : value.trim();
        switch (key) {
        case "address": address = v; break;
        case "port": port = Integer.parseInt(v); break;
        case "sshPort": sshPort = Integer.parseInt(v); break;
        case "hostname": hostname = requireWord(v); break;
        case "description": description = v; break;
        case "vendor": vendor = v; break;
        case "model": model = v; break;
        case "hardwareVersion": hardwareVersion = v; break;
        case "softwareVersion": softwareVersion = v; break;
        case "patch": patch = v; break;
        case "serialNumber": serialNumber = v; break;
        case "bootVersion": bootVersion = v; break;
        case "uptime": startMillis = System.currentTimeMillis() - uptimeMillis(v); break;
        case "cpu": cpu = percent(v); break;
        case "memory": memory = percent(v); break;
        case "memoryTotal": memoryTotal = Long.parseLong(v); break;
        case "fan": fan = v; break;
        case "power": power = v; break;
        case "interfaces": setInterfaces(v); break;
        case "interface": setInterface(v); break;
        case "users": setUsers(v); break;
        case "password": password = v; break;
        case "enablePassword": enablePassword = v; break;
        case "login":
            if (!v.equals("aaa") && !v.equals("password") && !v.equals("none")) {
                throw new IllegalArgumentException("login must be aaa, password or none: " + v);
            }
            login = v;
            break;
        case "loginTries": loginTries = Math.max(1, Integer.parseInt(v)); break;
        case "execTimeout": {
            String[] p = v.split("\\s+");
            setExecTimeout(Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 0);
            break;
        }
        case "encoding": encoding = Charset.forName(v); break;
        case "aps": setAccessPoints(v); break;
        case "mcu": mcu = Integer.parseInt(v); break;
        case "tftpPort": tftpPort = Integer.parseInt(v); break;
        default: throw new IllegalArgumentException("unknown key: " + key);
        }
    }

    /** One value in the form {@link #set(String, String)} accepts. */
    public synchronized String get(String key) {
        switch (key) {
        case "address": return address;
        case "port": return String.valueOf(port);
        case "sshPort": return String.valueOf(sshPort);
        case "hostname": return hostname;
        case "description": return description;
        case "vendor": return vendor;
        case "model": return model;
        case "hardwareVersion": return hardwareVersion;
        case "softwareVersion": return softwareVersion;
        case "patch": return patch;
        case "serialNumber": return serialNumber;
        case "bootVersion": return bootVersion;
        case "uptime": return uptime();
        case "cpu": return number(cpu);
        case "memory": return number(memory);
        case "memoryTotal": return String.valueOf(memoryTotal);
        case "fan": return fan;
        case "power": return power;
        case "interfaces": {
            StringBuilder sb = new StringBuilder();
            for (Interface i : interfaces) {
                sb.append(sb.length() == 0 ? "" : "; ").append(i.name).append('=').append(i.state())
                        .append(i.description.isEmpty() ? "" : ":" + i.description);
            }
            return sb.toString();
        }
        case "users": {
            StringBuilder sb = new StringBuilder();
            users.forEach((u, p) -> sb.append(sb.length() == 0 ? "" : "; ").append(u).append(':').append(p));
            return sb.toString();
        }
        case "password": return password;
        case "enablePassword": return enablePassword;
        case "login": return login;
        case "loginTries": return String.valueOf(loginTries);
        case "execTimeout": return execTimeoutMinutes + " " + execTimeoutSeconds;
        case "encoding": return encoding.name();
        case "mcu": return String.valueOf(mcu);
        case "tftpPort": return String.valueOf(tftpPort);
        case "aps": {
            StringBuilder sb = new StringBuilder();
            for (AccessPoint ap : accessPoints) {
                sb.append(sb.length() == 0 ? "" : "; ").append(ap.name).append('=').append(ap.state).append(',')
                        .append(ap.ip).append(',').append(ap.mac).append(',').append(ap.channel).append(',')
                        .append(number(ap.utilization)).append(',').append(ap.noise).append(',').append(ap.clients);
            }
            return sb.toString();
        }
        default: throw new IllegalArgumentException("unknown key: " + key);
        }
    }

    /** All values, key by key. */
    public synchronized Map<String, String> values() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String k : KEYS) {
            map.put(k, get(k));
        }
        return map;
    }

    // ---- used by the command line ---------------------------------------------------------

    synchronized String hostname() {
        return hostname;
    }

    synchronized void hostname(String name) {
        hostname = requireWord(name);
    }

    synchronized String loginMode() {
        return login;
    }

    synchronized int loginTries() {
        return loginTries;
    }

    synchronized boolean checkUser(String user, String pass) {
        return users.containsKey(user) && users.get(user).equals(pass);
    }

    synchronized void user(String user, String pass) {
        users.put(user, pass);
    }

    synchronized boolean checkLinePassword(String pass) {
        return password.equals(pass);
    }

    synchronized String enablePassword() {
        return enablePassword;
    }

    synchronized void enablePassword(String pass) {
        enablePassword = pass;
    }

    synchronized void setExecTimeout(int minutes, int seconds) {
        execTimeoutMinutes = Math.max(0, minutes);
        execTimeoutSeconds = Math.max(0, seconds);
    }

    /** Idle time after which a session is closed, in milliseconds; 0 means never. */
    synchronized int idleMillis() {
        return (execTimeoutMinutes * 60 + execTimeoutSeconds) * 1000;
    }

    synchronized Charset encoding() {
        return encoding;
    }

    synchronized String address() {
        return address;
    }

    synchronized int port() {
        return port;
    }

    /** The ssh port, 0 for no ssh. */
    synchronized int sshPort() {
        return sshPort;
    }

    /** The canonical name of an existing interface for what a user typed ("gi0/2", "g 0/2"), or null. */
    synchronized String findInterface(String typed) {
        String wanted = canonical(typed);
        if (wanted == null) {
            return null;
        }
        for (Interface i : interfaces) {
            if (i.name.equalsIgnoreCase(wanted)) {
                return i.name;
            }
        }
        return null;
    }

    synchronized void shutdown(String ifName, boolean shut) {
        iface(ifName).shutdown = shut;
    }

    synchronized void interfaceDescription(String ifName, String text) {
        iface(ifName).description = text;
    }

    // ---- show outputs -------------------------------------------------------------------------

    synchronized List<String> showVersion() {
        List<String> l = new ArrayList<>();
        l.add("System description      : " + description + "(" + model + ") By " + vendor);
        l.add("System start time       : "
                + String.format(Locale.US, "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", startMillis));
        l.add("System uptime           : " + uptime());
        l.add("System hardware version : " + hardwareVersion);
        l.add("System software version : " + softwareVersion);
        l.add("System patch number     : " + patch);
        l.add("System serial number    : " + serialNumber);
        l.add("System boot version     : " + bootVersion);
        return l;
    }

    synchronized List<String> showCpu() {
        List<String> l = new ArrayList<>();
        l.add("CPU utilization in five seconds: " + oneDecimal(cpu) + "%");
        l.add("CPU utilization in one minute: " + oneDecimal(cpu) + "%");
        l.add("CPU utilization in five minutes: " + oneDecimal(cpu) + "%");
        return l;
    }

    synchronized List<String> showMemory() {
        long used = Math.round(memoryTotal * memory / 100);
        List<String> l = new ArrayList<>();
        l.add("System Memory Statistic:");
        l.add("Total: " + memoryTotal + "KB, Used: " + used + "KB, Free: " + (memoryTotal - used) + "KB");
        l.add(oneDecimal(memory) + "% used rate");
        return l;
    }

    synchronized List<String> showInterfacesStatus() {
        List<String> l = new ArrayList<>();
        l.add(String.format("%-32s %-9s %-6s %-8s %-9s %s", "Interface", "Status", "Vlan", "Duplex", "Speed", "Type"));
        l.add(String.format("%-32s %-9s %-6s %-8s %-9s %s", "--------------------------------", "--------",
                "----", "-------", "---------", "------"));
        for (Interface i : interfaces) {
            boolean up = i.up();
            l.add(String.format("%-32s %-9s %-6s %-8s %-9s %s", i.name, i.shutdown ? "disabled" : up ? "up" : "down",
                    "1", up ? "Full" : "Unknown", up ? i.speed() : "Unknown", i.name.startsWith("TenGigabit") ? "fiber" : "copper"));
        }
        return l;
    }

    synchronized List<String> showInterfacesBrief() {
        List<String> l = new ArrayList<>();
        l.add(String.format("%-32s %-22s %-9s %s", "Interface", "Status", "Protocol", "Description"));
        for (Interface i : interfaces) {
            l.add(String.format("%-32s %-22s %-9s %s", i.name, i.shutdown ? "administratively down" : i.up() ? "up" : "down",
                    i.up() ? "up" : "down", i.description).replaceAll("\\s+$", ""));
        }
        return l;
    }

    synchronized List<String> showPower() {
        List<String> l = new ArrayList<>();
        l.add("Power 1 : " + power);
        return l;
    }

    synchronized List<String> showFan() {
        List<String> l = new ArrayList<>();
        l.add("Fan 1 : " + fan);
        return l;
    }

    synchronized List<String> showRunningConfig() {
        List<String> c = new ArrayList<>();
        c.add("!");
        c.add("version " + softwareVersion);
        c.add("hostname " + hostname);
        c.add("!");
        users.forEach((u, p) -> c.add("username " + u + " password 0 " + p));
        if (!enablePassword.isEmpty()) {
            c.add("enable secret 5 $1$" + Integer.toHexString(enablePassword.hashCode()));
        }
        c.add("!");
        for (Interface i : interfaces) {
            c.add("interface " + i.name);
            if (!i.description.isEmpty()) {
                c.add(" description " + i.description);
            }
            if (i.shutdown) {
                c.add(" shutdown");
            }
            c.add("!");
        }
        c.add("line con 0");
        c.add("line vty 0 4");
        if (execTimeoutMinutes != 10 || execTimeoutSeconds != 0) {
            c.add(" exec-timeout " + execTimeoutMinutes + " " + execTimeoutSeconds);
        }
        c.add(login.equals("aaa") ? " login local" : login.equals("password") ? " login" : " no login");
        if (login.equals("password")) {
            c.add(" password 0 " + password);
        }
        c.add("!");
        c.add("end");
        int bytes = 0;
        for (String s : c) {
            bytes += s.getBytes(encoding).length + 2;
        }
        List<String> l = new ArrayList<>();
        l.add("Building configuration...");
        l.add("Current configuration : " + bytes + " bytes");
        l.add("");
        l.addAll(c);
        return l;
    }

    /** A wireless access controller: its software version starts with "AC". */
    synchronized boolean wireless() {
        return softwareVersion.toUpperCase(Locale.ROOT).startsWith("AC");
    }

    /** The access points: their number online and offline, then one line each. */
    synchronized List<String> showApConfigSummary() {
        int online = 0;
        for (AccessPoint ap : accessPoints) {
            online += ap.online() ? 1 : 0;
        }
        List<String> l = new ArrayList<>();
        l.add("Online AP number: " + online);
        l.add("Offline AP number: " + (accessPoints.size() - online));
        l.add("");
        l.add(String.format("%-24s %-16s %-16s %-6s %s", "AP Name", "IP Address", "Mac Address", "State", "STA"));
        l.add(String.format("%-24s %-16s %-16s %-6s %s", "------------------------", "---------------",
                "---------------", "-----", "---"));
        for (AccessPoint ap : accessPoints) {
            l.add(String.format("%-24s %-16s %-16s %-6s %d", ap.name, ap.ip, ap.mac, ap.state,
                    ap.online() ? ap.clients : 0));
        }
        return l;
    }

    /** The radio of each online access point: band, channel, channel utilization, noise floor, clients. */
    synchronized List<String> showApConfigRadio() {
        List<String> l = new ArrayList<>();
        l.add(String.format("%-24s %-5s %-5s %-7s %-7s %-10s %s", "AP Name", "Radio", "Band", "Channel", "Util(%)",
                "Noise(dBm)", "STA"));
        l.add(String.format("%-24s %-5s %-5s %-7s %-7s %-10s %s", "------------------------", "-----", "----",
                "-------", "-------", "----------", "---"));
        for (AccessPoint ap : accessPoints) {
            if (ap.online()) {
                l.add(String.format("%-24s %-5s %-5s %-7d %-7s %-10d %d", ap.name, "1", ap.channel <= 14 ? "2.4G" : "5G",
                        ap.channel, number(ap.utilization), ap.noise, ap.clients));
            }
        }
        return l;
    }

    /** show poe powersupply: the PoE power budget and the version of the PoE controller; a switch without PoE has none. */
    synchronized List<String> showPoePowersupply() {
        List<String> l = new ArrayList<>();
        if (mcu <= 0) {
            l.add(Commands.UNKNOWN);
            return l;
        }
        l.add("Device member                  : 1");
        l.add("Power management               : auto");
        l.add("PSE total power                : 125.0 W");
        l.add("PSE total remain power         : 117.4 W");
        l.add("PSE peak value                 : 12.8 W");
        l.add("PSE power-supply status        : normal");
        l.add("Mcu software version           : " + mcu);
        return l;
    }

    // ---- firmware: files, upgrade, reboot (see Upgrade) ---------------------------------------

    synchronized String model() {
        return model;
    }

    synchronized String softwareVersion() {
        return softwareVersion;
    }

    synchronized int mcu() {
        return mcu;
    }

    synchronized int tftpPort() {
        return tftpPort;
    }

    /** A file of flash ({@code "flash"}) or tmp ({@code "tmp"}), or null. */
    synchronized byte[] file(String store, String name) {
        return (store.equals("tmp") ? tmp : flash).get(name);
    }

    synchronized void putFile(String store, String name, byte[] data) {
        (store.equals("tmp") ? tmp : flash).put(name, data);
    }

    synchronized boolean rebooting() {
        return System.currentTimeMillis() < rebootUntil;
    }

    synchronized void sessionOpened(CliSession s) {
        sessions.add(s);
    }

    synchronized void sessionClosed(CliSession s) {
        sessions.remove(s);
    }

    synchronized void mcuAfterReload(int version) {
        mcuAfterReload = version;
    }

    /**
     * Reboots: every session ends, no session is taken for {@code seconds}, then the device runs
     * the given software (null: unchanged) and an upgraded PoE controller; tmp is empty.
     */
    void reboot(int seconds, String newSoftwareVersion) {
        List<CliSession> open;
        synchronized (this) {
            rebootUntil = System.currentTimeMillis() + seconds * 1000L;
            startMillis = rebootUntil;
            if (newSoftwareVersion != null) {
                softwareVersion = newSoftwareVersion;
            }
            if (mcuAfterReload > 0) {
                mcu = mcuAfterReload;
                mcuAfterReload = 0;
            }
            tmp.clear();
            open = new ArrayList<>(sessions);
        }
        for (CliSession s : open) {
            s.close();
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private Interface iface(String name) {
        for (Interface i : interfaces) {
            if (i.name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no interface " + name);
    }

    /** "GigabitEthernet 0/1=up:uplink; GigabitEthernet 0/2=down; ..." (state up, down or shutdown). */
    private void setInterfaces(String v) {
        List<Interface> list = new ArrayList<>();
        for (String entry : v.split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            int eq = entry.indexOf('=');
            String name = canonical(eq < 0 ? entry : entry.substring(0, eq));
            if (name == null) {
                throw new IllegalArgumentException("bad interface name: " + entry);
            }
            String rest = eq < 0 ? "up" : entry.substring(eq + 1).trim();
            int colon = rest.indexOf(':');
            Interface i = new Interface(name);
            i.setState(colon < 0 ? rest : rest.substring(0, colon).trim());
            i.description = colon < 0 ? "" : rest.substring(colon + 1).trim();
            list.add(i);
        }
        interfaces.clear();
        interfaces.addAll(list);
    }

    /** "GigabitEthernet 0/2 up": changes the state of one interface, adding it if new. */
    private void setInterface(String v) {
        int sp = v.lastIndexOf(' ');
        if (sp < 0) {
            throw new IllegalArgumentException("expected: <interface> <up|down|shutdown>");
        }
        String name = findInterface(v.substring(0, sp));
        if (name == null) {
            name = canonical(v.substring(0, sp));
            if (name == null) {
                throw new IllegalArgumentException("bad interface name: " + v.substring(0, sp));
            }
            interfaces.add(new Interface(name));
        }
        iface(name).setState(v.substring(sp + 1));
    }

    /** "admin:admin; guest:guest123". */
    private void setUsers(String v) {
        users.clear();
        for (String entry : v.split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            int colon = entry.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("expected user:password, got " + entry);
            }
            users.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
        }
    }

    /**
     * "AP-01=Run,192.168.10.11,00d0.f822.0001,1,30,-95,12; ...":
     * name=state,ip,mac,channel,utilization(%),noise(dBm),clients (state Run: online, otherwise offline).
     */
    private void setAccessPoints(String v) {
        List<AccessPoint> list = new ArrayList<>();
        for (String entry : v.split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            int eq = entry.indexOf('=');
            String[] f = eq < 0 ? new String[0] : entry.substring(eq + 1).split(",");
            if (f.length != 7) {
                throw new IllegalArgumentException(
                        "expected name=state,ip,mac,channel,utilization,noise,clients, got " + entry.trim());
            }
            String name = entry.substring(0, eq).trim();
            if (!name.matches("[A-Za-z0-9._-]+") || !f[0].trim().matches("[A-Za-z]+")) {
                throw new IllegalArgumentException("AP name and state must be one word each: " + entry.trim());
            }
            AccessPoint ap = new AccessPoint(name);
            ap.state = f[0].trim();
            ap.ip = f[1].trim();
            ap.mac = f[2].trim();
            ap.channel = Integer.parseInt(f[3].trim());
            ap.utilization = percent(f[4].trim());
            ap.noise = Integer.parseInt(f[5].trim());
            ap.clients = Integer.parseInt(f[6].trim());
            list.add(ap);
        }
        accessPoints.clear();
        accessPoints.addAll(list);
    }

    private static final String[] IF_TYPES = { "GigabitEthernet", "TenGigabitEthernet", "FastEthernet",
            "AggregatePort", "VLAN" };

    /** "gi0/2", "Gi 0/2", "GigabitEthernet0/2" to "GigabitEthernet 0/2"; null if not an interface name. */
    static String canonical(String typed) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*([A-Za-z-]+)\\s*([0-9][0-9/.:]*)\\s*$")
                .matcher(typed);
        if (!m.matches()) {
            return null;
        }
        String prefix = m.group(1).toLowerCase(Locale.ROOT);
        String found = null;
        for (String t : IF_TYPES) {
            if (t.toLowerCase(Locale.ROOT).equals(prefix)) {
                return t + " " + m.group(2);
            }
            if (t.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                if (found != null) {
                    return null;
                }
                found = t;
            }
        }
        return found == null ? null : found + " " + m.group(2);
    }

    /** Time since the simulated boot as days:hours:minutes:seconds, as show version prints it. */
    private String uptime() {
        long up = (System.currentTimeMillis() - startMillis) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d:%02d", up / 86400, up / 3600 % 24, up / 60 % 60, up % 60);
    }

    /** "35:04:12:09" (days:hours:minutes:seconds; fewer fields count from the right) in milliseconds. */
    private static long uptimeMillis(String v) {
        String[] p = v.split(":");
        if (p.length > 4) {
            throw new IllegalArgumentException("uptime is days:hours:minutes:seconds: " + v);
        }
        long[] unit = { 1, 60, 3600, 86400 };
        long seconds = 0;
        for (int i = 0; i < p.length; i++) {
            seconds += Long.parseLong(p[p.length - 1 - i].trim()) * unit[i];
        }
        return seconds * 1000;
    }

    private static String requireWord(String v) {
        if (!v.matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException("hostname must be one word of letters, digits, '.', '_' or '-': " + v);
        }
        return v;
    }

    private static double percent(String v) {
        double d = Double.parseDouble(v.endsWith("%") ? v.substring(0, v.length() - 1) : v);
        if (d < 0 || d > 100) {
            throw new IllegalArgumentException("percent out of range: " + v);
        }
        return d;
    }

    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String oneDecimal(double d) {
        return String.format(Locale.US, "%.1f", d);
    }

    /** An access point managed by a wireless access controller. */
    private static final class AccessPoint {
        final String name;
        String state = "Run";
        String ip = "";
        String mac = "";
        int channel = 1;
        double utilization;
        int noise = -95;
        int clients;

        AccessPoint(String name) {
            this.name = name;
        }

        boolean online() {
            return state.equalsIgnoreCase("Run");
        }
    }

    /** A port: link (cable plugged in) and administrative shutdown. */
    private static final class Interface {
        final String name;
        boolean link = true;
        boolean shutdown;
        String description = "";

        Interface(String name) {
            this.name = name;
        }

        boolean up() {
            return link && !shutdown;
        }

        /** up: linked and enabled; down: no link; shutdown: linked but administratively down. */
        void setState(String s) {
            switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "up": link = true; shutdown = false; break;
            case "down": link = false; shutdown = false; break;
            case "shutdown": link = true; shutdown = true; break;
            default: throw new IllegalArgumentException("interface state must be up, down or shutdown: " + s);
            }
        }

        String state() {
            return shutdown ? "shutdown" : link ? "up" : "down";
        }

        String speed() {
            return name.startsWith("TenGigabit") ? "10G" : name.startsWith("Gigabit") ? "1000M"
                    : name.startsWith("FastEthernet") ? "100M" : "Unknown";
        }
    }
}
