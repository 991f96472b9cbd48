/*
 * Runs one SOAP-over-HTTP exchange by writing and reading HTTP/1.1 directly on a socket. The
 * setters store the URL, timeout, proxy and store options. init() connects, uses a CONNECT tunnel
 * through the proxy for https, then wraps the socket in TLS. initChunkedTransfer writes the
 * request head and returns a stream that chunk-encodes the body. The static initProcessResponse
 * and getTransferInputStream then read the status line, the headers and the body from the same
 * socket. The order is setters, init, initChunkedTransfer, closing the returned stream,
 * initProcessResponse, then getTransferInputStream; init must come first because it sets target,
 * secure and socket.
 */
package com.brivelia.trustedx.client.axis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.axis.encoding.Base64;

/**
 * Puente entre TxHttpSender y el socket: abre la conexion, envia la peticion con chunk encoding
 * y lee el estado, las cabeceras y el cuerpo de la respuesta.
 */
public class SendSoapHttpStream {

	/**
	 * Ends each chunk-size line and each chunk's data in ChunkedOutputStream, and the zero chunk
	 * that closes the body.
	 */
	protected static final byte[] CRLF = { '\r', '\n' };

	/**
	 * Set before init(). timeout is in milliseconds and serves as both the connect timeout and the
	 * read timeout; 0 means wait forever. proxyPort is decimal text parsed in init().
	 * proxyUserInfo is Base64-encoded as it is, so it must already be in the user:password form
	 * that Basic credentials use.
	 */
	protected String url;
	protected int timeout;
	protected boolean proxy;
	protected String proxyHost;
	protected String proxyPort;
	protected String proxyUserInfo;
	protected boolean useTrustStore;
	protected String trustPath;
	protected String trustPwd;
	protected boolean useKeystore;
	protected String keyPath;
	protected String keyPwd;
	protected String keyType;
	protected String validationAlg;
	protected boolean allowCriticalExtensions;
	protected boolean useNoValidation;

	/**
	 * Filled by init(); for https, socket is replaced by the TLS socket layered over the plain
	 * one, so getSocket() returns the layered socket.
	 */
	protected URL target;
	protected boolean secure;
	protected Socket socket;

