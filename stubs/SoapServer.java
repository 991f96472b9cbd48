/*
 * Stand-in for the SOAP server that the tx-http transport talks to, which can't be had here.
 * Plain JDK: java stubs/SoapServer.java PORT (0 picks a free port; the port is printed).
 * A POST to /soap without a TwsAuthN header gets a 500 with a SOAP Fault; with one, a 200 whose
 * body, sent chunked, is the request envelope, with the TwsAuthN value back in a header. As it
 * answers request lines that carry the whole URL, it also stands in for a plain-http proxy.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SoapServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0])), 0);
		server.createContext("/soap", SoapServer::answer);
		server.start();
		System.out.println("SoapServer listening on port " + server.getAddress().getPort());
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
