/*
 * STAND-IN FOR REAL NETWORK SWITCHES, written for RIIP tests and demos.
 * This is not switch firmware and not part of the RIIP program: it imitates the
 * Cisco/RGOS-like command line that RIIP's inspection plug-ins talk to
 * (see stubs/switch/README.md).
 */
package com.prirarix.riip.stubs.switchstandin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * The ssh side of one simulated switch (Apache MINA sshd), on the device's address and
 * {@code sshPort}: password authentication against the device's users (login=aaa), its
 * line password (login=password) or anything (login=none), then a shell on the same
 * command line as telnet, starting at the user prompt ({@code SW1>}). As a switch keeps
 * its host key, the key generated at the first start is kept in the temporary folder.
 */
final class SshFront implements Closeable {

    private final SshServer server;

    SshFront(SwitchDevice device, int port, boolean verbose) throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost(device.address());
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
                Paths.get(System.getProperty("java.io.tmpdir"), "switch-standin-" + device.address() + ".key")));
        CoreModuleProperties.MAX_AUTH_REQUESTS.set(server, device.loginTries());
        server.setPasswordAuthenticator((user, pass, session) -> {
            switch (device.loginMode()) {
            case "none": return true;
            case "password": return device.checkLinePassword(pass);
            default: return device.checkUser(user, pass);
            }
        });
        server.setShellFactory(channel -> new Shell(device, verbose));
        server.start();
    }

    @Override
    public void close() {
        try {
            server.stop(true);
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** One ssh shell channel: bytes from the client go to a {@link CliSession}. */
    private static final class Shell implements Command {
        private final SwitchDevice device;
        private final boolean verbose;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;
        private volatile boolean ended;

        Shell(SwitchDevice device, boolean verbose) {
            this.device = device;
            this.verbose = verbose;
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            // the command line writes everything to out
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.exit = callback;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            String peer = String.valueOf(channel.getSession().getClientAddress());
            CliSession session = new CliSession(device, new CliSession.Transport() {
                @Override
                public void write(byte[] data) throws IOException {
                    out.write(data);
                    out.flush();
                }

                @Override
                public void close() {
                    end();
                }

                @Override
                public String peer() {
                    return "ssh " + peer;
                }
            }, verbose);
            Thread t = new Thread(() -> {
                session.startAuthenticated();
                byte[] buf = new byte[4096];
                try {
                    int n;
                    while (!session.isClosed() && (n = in.read(buf)) >= 0) {
                        session.input(buf, 0, n);
                    }
                } catch (IOException e) {
                    // channel closed
                }
                end();
            }, "switch-standin-" + device.getId() + "-ssh");
            t.setDaemon(true);
            t.start();
        }

        private void end() {
            if (!ended) {
                ended = true;
                exit.onExit(0);
            }
        }

        @Override
        public void destroy(ChannelSession channel) {
            ended = true;
        }
    }
}