	/**
	 * Abre el socket hacia el servidor de la URL o, con proxy, hacia el proxy; con https,
	 * a traves del tunel CONNECT del proxy, y negocia TLS.
	 */
	public void init() throws Exception {
		target = new URL(url);
		String host = target.getHost();
		int port = (target.getPort() != -1) ? target.getPort() : target.getDefaultPort();
		socket = new Socket();
		// With a proxy the TCP connection always goes to the proxy, and for https the target is
		// reached through the CONNECT below; a non-numeric proxyPort throws NumberFormatException
		// here.
		socket.connect(proxy ? new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))
				: new InetSocketAddress(host, port), timeout);
		// Applies to every later read: the proxy reply, the TLS handshake and the response; a
		// stalled read throws SocketTimeoutException.
		socket.setSoTimeout(timeout);
		secure = "https".equalsIgnoreCase(target.getProtocol());
		if (secure) {
			if (proxy) {
				StringBuffer sb = new StringBuffer("CONNECT ").append(host).append(':').append(port)
					.append(" HTTP/1.1\r\nHost: ").append(host).append(':').append(port).append("\r\n");
				appendProxyAuthorization(sb);
				socket.getOutputStream().write(sb.append("\r\n").toString().getBytes("UTF-8"));
				// The status line and the proxy headers are read byte by byte, so the handshake
				// below starts exactly at the first byte after the proxy's blank line.
				int status = initProcessResponse(socket);
				String line;
				while ((line = readLine(socket.getInputStream())) != null && line.length() > 0) {
					// cabeceras de la respuesta del proxy
				}
				// Only 200 opens the tunnel; any other code, including other 2xx, fails the call.
				if (status != 200) {
					throw new TxAxisClientException("ProxyConnectFailed: " + status);
				}
			}
			SSLContext context = SSLContext.getInstance("TLS");
			// A null array from either factory method lets SSLContext use its default key or trust
			// managers.
			context.init(createKeyManagers(), createTrustManagers(), null);
			// Host and port go to the TLS layer for the server name, and autoClose=true makes
			// closing the TLS socket close the tunnel socket too.
			socket = context.getSocketFactory().createSocket(socket, host, port, true);
			((SSLSocket) socket).startHandshake();
		}
	}

	/**
	 * A null or empty type falls back to KeyStore.getDefaultType(); the file is closed even when
	 * load() throws.
	 */
	protected static KeyStore loadStore(String path, String pwd, String type) throws Exception {
		KeyStore store = KeyStore.getInstance((type == null || type.length() == 0) ? KeyStore.getDefaultType() : type);
		FileInputStream in = new FileInputStream(path);
		try {
			store.load(in, (pwd == null) ? null : pwd.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	/**
	 * Con el almacen de claves activo, la clave y el certificado que presenta el cliente.
	 */
	protected KeyManager[] createKeyManagers() throws Exception {
		// No client key unless the keystore option is on.
		if (!useKeystore) {
			return null;
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The keys inside the store must be protected by the same password as the store itself.
		kmf.init(loadStore(keyPath, keyPwd, keyType), (keyPwd == null) ? null : keyPwd.toCharArray());
		return kmf.getKeyManagers();
	}

	/**
	 * Sin validacion, cualquier certificado; con el almacen de confianza activo, validacion
	 * contra el con el algoritmo indicado; si no, la confianza por defecto de la JVM.
	 */
	protected TrustManager[] createTrustManagers() throws Exception {
		// Takes precedence over the truststore options: any server chain is accepted without
		// checks.
		if (useNoValidation) {
			return new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		}
		// Without a truststore, null selects the JVM's default trust.
		if (!useTrustStore) {
			return null;
		}
		// The truststore is always read with the default store type.
		KeyStore trust = loadStore(trustPath, trustPwd, null);
		// validationAlg is a TrustManagerFactory algorithm name; an unknown name such as "None"
		// throws NoSuchAlgorithmException.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance((validationAlg == null || validationAlg
				.length() == 0) ? TrustManagerFactory.getDefaultAlgorithm() : validationAlg);
		if (allowCriticalExtensions) {
			// Validacion PKIX que da por tratadas las extensiones criticas desconocidas
			PKIXBuilderParameters params = new PKIXBuilderParameters(trust, new X509CertSelector());
			params.setRevocationEnabled(false);
			params.addCertPathChecker(new PKIXCertPathChecker() {
				public void init(boolean forward) {
				}

				public boolean isForwardCheckingSupported() {
					return true;
				}

				public Set getSupportedExtensions() {
					return null;
				}

				// Clearing the set of critical extensions that no other checker handled leaves
				// none unresolved, so the path is accepted despite unknown critical extensions.
				public void check(Certificate cert, Collection unresolvedCritExts)
						throws CertPathValidatorException {
					unresolvedCritExts.clear();
				}
			});
			tmf.init(new CertPathTrustManagerParameters(params));
		} else {
			tmf.init(trust);
		}
		return tmf.getTrustManagers();
	}

	/**
	 * Used both on the CONNECT request and on plain-http requests sent through the proxy; nothing
	 * is added when proxyUserInfo is null.
	 */
	protected void appendProxyAuthorization(StringBuffer sb) throws IOException {
		if (proxyUserInfo != null) {
			sb.append("Proxy-Authorization: Basic ")
				.append(Base64.encode(proxyUserInfo.getBytes("UTF-8"))).append("\r\n");
		}
	}

	/**
	 * Escribe la linea de peticion y las cabeceras, y devuelve un stream que envia cada
	 * escritura como un chunk; su close() envia el ultimo chunk sin cerrar el socket.
	 */
	public OutputStream initChunkedTransfer(Socket socket, Hashtable headers,
			String contentType, String method) throws IOException {
		// Through a proxy, plain http names the whole URL; https already goes through the tunnel.
		boolean viaProxy = proxy && !secure;
		String path = viaProxy ? url : target.getFile();
		StringBuffer sb = new StringBuffer();
		sb.append(method).append(' ').append(path.length() == 0 ? "/" : path).append(" HTTP/1.1\r\n");
		// The port appears in Host only when the URL states it.
		sb.append("Host: ").append(target.getHost());
		if (target.getPort() != -1) {
			sb.append(':').append(target.getPort());
		}
		sb.append("\r\nContent-Type: ").append(contentType == null ? "text/xml; charset=utf-8" : contentType);
		// Connection: close lets a response with neither a length nor chunking end when the server
		// closes the connection.
		sb.append("\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n");
		if (viaProxy) {
			appendProxyAuthorization(sb);
		}
		// Each entry becomes one header line, with its value written through toString(); Hashtable
		// order is unspecified, so header order varies.
		Enumeration names = headers.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			sb.append(name).append(": ").append(headers.get(name)).append("\r\n");
		}
		sb.append("\r\n");
		// The head waits in this buffer with the first chunks, so nothing may reach the socket
		// until the body stream is flushed or closed.
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		out.write(sb.toString().getBytes("UTF-8"));
		// The outer 8192-byte buffer groups small writes into chunks of up to 8192 bytes. A
		// 10-byte body is sent as "a", CRLF, the data, CRLF, and close() then adds "0", CRLF,
		// CRLF.
		return new BufferedOutputStream(new ChunkedOutputStream(out), 8192);
	}

	/**
	 * Lee la linea de estado y devuelve su codigo.
	 */
	public static int initProcessResponse(Socket socket) throws IOException {
		String status = readLine(socket.getInputStream());
		if (status == null) {
			throw new IOException("No HTTP status line");
		}
		// "HTTP/1.1 500 Internal Server Error" gives start 9 and end 12, so "500"; "HTTP/1.1 200"
		// has no second space and reads to the end; a line with no space parses the whole line and
		// throws NumberFormatException.
		int start = status.indexOf(' ') + 1;
		int end = status.indexOf(' ', start);
		return Integer.parseInt(status.substring(start, end < 0 ? status.length() : end).trim());
	}

	public static boolean isSuccesfulStatus(int status) {
		return status >= 200 && status < 300;
	}

	public static boolean isInternalErrorStatus(int status) {
		return status == 500;
	}

	/**
	 * Lee las cabeceras en la tabla y devuelve el cuerpo: sin chunks, cortado en
	 * Content-Length, o hasta el cierre.
	 */
	public static InputStream getTransferInputStream(Socket socket, Hashtable headers)
			throws IOException {
		// Headers are read from the raw stream one byte at a time, so no body byte is consumed
		// before the body stream is built.
		InputStream in = socket.getInputStream();
		boolean chunked = false;
		long length = -1;
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int sep = line.indexOf(':');
			// Lines with no colon, or with a colon first, are skipped.
			if (sep <= 0) {
				continue;
			}
			String name = line.substring(0, sep).trim();
			String value = line.substring(sep + 1).trim();
			// A repeated header keeps its last value, stored under the name's case as sent.
			headers.put(name, value);
			if (name.equalsIgnoreCase("Transfer-Encoding")) {
				// Chunking is checked first below, so it wins over Content-Length whatever order
				// the headers come in; a non-numeric length throws NumberFormatException.
				chunked = value.toLowerCase().indexOf("chunked") >= 0;
			} else if (name.equalsIgnoreCase("Content-Length")) {
				length = Long.parseLong(value);
			}
		}
		in = new BufferedInputStream(in);
		if (chunked) {
			return new ChunkedInputStream(in);
		}
		// With neither header, the body runs until the server closes the connection.
		return (length >= 0) ? new LimitedInputStream(in, length) : in;
	}

	/**
	 * Lee una linea terminada en CRLF (o LF) byte a byte, sin leer mas alla; null al final.
	 */
	protected static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Every CR is dropped, not only one before LF, and bytes map one to one to characters
		// through ISO-8859-1.
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		// null only when the stream ends before any byte; a final line without LF is still
		// returned, and a blank line gives "".
		if (b == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}

	/**
	 * Envia cada escritura como un chunk.
	 */
	protected static class ChunkedOutputStream extends FilterOutputStream {
		public ChunkedOutputStream(OutputStream out) {
			super(out);
		}

		/**
		 * A single-byte write becomes a one-byte chunk, which the outer buffer in
		 * initChunkedTransfer avoids.
		 */
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			// Zero-length writes are dropped, because a zero-size chunk would end the body. A
			// 300-byte write is sent with the size line "12c".
			if (len > 0) {
				out.write(Integer.toHexString(len).getBytes("US-ASCII"));
				out.write(CRLF);
				out.write(b, off, len);
				out.write(CRLF);
			}
		}

		/**
		 * Writes the terminating zero chunk and flushes, but leaves the underlying stream open so
		 * the response can still be read from the socket.
		 */
		public void close() throws IOException {
			out.write('0');
			out.write(CRLF);
			out.write(CRLF);
			out.flush();
		}
	}

	/**
	 * Devuelve el cuerpo de una respuesta chunked sin las marcas de los chunks.
	 */
	protected static class ChunkedInputStream extends FilterInputStream {
		/**
		 * remaining is the unread count of the current chunk; eof is set once the zero-size chunk
		 * has been read.
		 */
		protected long remaining = 0;
		protected boolean eof = false;

		public ChunkedInputStream(InputStream in) {
			super(in);
		}

		protected boolean nextChunk() throws IOException {
			if (remaining == 0 && !eof) {
				String size = readLine(in);
				// The empty line is the CRLF after the previous chunk's data; the first chunk has
				// none before it.
				if (size != null && size.length() == 0) {
					size = readLine(in);
				}
				if (size == null) {
					throw new IOException("Chunked body ends too soon");
				}
				int ext = size.indexOf(';');
				// Chunk extensions after ';' are ignored, e.g. "1a;x=y" gives 26.
				remaining = Long.parseLong((ext < 0 ? size : size.substring(0, ext)).trim(), 16);
				if (remaining == 0) {
					eof = true;
					// Trailer lines are read and discarded up to the blank line.
					while ((size = readLine(in)) != null && size.length() > 0) {
						// trailers
					}
				}
			}
			return !eof;
		}

		public int read() throws IOException {
			byte[] one = new byte[1];
			return (read(one, 0, 1) == -1) ? -1 : (one[0] & 0xff);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (!nextChunk()) {
				return -1;
			}
			// Reads never cross a chunk boundary, so remaining reaches exactly 0 before the next
			// size line is read.
			int n = in.read(b, off, (int) Math.min(len, remaining));
			if (n == -1) {
				throw new IOException("Chunked body ends too soon");
			}
			remaining -= n;
			return n;
		}

		public int available() throws IOException {
			return eof ? 0 : (int) Math.min(in.available(), remaining);
		}
	}

	/**
	 * Devuelve solo los Content-Length primeros bytes del cuerpo.
	 */
	protected static class LimitedInputStream extends FilterInputStream {
		protected long remaining;

		public LimitedInputStream(InputStream in, long length) {
			super(in);
			remaining = length;
		}

		public int read() throws IOException {
			byte[] one = new byte[1];
			return (read(one, 0, 1) == -1) ? -1 : (one[0] & 0xff);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			// After Content-Length bytes it reports the end even if more bytes remain on the
			// socket.
			if (remaining <= 0) {
				return -1;
			}
			int n = in.read(b, off, (int) Math.min(len, remaining));
			// If the connection ends early, -1 is passed up and remaining is left unchanged.
			if (n > 0) {
				remaining -= n;
			}
			return n;
		}

		public int available() throws IOException {
			return (int) Math.min(in.available(), remaining);
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setProxy(boolean proxy) {
		this.proxy = proxy;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUserInfo(String proxyUserInfo) {
		this.proxyUserInfo = proxyUserInfo;
	}

	public void setUseTrustStore(boolean useTrustStore) {
		this.useTrustStore = useTrustStore;
	}

	public void setTrustPath(String trustPath) {
		this.trustPath = trustPath;
	}

	public void setTrustPwd(String trustPwd) {
		this.trustPwd = trustPwd;
	}

	public void setUseKeystore(boolean useKeystore) {
		this.useKeystore = useKeystore;
	}

	public void setKeyPath(String keyPath) {
		this.keyPath = keyPath;
	}

	public void setKeyPwd(String keyPwd) {
		this.keyPwd = keyPwd;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public void setValidationAlg(String validationAlg) {
		this.validationAlg = validationAlg;
	}

	public void setAllowCriticalExtensions(boolean allowCriticalExtensions) {
		this.allowCriticalExtensions = allowCriticalExtensions;
	}

	public void setUseNoValidation(boolean useNoValidation) {
		this.useNoValidation = useNoValidation;
	}
}
