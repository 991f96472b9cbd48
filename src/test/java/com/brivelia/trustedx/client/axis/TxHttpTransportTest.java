/*
 * Tests the tx-http client chain end to end. Before the class runs, it starts three separate
 * SoapServer processes (one http and two https) and builds the CA, trust, client and server stores
 * with keytool. Each test turns the shipped client-config.wsdd text into a Service whose load,
 * save and log paths point at that test's temporary folder, then sends envelopes through
 * TxHttpTransport. It checks the answer text, saved files, log files, response headers and the
 * causes of failures. The thread's ZainConfig is removed after every test.
 */
package com.brivelia.trustedx.client.axis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.izenpe.zain.client.ZainConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.encoding.Base64;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls through the tx-http chain of the shipped client-config.wsdd against the stand-in server,
 * over http and over https with key and trust stores made by keytool.
 */
public class TxHttpTransportTest {

	/**
	 * Launched server processes, destroyed in stop().
	 */
	static List servers = new ArrayList();
	static String url;
	static String httpsUrl;
	static String criticalUrl;

	/**
	 * Holds the keytool stores for the whole class; tmp below is a new folder for each test.
	 */
	@ClassRule
	public static TemporaryFolder stores = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	/**
	 * Written over "CHANGE-ME" in the wsdd text; a test must change it before calling service().
	 */
	String policy = "CHANGE-ME";
	Call call;

	/** Starts stubs/SoapServer.java with the given arguments and returns its port. */
	static int startServer(String... args) throws Exception {
		// Runs the source file with the current JVM's java launcher; the port is read back from
		// the line starting "SoapServer listening", whose last word is the port, e.g. "... 51234"
		// gives 51234.
		String[] command = new String[args.length + 2];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "stubs/SoapServer.java";
		System.arraycopy(args, 0, command, 2, args.length);
		Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
		servers.add(server);
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while (!(line = out.readLine()).startsWith("SoapServer listening")) {
			// compiler notes
		}
		return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
	}

	/** Runs keytool in the stores folder on the given store, with the password "secret". */
	static void keytool(String store, String... args) throws Exception {
		// The command is keytool, then args, then "-keystore store -storepass secret -noprompt",
		// hence args.length + 6 slots.
		String[] command = new String[args.length + 6];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		System.arraycopy(new String[] { "-keystore", store, "-storepass", "secret", "-noprompt" }, 0, command,
				args.length + 1, 5);
		// Running in the stores folder makes the relative file names resolve there.
		Process p = new ProcessBuilder(command).directory(stores.getRoot()).redirectErrorStream(true).start();
		String out = new String(readAll(p.getInputStream()));
		// Reading all output before waitFor keeps the child from blocking on a full pipe, and the
		// output becomes the failure message when the exit code is not 0.
		assertEquals(out, 0, p.waitFor());
	}

