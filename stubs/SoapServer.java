/*
 * Stand-in for the SOAP server that the tx-http transport talks to, which can't be had here.
 * Plain JDK: java stubs/SoapServer.java PORT [KEYSTORE PASSWORD [CLIENT-TRUSTSTORE]]
 * (0 picks a free port; the port is printed). With a keystore it serves https with that key,
 * and with a client truststore as well it asks for a client certificate validated against it.
 * A POST to /soap without a TwsAuthN header gets a 500 with a SOAP Fault; with one, a 200 whose
 * body, sent chunked, is the request envelope, with the TwsAuthN value back in a header. As it
 * answers request lines that carry the whole URL, it also stands in for a plain-http proxy.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SoapServer {

	public static void main(String[] args) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
		HttpServer server;
		if (args.length > 1) {
			char[] password = args[2].toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(args[1], password), password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(args.length > 3 ? load(args[3], password) : null);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context) {
				public void configure(HttpsParameters params) {
					params.setNeedClientAuth(args.length > 3);
				}
			});
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/soap", SoapServer::answer);
		server.start();
		System.out.println("SoapServer listening on port " + server.getAddress().getPort());
	}

	static KeyStore load(String path, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(path)) {
			store.load(in, password);
		}
		return store;
	}

	static void answer(HttpExchange exchange) throws java.io.IOException {
		byte[] request = exchange.getRequestBody().readAllBytes();
		String policy = exchange.getRequestHeaders().getFirst("TwsAuthN");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		if (policy == null) {
			byte[] fault = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Client</faultcode>"
					+ "<faultstring>TwsAuthN header missing</faultstring></soapenv:Fault>"
					+ "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
			exchange.sendResponseHeaders(500, fault.length);
			exchange.getResponseBody().write(fault);
		} else {
			exchange.getResponseHeaders().set("TwsAuthN", policy);
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(request);
		}
		exchange.close();
	}
}
