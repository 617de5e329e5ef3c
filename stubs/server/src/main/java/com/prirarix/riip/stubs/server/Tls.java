/*
 * A stand-in for the vendor's servers, written for RIIP (the real ones can't be had here).
 * This file: the stand-in's own certificate authority and server certificate, made once with the
 * JDK's keytool into <data>/tls/, for the https addresses that RIIP's code names.
 */
package com.prirarix.riip.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {

	/** The host names RIIP's code calls over https (and the ones it is sent on to), and this machine. */
	static final String HOSTS = "dns:localhost,dns:update-server.example,dns:auth.corp.example,"
			+ "dns:portal.example,dns:cloud.vendor.example,ip:127.0.0.1";

	/** The certificate that clients must trust (README: system trust store). */
	static final String CA_CERT = "riip-standin-ca.crt";

	private static final String PASSWORD = "riipstandin";

	private Tls() {
	}

	/** The TLS context of the stand-in; makes the certificates first if <data>/tls/ has none. */
	static synchronized SSLContext context(Path dataDir) throws Exception {
		Path dir = dataDir.resolve("tls");
		Path serverStore = dir.resolve("server.p12");
		if (!Files.exists(serverStore)) {
			create(dir);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(serverStore)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void create(Path dir) throws IOException, InterruptedException {
		Files.createDirectories(dir);
		Path ca = dir.resolve("ca.p12");
		Path server = dir.resolve("server.p12");
		Files.deleteIfExists(ca);
		Files.deleteIfExists(server);
		keytool(dir, "-genkeypair", "-keystore", "ca.p12", "-alias", "ca", "-dname", "CN=RIIP server stand-in CA",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-ext", "bc:c");
		keytool(dir, "-exportcert", "-keystore", "ca.p12", "-alias", "ca", "-rfc", "-file", CA_CERT);
		keytool(dir, "-genkeypair", "-keystore", "server.p12", "-alias", "server", "-dname",
				"CN=RIIP server stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825");
		keytool(dir, "-certreq", "-keystore", "server.p12", "-alias", "server", "-file", "server.csr");
		keytool(dir, "-gencert", "-keystore", "ca.p12", "-alias", "ca", "-infile", "server.csr", "-outfile",
				"server.crt", "-rfc", "-validity", "825", "-ext", "SAN=" + HOSTS, "-ext", "EKU=serverAuth",
				"-ext", "KU=digitalSignature,keyEncipherment");
		keytool(dir, "-importcert", "-keystore", "server.p12", "-alias", "ca", "-file", CA_CERT, "-noprompt");
		keytool(dir, "-importcert", "-keystore", "server.p12", "-alias", "server", "-file", "server.crt");
		Files.deleteIfExists(dir.resolve("server.csr"));
		System.out.println("Made the stand-in's certificates in " + dir.toAbsolutePath() + "; clients trust "
				+ dir.resolve(CA_CERT).toAbsolutePath());
	}

	private static void keytool(Path dir, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASSWORD));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		byte[] output = process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + new String(output));
		}
	}
}
