/*
 * STAND-IN FOR REAL NETWORK SWITCHES, written for RIIP tests and demos.
 * This is not switch firmware and not part of the RIIP program: it imitates the
 * Cisco/RGOS-like command line that RIIP's inspection plug-ins talk to
 * (see stubs/switch/README.md).
 */
package com.prirarix.riip.stubs.switchstandin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The telnet side of one simulated switch: a plain TCP server on the device's address and
 * port, one thread per connection. It sends no option negotiation and never sends 0xFF;
 * incoming negotiation (IAC WILL/WONT/DO/DONT x, IAC SB ... IAC SE) is dropped and IAC IAC
 * becomes 0xFF. Everything else goes to a {@link CliSession}.
 */
final class TelnetServer implements Closeable {

    private static final int IAC = 255;
    private static final int SB = 250;
    private static final int SE = 240;
    private static final int WILL = 251;

    private final SwitchDevice device;
    private final boolean verbose;
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    TelnetServer(SwitchDevice device, boolean verbose) throws IOException {
        this.device = device;
        this.verbose = verbose;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(device.address()), device.port()), 50);
        Thread t = new Thread(this::acceptLoop, "switch-standin-" + device.getId());
        t.setDaemon(true);
        t.start();
    }

    int localPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "switch-standin-" + device.getId() + "-"
                        + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("[" + device.getId() + "] accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            OutputStream os = s.getOutputStream();
            InputStream is = s.getInputStream();
            CliSession session = new CliSession(device, new CliSession.Transport() {
                @Override
                public void write(byte[] data) throws IOException {
                    os.write(data);
                    os.flush();
                }

                @Override
                public void close() {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // closing anyway
                    }
                }

                @Override
                public String peer() {
                    return "telnet " + s.getInetAddress().getHostAddress() + ":" + s.getPort();
                }
            }, verbose);
            session.start();
            byte[] buf = new byte[4096];
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int state = 0; // 0 data, 1 after IAC, 2 option byte follows, 3 in SB, 4 IAC in SB
            while (!session.isClosed()) {
                s.setSoTimeout(device.idleMillis());
                int n;
                try {
                    n = is.read(buf);
                } catch (SocketTimeoutException e) {
                    session.timeout();
                    break;
                }
                if (n < 0) {
                    session.log("closed by peer");
                    break;
                }
                data.reset();
                for (int i = 0; i < n; i++) {
                    int c = buf[i] & 0xff;
                    switch (state) {
                    case 0:
                        if (c == IAC) {
                            state = 1;
                        } else {
                            data.write(c);
                        }
                        break;
                    case 1:
                        if (c == IAC) {
                            data.write(c);
                            state = 0;
                        } else if (c == SB) {
                            state = 3;
                        } else if (c >= WILL) {
                            state = 2;
                        } else {
                            state = 0; // NOP, GA, AYT, ...
                        }
                        break;
                    case 2:
                        state = 0;
                        break;
                    case 3:
                        if (c == IAC) {
                            state = 4;
                        }
                        break;
                    default:
                        state = c == SE ? 0 : 3;
                        break;
                    }
                }
                session.input(data.toByteArray(), 0, data.size());
            }
        } catch (SocketException e) {
            // connection reset or stand-in closed
        } catch (IOException e) {
            if (!closed) {
                System.err.println("[" + device.getId() + "] session failed: " + e);
            }
        } finally {
            clients.remove(socket);
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