	static byte[] readAll(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String store(String name) {
		return new File(stores.getRoot(), name).getPath();
	}

	@BeforeClass
	public static void start() throws Exception {
		url = "http://127.0.0.1:" + startServer("0") + "/soap";
		// a CA, a truststore holding it, a self-signed client key, and two server keys issued by the
		// CA, the second with an unknown critical extension
		keytool("ca.p12", "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c");
		keytool("ca.p12", "-exportcert", "-alias", "ca", "-rfc", "-file", "ca.pem");
		keytool("trust.p12", "-importcert", "-alias", "ca", "-file", "ca.pem");
		keytool("client.p12", "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client");
		String[] names = { "server", "critical" };
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			// Both server keys carry CN=localhost and are reissued by the CA from a request; the
			// first gets key usage, the second gets the critical extension 1.2.3.4.5.
			keytool(name + ".p12", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost");
			keytool(name + ".p12", "-certreq", "-alias", "server", "-file", name + ".csr");
			keytool("ca.p12", "-gencert", "-alias", "ca", "-rfc", "-infile", name + ".csr", "-outfile", name + ".pem",
					"-ext", i == 0 ? "ku=digitalSignature,keyEncipherment" : "1.2.3.4.5:critical=0500");
			// The certificate followed by the CA makes a chain file, so importcert replaces the
			// self-signed entry with the CA-issued chain.
			Files.write(Paths.get(store(name + "-chain.pem")), (new String(Files.readAllBytes(Paths.get(store(name
					+ ".pem")))) + new String(Files.readAllBytes(Paths.get(store("ca.pem"))))).getBytes());
			keytool(name + ".p12", "-importcert", "-alias", "server", "-file", name + "-chain.pem");
		}
		// The https server also receives client.p12; the test relies on it asking for the client
		// key.
		httpsUrl = "https://127.0.0.1:" + startServer("0", store("server.p12"), "secret", store("client.p12")) + "/soap";
		criticalUrl = "https://127.0.0.1:" + startServer("0", store("critical.p12"), "secret") + "/soap";
	}

	@AfterClass
	public static void stop() {
		for (int i = 0; i < servers.size(); i++) {
			((Process) servers.get(i)).destroy();
		}
	}

	@Before
	public void files() throws Exception {
		dir = tmp.getRoot();
		// Five bytes 00 01 02 ff 'x', whose Base64 is the "AAEC/3g=" the tests look for.
		Files.write(new File(dir, "doc.bin").toPath(), new byte[] { 0, 1, 2, (byte) 0xff, 'x' });
	}

	@After
	public void clear() {
		ZainConfig.removeCurrent();
	}

	/** The shipped client-config.wsdd, with paths in the temporary folder and the extra parameters. */
	Service service(String transportParams, String loggerParams) throws Exception {
		String path = dir.getPath();
		// The replacements rely on the wsdd holding these exact texts. CHANGE-ME becomes the
		// policy, the logger's active parameter becomes load/save paths plus loggerParams, and the
		// transport gains Request.loadPath, Response.savePath and transportParams.
		String wsdd = new String(Files.readAllBytes(Paths.get("src/main/resources/client-config.wsdd")), "UTF-8")
				.replace("CHANGE-ME", policy)
				.replace("<parameter name=\"active\" value=\"true\"/>",
						"<parameter name=\"loadPath\" value=\"" + path + "\"/><parameter name=\"savePath\" value=\""
								+ path + "\"/>" + loggerParams)
				.replace("</transport>", "<parameter name=\"Request.loadPath\" value=\"" + path
						+ "\"/><parameter name=\"Response.savePath\" value=\"" + path + "\"/>" + transportParams
						+ "</transport>");
		return new Service(new FileProvider(new ByteArrayInputStream(wsdd.getBytes("UTF-8"))));
	}

	static String param(String name, String value) {
		return "<parameter name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	/**
	 * A null requestId leaves out the RequestID attribute.
	 */
	static String envelope(String requestId, String content) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<Sign xmlns=\"urn:t\"" + (requestId == null ? "" : " RequestID=\"" + requestId + "\"") + ">"
				+ content + "</Sign></soapenv:Body></soapenv:Envelope>";
	}

	/**
	 * The element holds the Base64 of the file name, not of the file; the tests expect the
	 * transport to put the file's content there.
	 */
	static String doc(String tag, String fileName) {
		return "<" + tag + ">" + Base64.encode(fileName.getBytes()) + "</" + tag + ">";
	}

	/** Calls the target URL with the envelope and returns the response envelope as text. */
	String invoke(Service service, String target, String envelope) throws Exception {
		// Kept in the field so tests can read the response headers afterwards.
		call = (Call) service.createCall();
		call.setTransport(new TxHttpTransport(target, "urn:sign"));
		call.invoke(new Message(envelope));
		return call.getResponseMessage().getSOAPPartAsString();
	}

	String invoke(String transportParams, String envelope) throws Exception {
		return invoke(service(transportParams, ""), url, envelope);
	}

	/** Asserts that the call fails with the given text in its chain of causes. */
	void failsWith(String text, Service service, String target, String envelope) throws Exception {
		// Matches the text against the toString() of every cause, so a low-level exception deep in
		// the chain can be asserted.
		try {
			invoke(service, target, envelope);
			fail("call succeeded");
		} catch (AxisFault fault) {
			StringBuffer causes = new StringBuffer();
			for (Throwable t = fault; t != null; t = t.getCause()) {
				causes.append(t).append('\n');
			}
			assertTrue(causes.toString(), causes.indexOf(text) >= 0);
		}
	}

	String[] logs(File where, final String suffix) {
		return where.list((d, name) -> name.endsWith(suffix));
	}

	@Test
	public void callReturnsAnswerFaultOrFails() throws Exception {
		String answer = invoke("", envelope("r1", "<Other>text</Other>"));
		assertTrue(answer, answer.contains("<Other>text</Other>"));

		// An empty policy makes the server answer with a fault instead of an echo.
		policy = "";
		try {
			invoke("", envelope("r2", ""));
			fail("no fault");
		} catch (AxisFault fault) {
			assertEquals("TwsAuthN header missing", fault.getFaultString());
		}
		// A path the server does not serve fails with HttpResponseNotExpected.
		failsWith("HttpResponseNotExpected", service("", ""), url.replace("/soap", "/other"), envelope("r3", ""));
	}

	@Test
	public void outgoingDocumentsAreSentWithTheFileContent() throws Exception {
		// with no response tags the answer shows what was sent
		String noResponseTags = param("Response.tags", "");
		String answer = invoke(service(noResponseTags, param("tags", "")), url,
				envelope("r1", doc("Base64Data", "doc.bin")));
		assertTrue(answer, answer.contains("<Base64Data>AAEC/3g=</Base64Data>"));

		// asBase64: the file already holds Base64 text, sent as it is; a tag without its own
		// asBase64 is encoded, whatever the tag before it
		Files.write(new File(dir, "b64.txt").toPath(), "not/decoded".getBytes());
		// Base64Data is marked asBase64, so b64.txt is sent as it is; Other has no such flag and
		// is encoded.
		answer = invoke(service(noResponseTags + param("Request.tags", "Base64Data Other")
				+ param("Request.Base64Data.asBase64", "true"), param("tags", "")), url,
				envelope("r2", doc("Base64Data", "b64.txt") + doc("Other", "b64.txt")));
		assertTrue(answer, answer.contains("<Base64Data>not/decoded</Base64Data><Other>bm90L2RlY29kZWQ=</Other>"));
	}

	@Test
	public void incomingDocumentsAreSavedAndReplacedByTheirName() throws Exception {
		// Each incoming document is saved under RequestID-tag-count, counted per tag, and its
		// element is replaced with that name.
		String answer = invoke("", envelope("r1", doc("Base64Data", "doc.bin") + doc("Base64Data", "doc.bin")));
		assertTrue(answer, answer.contains(doc("Base64Data", "r1-Base64Data-1") + doc("Base64Data", "r1-Base64Data-2")));
		assertArrayEquals(Files.readAllBytes(new File(dir, "doc.bin").toPath()),
				Files.readAllBytes(new File(dir, "r1-Base64Data-2").toPath()));
	}

	@Test
	public void incomingDocumentRules() throws Exception {
		String sent = doc("Base64Data", "doc.bin");
		failsWith("RequestIDRequiredNotFound", service("", ""), url, envelope(null, sent));
		// With useRandomId an envelope without RequestID still gets a generated file name.
		String answer = invoke(param("Response.useRandomId", "true"), envelope(null, sent));
		assertTrue(answer, answer.matches("(?s).*<Base64Data>[^<]+</Base64Data>.*"));
		assertEquals(1, logs(dir, "-Base64Data-1").length);

		invoke("", envelope("r1", sent));
		// A second response with the same RequestID fails unless Response.overwrite is set.
		failsWith("ResponseFileAlreadyExists", service("", ""), url, envelope("r1", sent));
		invoke(param("Response.overwrite", "true"), envelope("r1", sent));

		// A RequestID with "../" is rejected, and no file appears outside the folder.
		failsWith("Invalid response file name", service("", ""), url, envelope("../r2", sent));
		assertTrue(!new File(dir.getParentFile(), "r2-Base64Data-1").exists());
	}

	@Test
	public void policyHeaderIsSent() throws Exception {
		policy = "my-policy";
		invoke("", envelope("r1", ""));
		assertEquals("my-policy", call.getResponseMessage().getMimeHeaders().getHeader("TwsAuthN")[0]);
	}

	@Test
	public void requestAndResponseAreLogged() throws Exception {
		invoke("", envelope("r1", doc("Base64Data", "doc.bin")));
		String req = new String(Files.readAllBytes(new File(dir, logs(dir, "-req.xml")[0]).toPath()));
		String res = new String(Files.readAllBytes(new File(dir, logs(dir, "-res.xml")[0]).toPath()));
		assertTrue(req, req.contains("<Base64Data>AAEC/3g=</Base64Data>"));
		assertTrue(res, res.contains("<Base64Data>AAEC/3g=</Base64Data>"));

		File other = tmp.newFolder("off");
		dir = other;
		Files.write(new File(dir, "doc.bin").toPath(), new byte[] { 1 });
		// Logging off in a fresh folder must produce no .xml files.
		invoke(service("", param("active", "false")), url, envelope("r1", doc("Base64Data", "doc.bin")));
		assertEquals(0, logs(other, ".xml").length);

		// calls at the same time through the shared handlers each get their own logs
		dir = tmp.newFolder("parallel");
		// 8 threads times 25 calls make 200; exceptions are ignored, so the counts prove every
		// call succeeded and no log names collided.
		final Service service = service("", "");
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 25; j++) {
					try {
						invoke(service, url, envelope(null, ""));
					} catch (Exception e) {
					}
				}
			});
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++) {
			threads[i].join();
		}
		assertEquals(200, logs(dir, "-req.xml").length);
		assertEquals(200, logs(dir, "-res.xml").length);
	}

	@Test
	public void threadZainConfigTakesOverTheOptions() throws Exception {
		ZainConfig config = new ZainConfig();
		config.setAuthenticationPolicy("zain-policy");
		config.setRequestLogActive(true);
		config.setRequestLogSavePath(tmp.newFolder("zain").getPath());
		config.setTimeout(5000);
		ZainConfig.setCurrent(config);
		// The logger's own active parameter is off, yet the request log must appear in the
		// config's folder and no response log in dir.
		invoke(service("", param("active", "false")), url, envelope("r1", ""));
		assertEquals("zain-policy", call.getResponseMessage().getMimeHeaders().getHeader("TwsAuthN")[0]);
		assertEquals(1, logs(new File(config.getRequestLogSavePath()), "-req.xml").length);
		assertEquals(0, logs(dir, "-res.xml").length);
		// The call itself must leave no config on the thread; the @After cleanup has not run yet.
		assertNull(ZainConfig.getCurrent());
	}

	@Test
	public void callGoesThroughPlainHttpProxy() throws Exception {
		String port = url.substring(url.lastIndexOf(':') + 1, url.lastIndexOf('/'));
		String answer = invoke(service(param("Proxy.active", "true") + param("Proxy.host", "127.0.0.1")
				+ param("Proxy.port", port), ""), "http://proxied.invalid/soap", envelope("r1", "<Other/>"));
		assertTrue(answer, answer.contains("<Other/>"));
	}

	@Test
	public void requestIsChunkedAndTimesOut() throws Exception {
		final ServerSocket silent = new ServerSocket(0);
		final StringBuffer head = new StringBuffer();
		// Reads the request head, then stays silent for 3 s without answering.
		Thread reader = new Thread(() -> {
			try (Socket s = silent.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				for (String line; (line = in.readLine()) != null && line.length() > 0;) {
					head.append(line).append('\n');
				}
				Thread.sleep(3000);
			} catch (Exception e) {
			}
		});
		reader.start();
		long start = System.currentTimeMillis();
		failsWith("SocketTimeoutException", service(param("Timeout", "500"), ""),
				"http://127.0.0.1:" + silent.getLocalPort() + "/soap", envelope("r1", ""));
		// Finishing well under the 3 s sleep shows the 500 ms read timeout ended the call, not the
		// server closing.
		assertTrue(System.currentTimeMillis() - start < 2500);
		assertTrue(head.toString(), head.indexOf("Transfer-Encoding: chunked") >= 0);
		silent.close();
	}

	/** Trust and key store options: the given truststore, and the client key. */
	static String tls(String trust, String extra) {
		return param("Truststore.active", "true") + param("Truststore.path", store(trust))
				+ param("Truststore.password", "secret") + param("Keystore.active", "true")
				+ param("Keystore.path", store("client.p12")) + param("Keystore.password", "secret") + extra;
	}

	@Test
	public void httpsCallValidatesServerAndPresentsClientKey() throws Exception {
		String answer = invoke(service(tls("trust.p12", ""), ""), httpsUrl, envelope("r1", "<Other/>"));
		assertTrue(answer, answer.contains("<Other/>"));
		// The Ssl.validation value "None" is taken as an algorithm name and fails with
		// NoSuchAlgorithmException.
		failsWith("NoSuchAlgorithmException", service(tls("trust.p12", param("Ssl.validation", "None")), ""),
				httpsUrl, envelope("r2", ""));
	}

	@Test
	public void untrustedServerRefusedUnlessNoValidation() throws Exception {
		// client.p12 as truststore lacks the CA, so path building fails; Ssl.noValidation lets the
		// same call through.
		failsWith("unable to find valid certification path", service(tls("client.p12", ""), ""), httpsUrl, envelope("r1", ""));
		invoke(service(tls("client.p12", param("Ssl.noValidation", "true")), ""), httpsUrl, envelope("r2", ""));
	}

	@Test
	public void unknownCriticalExtensionRefusedUnlessAllowed() throws Exception {
		// The unknown critical extension is refused by default and accepted with
		// Ssl.allowCriticalExts.
		failsWith("critical extension", service(tls("trust.p12", ""), ""), criticalUrl, envelope("r1", ""));
		invoke(service(tls("trust.p12", param("Ssl.allowCriticalExts", "true")), ""), criticalUrl, envelope("r2", ""));
	}
}
