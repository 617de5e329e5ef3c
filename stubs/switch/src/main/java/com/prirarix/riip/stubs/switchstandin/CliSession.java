/*
 * STAND-IN FOR REAL NETWORK SWITCHES, written for RIIP tests and demos.
 * This is not switch firmware and not part of the RIIP program: it imitates the
 * Cisco/RGOS-like command line that RIIP's inspection plug-ins talk to
 * (see stubs/switch/README.md).
 */
package com.prirarix.riip.stubs.switchstandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * One terminal session on a simulated switch, independent of the transport: bytes in
 * (telnet negotiation already removed), bytes out.
 * <p>
 * Line discipline: CR, LF, CR LF and CR NUL each count as one Enter (a LF or NUL right
 * after a CR is dropped, even when it arrives in a later packet, as commons-net's
 * TelnetClient sends it). Typed text is echoed as received, except passwords; after Enter
 * the session prints CR LF, the command's output (lines ending CR LF) and the prompt, with
 * nothing after the prompt.
 */
final class CliSession {

    /** Where the session's output goes. */
    interface Transport {
        void write(byte[] data) throws IOException;

        void close();

        /** The remote address, for the log. */
        String peer();
    }

    /** Something that takes the next typed line instead of the command line (user name, password, Y/N). */
    interface LineReader {
        void line(String text);
    }

    enum Mode {
        USER, PRIV, SHELL, CONFIG, CONFIG_IF, CONFIG_LINE
    }

    private final SwitchDevice device;
    private final Transport transport;
    private final boolean verbose;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private boolean lastCr;
    private boolean echo = true;
    private boolean closed;
    private boolean loggedIn;
    private LineReader pending;
    private Deque<String> more;
    private int loginFailures;

    Mode mode = Mode.USER;
    /** The interface being configured in CONFIG_IF mode. */
    String ifName;
    /** terminal length: lines per page, 0 for no paging. */
    int pageLength = 24;
    /** terminal monitor: log messages (e.g. leaving configuration mode) are shown in this session. */
    boolean monitor;
    /** A long-running command (file transfer, upgrade) is running: its cancel action (Ctrl-C), else null. */
    private Runnable job;

    CliSession(SwitchDevice device, Transport transport, boolean verbose) {
        this.device = device;
        this.transport = transport;
        this.verbose = verbose;
    }

    SwitchDevice device() {
        return device;
    }

    boolean isClosed() {
        return closed;
    }

    // ---- transport side -----------------------------------------------------------------------

    /** Prints the banner and the first login question. */
    void start() {
        log("connected");
        if (refuseWhileRebooting()) {
            return;
        }
        switch (device.loginMode()) {
        case "none":
            print("\r\n");
            loggedIn();
            print(prompt());
            break;
        case "password":
            print("\r\n\r\nUser Access Verification\r\n\r\n");
            askPassword();
            break;
        default:
            print("\r\n\r\nUser Access Verification\r\n\r\n");
            askUsername();
            break;
        }
        flush();
    }

    /** Starts a session that is already authenticated (e.g. by ssh): straight to the user prompt. */
    void startAuthenticated() {
        log("connected (authenticated)");
        if (refuseWhileRebooting()) {
            return;
        }
        loggedIn();
        print(prompt());
        flush();
    }

    synchronized void input(byte[] data, int off, int len) {
        for (int i = off; i < off + len && !closed; i++) {
            onByte(data[i] & 0xff);
        }
        flush();
    }

    /** Ends the session from outside (idle timeout, stand-in shut down). */
    synchronized void timeout() {
        if (!closed) {
            print("\r\n% Session timed out\r\n");
            flush();
            close();
        }
    }

    // ---- for the commands ---------------------------------------------------------------------

    /** Writes text as it is (no line end added). */
    void print(String text) {
        byte[] b = text.getBytes(device.encoding());
        out.write(b, 0, b.length);
    }

    /** Shows a question and hands the next line to the reader instead of the command line. */
    void ask(String question, boolean echoInput, LineReader reader) {
        print(question);
        echo = echoInput;
        pending = reader;
    }

    /** Closes the session after what was printed so far. */
    synchronized void close() {
        if (closed) {
            return;
        }
        flush();
        closed = true;
        log("closed");
        device.sessionClosed(this);
        transport.close();
    }

    // ---- long-running commands (run on their own thread) ---------------------------------------

    /**
     * Marks the session busy with a command that goes on after its handler returns: typed text is
     * ignored and no prompt is printed until {@link #endJob()}; Ctrl-C runs {@code cancel}.
     */
    synchronized void startJob(Runnable cancel) {
        job = cancel;
    }

    /** Output of the running job, sent at once. */
    synchronized void jobOutput(String text) {
        if (!closed) {
            print(text);
            flush();
        }
    }

    /** The job is over: the prompt again. */
    synchronized void endJob() {
        job = null;
        if (!closed) {
            print(prompt());
            flush();
        }
    }

    /** A log message, shown when terminal monitor is on (as a switch sends syslog to the terminal). */
    void logMessage(List<String> out, String message) {
        if (monitor) {
            out.add(String.format(java.util.Locale.US, "*%1$tb %1$te %1$tH:%1$tM:%1$tS: %2$s", System.currentTimeMillis(),
                    message));
        }
    }

