/*
 * Opens an interactive SSH shell with JSch, using the user, password, host, port and charset from
 * the connection URI, and exposes the shell's streams through the inherited reader and writer.
 * Call open before any I/O; close calls the base close first, then disconnects the session and
 * channel.
 */
package com.prirarix.riip.core.connection;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.prirarix.riip.core.exception.RiipConnectionException;
import com.prirarix.riip.core.io.RiipInputStreamReader;
import com.prirarix.riip.core.io.RiipOutputStreamWriter;
import com.prirarix.riip.core.utils.URIUtil;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ssh连接
 * 
 */
public class SshConnection extends Connection {

    private static final Logger LOGGER = LoggerFactory.getLogger(SshConnection.class);

    private JSch jsch = new JSch();

    private Session session = null;

    private ChannelShell channel = null;


    public SshConnection(URI uri) {
        super(uri);
    }

    @Override
    public void open() throws RiipConnectionException {
        try {
            session = jsch.getSession(URIUtil.getUsername(uri), uri.getHost(), uri.getPort());
            session.setPassword(URIUtil.getPassword(uri));
            // 设备的主机公钥记在~/.ssh/known_hosts：首次连接时记下，之后公钥不符则拒绝连接
            File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
            // Makes sure the known_hosts file exists so JSch has a file to load and add keys to;
            // createNewFile leaves an existing file untouched.
            knownHosts.getParentFile().mkdirs();
            knownHosts.createNewFile();
            jsch.setKnownHosts(knownHosts.getPath());
            String hostKeyName = uri.getPort() == 22 ? uri.getHost() : "[" + uri.getHost() + "]:" + uri.getPort();
            session.setConfig("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(hostKeyName, null).length == 0 ? "no" : "yes");
            session.connect(15000);
            channel = (ChannelShell) session.openChannel("shell");
            channel.setPtyType("vt100");

            Charset charset = URIUtil.getEncoding(uri);
            // The streams are taken before channel.connect so that early shell output is not lost.
            reader = new RiipInputStreamReader(channel.getInputStream(), charset);
            writer = new RiipOutputStreamWriter(channel.getOutputStream(), charset);
            channel.connect(5000);

        } catch (Exception exp) {
            LOGGER.error("ssh连接异常", exp);
            // Any failure here, such as a timeout, bad credentials or a host key mismatch,
            // surfaces as one connection exception.
            throw new RiipConnectionException("ssh连接异常", exp);
        }
    }

    @Override
    public void close() {
        super.close();
        if (session != null) {
            session.disconnect();
        }
        if (channel != null) {
            channel.disconnect();
        }
    }
}
