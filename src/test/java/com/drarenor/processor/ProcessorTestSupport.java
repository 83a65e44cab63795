/*
 * Base class giving each test HTTP helpers against the running service, RSA tokens, AMQP
 * connections, calls to the broker's management API, a count of open sockets to that API, and
 * polling until a condition holds. All HTTP goes through one shared java.net.http client. The
 * async forms take a port, so a test can address a server other than the shared one.
 */
package com.drarenor.processor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

/**
 * The service as the program wires it, with the settings of scripts/processor.env, against the
 * broker, Redis and stand-ins that scripts/services.sh starts. Every test class shares this one
 * context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ProcessorTestSupport {

	/**
	 * One client for all tests; java.net.http.HttpClient can be shared across threads and
	 * requests.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/**
	 * The random port Spring Boot gave the server.
	 */
	@LocalServerPort
	protected int port;

	/**
	 * Blocks on the async send; a failure surfaces as an ExecutionException.
	 */
	protected HttpResponse<String> get(String pPath) throws Exception {
		return getAsync(port, pPath).get();
	}

	protected CompletableFuture<HttpResponse<String>> getAsync(int pPort, String pPath) {
		return CLIENT.sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + pPort + pPath)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	protected HttpResponse<String> post(String pPath, String pJson) throws Exception {
		return postAsync(port, pPath, pJson).get();
	}

	protected CompletableFuture<HttpResponse<String>> postAsync(int pPort, String pPath, String pJson) {
		return CLIENT.sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + pPort + pPath))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(pJson)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Parses the body as any JSON value; a body that is not JSON throws.
	 */
	protected static JsonElement json(HttpResponse<String> pResponse) {
		return JsonParser.parseString(pResponse.body());
	}

	/**
	 * Form encoding, so a space becomes "+".
	 */
	protected static String encode(String pValue) {
		return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
	}

	/**
	 * A token made with the public half of TOKEN_PRIVATE_KEY, as a client of the standby API makes it.
	 */
	protected static String token() throws Exception {
		KeyFactory tKeyFactory = KeyFactory.getInstance("RSA");
		// Rebuilds the public key from the modulus and public exponent that a PKCS#8 RSA CRT
		// private key carries.
		RSAPrivateCrtKey tPrivateKey = (RSAPrivateCrtKey) tKeyFactory.generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(ProcessorParameter.TOKEN_PRIVATE_KEY)));
		return encrypt(tKeyFactory.generatePublic(new RSAPublicKeySpec(tPrivateKey.getModulus(), tPrivateKey.getPublicExponent())));
	}

	/**
	 * Encrypted with a freshly generated key pair, so TokenUtil.verify should fail to decrypt it
	 * with TOKEN_PRIVATE_KEY.
	 */
	protected static String foreignToken() throws Exception {
		return encrypt(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
	}

	private static String encrypt(PublicKey pPublicKey) throws Exception {
		Cipher tCipher = Cipher.getInstance("RSA");
		tCipher.init(Cipher.ENCRYPT_MODE, pPublicKey);
		// The plaintext does not matter, since verify only checks that decryption succeeds.
		return Base64.getEncoder().encodeToString(tCipher.doFinal("standby client".getBytes(StandardCharsets.UTF_8)));
	}

	protected static Connection amqp(String pUser, String pPassword, String pVhost, String pName) throws Exception {
		ConnectionFactory tFactory = new ConnectionFactory();
		tFactory.setHost(ProcessorParameter.MQ_HOST);
		tFactory.setPort(ProcessorParameter.MQ_AMQP_PORT);
		tFactory.setUsername(pUser);
		tFactory.setPassword(pPassword);
		tFactory.setVirtualHost(pVhost);
		// Without automatic recovery, a connection the broker closes stays closed and isOpen()
		// turns false.
		tFactory.setAutomaticRecoveryEnabled(false);
		// pName becomes the user_provided_name that JobsTest.listed looks for.
		return tFactory.newConnection(pName);
	}

	/**
	 * GET on the broker's management API as MQ_USER.
	 */
	protected static HttpResponse<String> management(String pPath) throws Exception {
		// Built from the current static settings on each call, so a test that changes MQ_PASSWORD
		// also changes these calls.
		String tAuth = ProcessorParameter.MQ_USER + ":" + ProcessorParameter.MQ_PASSWORD;
		return CLIENT.send(HttpRequest.newBuilder(URI.create(ProcessorParameter.MQ_PROTOCOL + "://" + ProcessorParameter.MQ_HOST
				+ ":" + ProcessorParameter.MQ_PROTOCOL_PORT + pPath))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(tAuth.getBytes(StandardCharsets.UTF_8)))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Connections open on this machine to the management API, from /proc/net: a client left open
	 * leaves them established.
	 */
	protected static long managementSockets() throws Exception {
		// Ports in /proc/net are four upper-case hex digits, so a port of 15672 gives ":3D38".
		String tPort = String.format(":%04X", ProcessorParameter.MQ_PROTOCOL_PORT);
		long tCount = 0;
		for (String tTable : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
			for (String tLine : Files.readAllLines(Paths.get(tTable))) {
				// The fields are sl, local address, remote address and state; the header line has
				// "rem_address" in that place, so it never matches.
				String[] tFields = tLine.trim().split("\\s+");
				// remote address and state, 01 being established
				if (tFields[2].endsWith(tPort) && tFields[3].equals("01"))
					tCount++;
			}
		return tCount;
	}

	/**
	 * The management API's figures trail the broker by a few seconds.
	 */
	protected static void await(Condition pCondition) throws Exception {
		// Polls every 100 ms for at most 150 tries, about 15 s, then returns even if the condition
		// never held, leaving the caller's asserts to fail.
		for (int i = 0; i < 150 && !pCondition.holds(); i++)
			Thread.sleep(100);
	}

	/**
	 * A boolean supplier that may throw, so that conditions can call the management API or the
	 * service.
	 */
	protected interface Condition {
		boolean holds() throws Exception;
	}
}