    /** A device that is rebooting takes no sessions. */
    private boolean refuseWhileRebooting() {
        if (device.rebooting()) {
            log("refused: rebooting");
            closed = true;
            transport.close();
            return true;
        }
        device.sessionOpened(this);
        return false;
    }

    String prompt() {
        String h = device.hostname();
        switch (mode) {
        case USER: return h + ">";
        case CONFIG: return h + "(config)#";
        case CONFIG_IF: return h + "(config-if-" + ifName + ")#";
        case CONFIG_LINE: return h + "(config-line)#";
        case SHELL: return "~ #";
        default: return h + "#";
        }
    }

    void log(String what) {
        if (verbose) {
            System.out.println("[" + device.getId() + " " + device.address() + " <- "
                    + transport.peer() + "] " + what);
        }
    }

    private void flush() {
        if (out.size() == 0) {
            return;
        }
        byte[] b = out.toByteArray();
        out.reset();
        try {
            transport.write(b);
        } catch (IOException e) {
            if (!closed) {
                closed = true;
                log("closed by peer");
                transport.close();
            }
        }
    }

    // ---- line discipline ----------------------------------------------------------------------

    private void onByte(int c) {
        if (lastCr && (c == '\n' || c == 0)) {
            lastCr = false;
            return;
        }
        lastCr = c == '\r';
        if (job != null) {
            if (c == 0x03) { // Ctrl-C stops the running command
                job.run();
            }
            return;
        }
        if (more != null) {
            onMoreKey(c);
            return;
        }
        switch (c) {
        case '\r':
        case '\n':
            enter();
            break;
        case 0x03: // Ctrl-C
            line.reset();
            if (loggedIn) {
                pending = null;
                echo = true;
                print("^C\r\n");
                print(prompt());
            }
            break;
        case 0x1a: // Ctrl-Z
            line.reset();
            if (loggedIn && pending == null && mode.compareTo(Mode.CONFIG) >= 0) {
                mode = Mode.PRIV;
                print("^Z\r\n");
                print(prompt());
            }
            break;
        case 0x08:
        case 0x7f:
            if (line.size() > 0) {
                byte[] b = line.toByteArray();
                line.reset();
                line.write(b, 0, b.length - 1);
                if (echo) {
                    print("\b \b");
                }
            }
            break;
        default:
            // Tab and other control keys not handled above are dropped, and '?' is kept as plain
            // text until Enter. On Cisco IOS, Tab completes the command word and '?' shows help at
            // once.
            if (c >= 0x20) {
                line.write(c);
                if (echo) {
                    out.write(c);
                }
            }
            break;
        }
    }

    private void enter() {
        String text = new String(line.toByteArray(), device.encoding());
        line.reset();
        print("\r\n");
        if (pending != null) {
            LineReader reader = pending;
            pending = null;
            echo = true;
            reader.line(text);
        } else if (loggedIn) {
            String cmd = text.trim();
            if (!cmd.isEmpty() && !cmd.startsWith("!")) {
                log(prompt() + cmd);
                List<String> output = new ArrayList<>();
                Commands.run(this, text, output);
                emit(output);
            }
        }
        if (!closed && pending == null && more == null && job == null && loggedIn) {
            print(prompt());
        }
    }

    /** Prints output lines, a page at a time with --More-- unless terminal length is 0. */
    private void emit(List<String> lines) {
        if (closed) {
            return;
        }
        if (pageLength <= 0 || lines.size() < pageLength) {
            for (String l : lines) {
                print(l + "\r\n");
            }
            return;
        }
        more = new ArrayDeque<>(lines);
        showMore(Math.max(1, pageLength - 1));
    }

    private static final String MORE = " --More-- ";

    private void showMore(int count) {
        for (int i = 0; i < count && !more.isEmpty(); i++) {
            print(more.poll() + "\r\n");
        }
        if (more.isEmpty()) {
            more = null;
        } else {
            print(MORE);
        }
    }

    private void onMoreKey(int c) {
        print("\b\b\b\b\b\b\b\b\b\b          \b\b\b\b\b\b\b\b\b\b");
        if (c == ' ') {
            showMore(Math.max(1, pageLength - 1));
        } else if (c == '\r' || c == '\n') {
            showMore(1);
        } else {
            more = null;
        }
        if (more == null && !closed) {
            print(prompt());
        }
    }

    // ---- login --------------------------------------------------------------------------------

    private void askUsername() {
        ask("Username:", true, user -> {
            if (user.trim().isEmpty()) {
                askUsername();
                return;
            }
            ask("Password:", false, pass -> {
                if (device.checkUser(user.trim(), pass)) {
                    log("login " + user.trim());
                    loggedIn();
                } else {
                    loginFailed(this::askUsername);
                }
            });
        });
    }

    private void askPassword() {
        ask("Password:", false, pass -> {
            if (device.checkLinePassword(pass)) {
                log("login");
                loggedIn();
            } else {
                loginFailed(this::askPassword);
            }
        });
    }

    private void loginFailed(Runnable again) {
        loginFailures++;
        log("login failed (" + loginFailures + ")");
        print("% Login invalid\r\n\r\n");
        if (loginFailures >= device.loginTries()) {
            close();
        } else {
            again.run();
        }
    }

    /** The prompt follows from enter() or from the caller. */
    private void loggedIn() {
        loggedIn = true;
        mode = Mode.USER;
    }
}
