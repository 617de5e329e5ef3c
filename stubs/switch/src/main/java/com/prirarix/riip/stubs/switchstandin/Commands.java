/*
 * STAND-IN FOR REAL NETWORK SWITCHES, written for RIIP tests and demos.
 * This is not switch firmware and not part of the RIIP program: it imitates the
 * Cisco/RGOS-like command line that RIIP's inspection plug-ins talk to
 * (see stubs/switch/README.md).
 */
package com.prirarix.riip.stubs.switchstandin;

import com.prirarix.riip.stubs.switchstandin.CliSession.Mode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The command table: every command the stand-in knows, with the modes it is valid in.
 * Keywords may be shortened to any unambiguous prefix ({@code sh ver}, {@code conf t}).
 * To add a command, add one {@code add(...)} line in the static block; a handler prints
 * lines into {@code out}, may change the session's mode, or may call
 * {@link CliSession#ask} to read a follow-up line (password, [Y/N]).
 */
final class Commands {

    interface Handler {
        /**
         * @param args the words after the keywords
         * @param rest the text after the keywords as typed (for descriptions)
         * @param out  output lines
         */
        void run(CliSession s, List<String> args, String rest, List<String> out);
    }

    private static final class Command {
        final Set<Mode> modes;
        final String[] words;
        final int minArgs;
        final int maxArgs;
        final Handler handler;

        Command(Set<Mode> modes, String words, int minArgs, int maxArgs, Handler handler) {
            this.modes = modes;
            this.words = words.split(" ");
            this.minArgs = minArgs;
            this.maxArgs = maxArgs;
            this.handler = handler;
        }
    }

    static final String UNKNOWN = "% Unknown command.";
    static final String INVALID = "% Invalid input detected at '^' marker.";
    static final String INCOMPLETE = "% Incomplete command.";

    private static final Set<Mode> EXEC = EnumSet.of(Mode.USER, Mode.PRIV);
    private static final Set<Mode> PRIV = EnumSet.of(Mode.PRIV);
    private static final Set<Mode> CONFIG = EnumSet.of(Mode.CONFIG);
    private static final Set<Mode> IF = EnumSet.of(Mode.CONFIG_IF);
    private static final Set<Mode> LINE = EnumSet.of(Mode.CONFIG_LINE);
    private static final Set<Mode> ANY_CONFIG = EnumSet.of(Mode.CONFIG, Mode.CONFIG_IF, Mode.CONFIG_LINE);
    private static final Set<Mode> SHELL = EnumSet.of(Mode.SHELL);
    private static final int REST = Integer.MAX_VALUE;

    private static final List<Command> COMMANDS = new ArrayList<>();

    private static void add(Set<Mode> modes, String words, int minArgs, int maxArgs, Handler h) {
        COMMANDS.add(new Command(modes, words, minArgs, maxArgs, h));
    }

    private static void add(Set<Mode> modes, String words, Handler h) {
        add(modes, words, 0, 0, h);
    }

    static {
        // ---- exec (SW1> and SW1#) ----
        add(EXEC, "enable", 0, 1, (s, a, r, out) -> enable(s));
        add(PRIV, "disable", (s, a, r, out) -> s.mode = Mode.USER);
        add(EXEC, "exit", (s, a, r, out) -> s.close());
        add(EXEC, "logout", (s, a, r, out) -> s.close());
        add(EXEC, "quit", (s, a, r, out) -> s.close());
        add(EXEC, "terminal length", 1, 1, (s, a, r, out) -> {
            Integer n = number(a.get(0), 0, 512);
            if (n == null) {
                out.add(INVALID);
            } else {
                s.pageLength = n;
            }
        });
        add(EXEC, "show version", (s, a, r, out) -> out.addAll(s.device().showVersion()));
        add(EXEC, "show clock", (s, a, r, out) -> out.add(
                String.format(Locale.US, "%1$tH:%1$tM:%1$tS %1$tZ %1$ta, %1$tb %1$te, %1$tY", System.currentTimeMillis())));
        add(EXEC, "show cpu", (s, a, r, out) -> out.addAll(s.device().showCpu()));
        add(EXEC, "show memory", (s, a, r, out) -> out.addAll(s.device().showMemory()));
        add(EXEC, "show interfaces status", (s, a, r, out) -> out.addAll(s.device().showInterfacesStatus()));
        add(EXEC, "show interfaces brief", (s, a, r, out) -> out.addAll(s.device().showInterfacesBrief()));
        add(EXEC, "show power", (s, a, r, out) -> out.addAll(s.device().showPower()));
        add(EXEC, "show fan", (s, a, r, out) -> out.addAll(s.device().showFan()));
        add(EXEC, "show ap-config summary", (s, a, r, out) -> wireless(s, out, s.device().showApConfigSummary()));
        add(EXEC, "show ap-config radio", (s, a, r, out) -> wireless(s, out, s.device().showApConfigRadio()));
        add(PRIV, "show running-config", (s, a, r, out) -> out.addAll(s.device().showRunningConfig()));
        add(PRIV, "configure", (s, a, r, out) -> configure(s, out));
        add(PRIV, "configure terminal", (s, a, r, out) -> configure(s, out));
        add(PRIV, "write", (s, a, r, out) -> write(out));
        add(PRIV, "write memory", (s, a, r, out) -> write(out));
        add(PRIV, "copy running-config startup-config", (s, a, r, out) -> write(out));
        add(EXEC, "terminal monitor", (s, a, r, out) -> s.monitor = true);
        add(EXEC, "terminal no monitor", (s, a, r, out) -> s.monitor = false);
        add(EXEC, "show poe powersupply", (s, a, r, out) -> out.addAll(s.device().showPoePowersupply()));
        add(PRIV, "run-system-shell", (s, a, r, out) -> s.mode = Mode.SHELL);

        // ---- firmware (Upgrade): tftp://<host>/<file> from RIIP's TFTP server ----
        add(PRIV, "upgrade download", 1, 1, (s, a, r, out) -> Upgrade.download(s, a.get(0), out));
        add(PRIV, "upgrade", 1, 1, (s, a, r, out) -> Upgrade.upgradeFile(s, a.get(0), out));
        add(PRIV, "upgrade poe", 1, 1, (s, a, r, out) -> Upgrade.upgradePoe(s, a.get(0), out));
        add(PRIV, "copy", 2, 2, (s, a, r, out) -> {
            if (a.get(0).toLowerCase(Locale.ROOT).startsWith("tftp://")) {
                Upgrade.copy(s, a.get(0), a.get(1), out);
            } else {
                out.add(INVALID);
            }
        });
        add(PRIV, "reload", (s, a, r, out) -> Upgrade.reload(s, out));

        // ---- ~ # (run-system-shell) ----
        add(SHELL, "df", 0, 1, (s, a, r, out) -> {
            // The three lines are fixed and the optional argument is ignored, unlike a real df,
            // which reports the file systems actually mounted and their current usage.
            out.add("Filesystem                Size      Used Available Use% Mounted on");
            out.add("ubi0:rootfs             117.6M     61.2M     56.4M  52% /");
            out.add("tmpfs                    60.0M    112.0K     59.9M   0% /tmp");
        });
        add(SHELL, "free", 0, 1, (s, a, r, out) -> {
            long total = Long.parseLong(s.device().get("memoryTotal"));
            long used = Math.round(total * Double.parseDouble(s.device().get("memory")) / 100);
            out.add("             total       used       free     shared    buffers");
            // Only total and used follow the device's memoryTotal and memory values; shared is
            // always 0 and buffers always 2048, whereas a real free reads every column from the
            // kernel.
            out.add(String.format("Mem:   %11d %10d %10d %10d %10d", total, used, total - used, 0, 2048));
        });
        add(SHELL, "exit", (s, a, r, out) -> s.mode = Mode.PRIV);

        // ---- all configuration modes ----
        add(ANY_CONFIG, "end", (s, a, r, out) -> leaveConfig(s, out));
        add(ANY_CONFIG, "do", 1, REST, (s, a, r, out) -> {
            Mode m = s.mode;
            s.mode = Mode.PRIV;
            run(s, r, out);
            if (s.mode == Mode.PRIV) {
                s.mode = m;
            }
        });

        // ---- SW1(config)# ----
        add(CONFIG, "exit", (s, a, r, out) -> leaveConfig(s, out));
        add(CONFIG, "hostname", 1, 1, (s, a, r, out) -> {
            try {
                s.device().hostname(a.get(0));
            } catch (IllegalArgumentException e) {
                out.add(INVALID);
            }
        });
        add(EnumSet.of(Mode.CONFIG, Mode.CONFIG_IF), "interface", 1, REST, (s, a, r, out) -> {
            String name = s.device().findInterface(r);
            if (name == null) {
                out.add(INVALID);
            } else {
                s.ifName = name;
                s.mode = Mode.CONFIG_IF;
            }
        });
        add(CONFIG, "line", 1, 3, (s, a, r, out) -> {
            if ("vty".startsWith(a.get(0).toLowerCase(Locale.ROOT)) || "console".startsWith(a.get(0).toLowerCase(Locale.ROOT))) {
                s.mode = Mode.CONFIG_LINE;
            } else {
                out.add(INVALID);
            }
        });
        // Stores the last word as the same plain value that enable password sets, so an encryption
        // type typed before it is ignored; on Cisco IOS enable secret is kept as a hash,
        // separately from enable password, and the secret wins when both are set.
        add(CONFIG, "enable secret", 1, 2, (s, a, r, out) -> s.device().enablePassword(a.get(a.size() - 1)));
        add(CONFIG, "enable password", 1, 2, (s, a, r, out) -> s.device().enablePassword(a.get(a.size() - 1)));
        add(CONFIG, "username", 3, 4, (s, a, r, out) -> {
            if (!"password".startsWith(a.get(1).toLowerCase(Locale.ROOT))) {
                out.add(INVALID);
            } else {
                s.device().user(a.get(0), a.get(a.size() - 1));
            }
        });

        // ---- SW1(config-if-GigabitEthernet 0/1)# ----
        add(IF, "exit", (s, a, r, out) -> s.mode = Mode.CONFIG);
        add(IF, "shutdown", (s, a, r, out) -> s.device().shutdown(s.ifName, true));
        add(IF, "no shutdown", (s, a, r, out) -> s.device().shutdown(s.ifName, false));
        add(IF, "description", 1, REST, (s, a, r, out) -> s.device().interfaceDescription(s.ifName, r));
        add(IF, "no description", (s, a, r, out) -> s.device().interfaceDescription(s.ifName, ""));

        // ---- SW1(config-line)# ----
        add(LINE, "exit", (s, a, r, out) -> s.mode = Mode.CONFIG);
        add(LINE, "exec-timeout", 1, 2, (s, a, r, out) -> {
            Integer m = number(a.get(0), 0, 35791);
            Integer sec = a.size() > 1 ? number(a.get(1), 0, 2147483) : Integer.valueOf(0);
            if (m == null || sec == null) {
                out.add(INVALID);
            } else {
                s.device().setExecTimeout(m, sec);
            }
        });
    }

    private static void enable(CliSession s) {
        if (s.mode != Mode.USER) {
            return;
        }
        String secret = s.device().enablePassword();
        if (secret.isEmpty()) {
            s.mode = Mode.PRIV;
            return;
        }
        s.ask("Password:", false, typed -> {
            if (typed.equals(secret)) {
                s.mode = Mode.PRIV;
            } else {
                s.log("enable refused");
                s.print("% Access denied\r\n\r\n");
            }
        });
    }

    /** Output of a wireless command; a switch (not an access controller) does not know it. */
    private static void wireless(CliSession s, List<String> out, List<String> lines) {
        if (s.device().wireless()) {
            out.addAll(lines);
        } else {
            out.add(UNKNOWN);
        }
    }

    /** Back to SW1#; with terminal monitor on, the log message a switch sends then (RIIP waits for "vty0"). */
    private static void leaveConfig(CliSession s, List<String> out) {
        s.mode = Mode.PRIV;
        s.logMessage(out, "%SYS-5-CONFIG_I: Configured from console by vty0");
    }

    private static void configure(CliSession s, List<String> out) {
        out.add("Enter configuration commands, one per line.  End with CNTL/Z.");
        s.mode = Mode.CONFIG;
    }

    /**
     * Prints the usual messages but stores nothing, unlike Cisco IOS, where write memory and copy
     * running-config startup-config save the running configuration as the startup configuration.
     */
    private static void write(List<String> out) {
        out.add("Building configuration...");
        out.add("[OK]");
    }

    private static Integer number(String text, int min, int max) {
        try {
            int n = Integer.parseInt(text);
            return n < min || n > max ? null : n;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final Pattern WORD = Pattern.compile("\\S+");

    /** Finds the command for a typed line (keywords by unambiguous prefix) and runs it. */
    static void run(CliSession s, String text, List<String> out) {
        List<String> words = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            words.add(m.group());
            starts.add(m.start());
        }
        List<Command> candidates = new ArrayList<>();
        for (Command c : COMMANDS) {
            if (c.modes.contains(s.mode)) {
                candidates.add(c);
            }
        }
        for (int i = 0;; i++) {
            Command done = null;
            List<Command> longer = new ArrayList<>();
            for (Command c : candidates) {
                if (c.words.length == i) {
                    done = c;
                } else {
                    longer.add(c);
                }
            }
            if (i == words.size()) {
                if (done != null && done.minArgs == 0) {
                    done.handler.run(s, new ArrayList<>(), "", out);
                } else if (done != null || !longer.isEmpty()) {
                    out.add(INCOMPLETE);
                } else {
                    out.add(UNKNOWN);
                }
                return;
            }
            String w = words.get(i).toLowerCase(Locale.ROOT);
            List<Command> next = new ArrayList<>();
            for (Command c : longer) {
                if (c.words[i].equals(w)) {
                    next.add(c);
                }
            }
            if (next.isEmpty()) {
                Set<String> keywords = new LinkedHashSet<>();
                for (Command c : longer) {
                    if (c.words[i].startsWith(w)) {
                        next.add(c);
                        keywords.add(c.words[i]);
                    }
                }
                if (keywords.size() > 1) {
                    out.add("% Ambiguous command: \"" + text.trim() + "\"");
                    return;
                }
            }
            if (!next.isEmpty()) {
                candidates = next;
                continue;
            }
            if (done == null) {
                if (i > 0) {
                    out.add(marker(s, starts.get(i)));
                    out.add(INVALID);
                } else {
                    out.add(UNKNOWN);
                }
                return;
            }
            int argc = words.size() - i;
            if (argc < done.minArgs) {
                out.add(INCOMPLETE);
            } else if (argc > done.maxArgs) {
                out.add(marker(s, starts.get(i + done.maxArgs)));
                out.add(INVALID);
            } else {
                done.handler.run(s, words.subList(i, words.size()), text.substring(starts.get(i)).trim(), out);
            }
            return;
        }
    }

    /** The "^" line under the first wrong word, counting the prompt as a real switch does. */
    private static String marker(CliSession s, int column) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.prompt().length() + column; i > 0; i--) {
            sb.append(' ');
        }
        return sb.append('^').toString();
    }

    private Commands() {
    }
}
