package com.brivelia.trustedx.client.axis;

import com.izenpe.zain.client.ZainConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.utils.JavaUtils;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Sends the request over a raw socket with chunked encoding and builds the Axis response,
 * filtering both bodies through SAX filters.
 */
public class TxHttpSender extends BasicHandler {
	private static final long serialVersionUID = -4394350972890282962L;
	
	/**
	 * The transformer and reader are shared by every call on this instance, so calls take turns
	 * in the methods that use them.
	 */
	private final Transformer transformer;
	
	private final XMLReader reader;
	
	private final Logger log = Logger.getLogger(TxHttpSender.class.getName());
	
	/**
	 * Constructor 
	 * 
	 * Usa el TransformerFactory del JDK por defecto.
	 * Crea los manejadores SAX
	 */
	public TxHttpSender()
		throws Exception
	{
		long start = System.currentTimeMillis();
		transformer = TransformerFactory.newInstance().newTransformer();
		reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		// No se resuelven entidades externas en los mensajes recibidos
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		long end = System.currentTimeMillis();
		log.debug(new StringBuffer().append("Create SAX stuff :").append(end - start)
				.toString());
	}

	public void invoke(MessageContext msgContext)
			throws AxisFault {
		Socket socket = null;
		try {
			// utilizamos las opciones del Handler y, si no hay, las del
			// transporte
			options = getOptions();
			// With no handler options, the options of the transport registered under the context's
			// transport name are used instead.
			if (options == null) {
				SimpleTargetedChain transport = (SimpleTargetedChain) msgContext
						.getAxisEngine().getConfig()
						.getTransport(new QName("", msgContext.getTransportName()));
				options = transport.getOptions();
			}
			// obtenemos el mensaje con la peticion y las cabeceras recibidas
			Message msg = msgContext.getRequestMessage();
			String soapAction = msgContext.getSOAPActionURI();
			MimeHeaders headersReceived = msg.getMimeHeaders();
			// utilizamos la clase puente con el socket para hacer la invocacion
			// http
			SendSoapHttpStream http = new SendSoapHttpStream();
			// configuramos algunos parametros del socket, el mas importante
			// la url.
			configureHttp(http, msgContext);
			http.init();
			socket = http.getSocket();
			// realizamos los transpasos entre objetos para una comunicacion
			// clara
			Hashtable headersIn = new Hashtable();
			// Copiamos todas las cabeceras.
			Iterator it = headersReceived.getAllHeaders();
			while (it.hasNext()) {
				MimeHeader currentHeader = (MimeHeader) it.next();
				// Header names are lowercased, so headers differing only in case collapse to one
				// entry and the last value wins.
				headersIn
						.put(currentHeader.getName().toLowerCase(), currentHeader
								.getValue());
			}
			// The SOAPAction entry is added after the copy, so it replaces any received header of
			// the same name.
			headersIn.put("SOAPAction".toLowerCase(), soapAction);
			
			// La peticion se envia siempre con chunk encoding
			OutputStream writeSocketStream = http
					.initChunkedTransfer(socket, headersIn, null, "POST");
			// Obtenemos el string con la solicitud
			byte[] compactBytes = msg.getSOAPPartAsBytes();
			ByteArrayInputStream bais = new ByteArrayInputStream(compactBytes);
			// Tratamos la peticion
			handleRequest(bais, writeSocketStream);
			int httpStatus = SendSoapHttpStream.initProcessResponse(socket);
			// A 500 status is read like a success so the SOAP fault in the body reaches the
			// caller; any other status is an error.
			if (SendSoapHttpStream.isSuccesfulStatus(httpStatus) || SendSoapHttpStream.isInternalErrorStatus(httpStatus)) {
				Hashtable responseHeaders = new Hashtable();
				InputStream readSocketStream = SendSoapHttpStream
						.getTransferInputStream(socket, responseHeaders);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Tratamos la respuesta
				handleResponse(readSocketStream, baos);
				byte[] responseIn = baos.toByteArray();
				// The socket is closed only after the whole response has been read into memory.
				socket.close();
				
				// Preparamos la estructura de respuesta
				org.apache.axis.message.MimeHeaders mimeResponse = new org.apache.axis.message.MimeHeaders();
				// Hashtable order is unspecified, so response headers are not kept in their
				// received order.
				Enumeration enumHead = responseHeaders.keys();
				while (enumHead.hasMoreElements()) {
					String currentHead = (String) enumHead.nextElement();
					mimeResponse.addHeader(currentHead, (String) responseHeaders
							.get(currentHead));
				}
				Message msgResponse = new Message(responseIn, false, mimeResponse);
				msgResponse.setMessageType(Message.RESPONSE);
				msgContext.setResponseMessage(msgResponse);
			} else {
				throw new TxAxisClientException("HttpResponseNotExpected");
			}
		} catch (Exception ex) {
			// On failure the thread's ZainConfig is dropped and the socket closed quietly, so a
			// close error does not hide the real cause.
			ZainConfig.removeCurrent();
			if (socket != null) {
				try {socket.close();} catch (Exception e) {}
			}
			throw new AxisFault("TxHttpSenderError", ex);
		}
	}

	/**
	 * Configuramos los parametros de conexion HTTP
	 * 
	 * @param http
	 *            El objeto puente para la conexion HTTP
	 * @param msgContext
	 *            El contexto actual
	 */
	protected void configureHttp(SendSoapHttpStream http, MessageContext msgContext)
			throws Exception {
		// recuperamos la URL del transporte
		String targetURL = msgContext.getStrProp(TxHttpTransport.URL);
		http.setUrl(targetURL);
		// recuperamos el tiempo de timeout por defecto
		int timeout = msgContext.getTimeout();
		
		// buscar y recuperar la configuracion de conexion Zain
		ZainConfig config = ZainConfig.getCurrent();
		// With a ZainConfig, every connection setting comes from it and the handler options are
		// ignored.
		if(config!=null){
			log.debug("Recuperado objeto ZainConfig");
			http.setUseTrustStore(config.isTruststoreActive());
			http.setTrustPath(config.getTruststorePath());
			http.setTrustPwd(config.getTruststorePassword());
			
			http.setUseKeystore(config.isKeystoreActive());
			http.setKeyPath(config.getKeystorePath());
			http.setKeyPwd(config.getKeystorePassword());
			http.setKeyType(config.getKeystoreType());
			
			http.setProxy(config.isProxyActive());
			http.setProxyHost(config.getProxyHost());
			http.setProxyPort(config.getProxyPort());
			// Here the user info is always set, even when username or password is null, giving for
			// example "null:null".
			http.setProxyUserInfo(config.getProxyUsername()+":"+config.getProxyPassword());
			
			http.setTimeout(config.getTimeout());
			
			http.setValidationAlg(config.getSslValidationAlgorithmClass());
			http.setAllowCriticalExtensions(config.isAllowCriticalExts());
			http.setUseNoValidation(config.isNoValidation());
		}else{
			String timeoutStr = (String) options.get(TxHttpTransport
					.getParam(TxHttpTransport.CONFIG_TIMEOUT, null));
			// recuperamos el valor TimeOut, este va a ser utilizado para determinar
			// el tiempo de espera de la respuesta.
			if (timeoutStr != null) {
				// A non-numeric value throws NumberFormatException, which invoke turns into an
				// AxisFault.
				timeout = Integer.parseInt(timeoutStr);
			}
			http.setTimeout(timeout);
	
			// Obtenemos los datos del almacen de confianza
			boolean useTrust = JavaUtils.isTrue(options.get(TxHttpTransport
					.getParam(TxHttpTransport.CONFIG_ACTIVE,
							TxHttpTransport.CONFIG_TRUST)));
			http.setUseTrustStore(useTrust);
			String path = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_PATH, TxHttpTransport.CONFIG_TRUST));
			String pwd = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_PWD, TxHttpTransport.CONFIG_TRUST));
			http.setTrustPath(path);
			http.setTrustPwd(pwd);
	
			// Obtenemos los datos del almacen de claves
			boolean useKey = JavaUtils.isTrue(options.get(TxHttpTransport
					.getParam(TxHttpTransport.CONFIG_ACTIVE,
							TxHttpTransport.CONFIG_KEY)));
			http.setUseKeystore(useKey);
			String pathKey = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_PATH, TxHttpTransport.CONFIG_KEY));
			String pwdKey = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_PWD, TxHttpTransport.CONFIG_KEY));
			String typeKey = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_TYPE, TxHttpTransport.CONFIG_KEY));
			http.setKeyPath(pathKey);
			http.setKeyPwd(pwdKey);
			http.setKeyType(typeKey);
	
			// Configuramos el proxy
			boolean useProxy = JavaUtils.isTrue(options.get(TxHttpTransport
					.getParam(TxHttpTransport.CONFIG_ACTIVE,
							TxHttpTransport.CONFIG_PROXY)));
			http.setProxy(useProxy);
			String host = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_HOST, TxHttpTransport.CONFIG_PROXY));
			String port = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_PORT, TxHttpTransport.CONFIG_PROXY));
			String proxyUser = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_USERNAME, TxHttpTransport.CONFIG_PROXY));
			String proxyPwd = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_PWD, TxHttpTransport.CONFIG_PROXY));
			http.setProxyHost(host);
			http.setProxyPort(port);
			// Proxy credentials are set only when both username and password are present.
			if (proxyUser!=null && proxyPwd!=null) {
				http.setProxyUserInfo(proxyUser + ":" + proxyPwd);
			}
	
			// Configuramos los parametros SSL
			boolean allowCriticalExts = JavaUtils.isTrue(options
					.get(TxHttpTransport
							.getParam(TxHttpTransport.CONFIG_ALLOW_CRITICAL,
									TxHttpTransport.CONFIG_SSL)));
			http.setAllowCriticalExtensions(allowCriticalExts);
			boolean useNoValidation = JavaUtils.isTrue(options.get(TxHttpTransport
					.getParam(TxHttpTransport.CONFIG_NO_VALIDATION,
							TxHttpTransport.CONFIG_SSL)));
			http.setUseNoValidation(useNoValidation);
			String algorithm = (String) options.get(TxHttpTransport
					.getParam(TxHttpTransport.CONFIG_VALIDATION_ALG,
							TxHttpTransport.CONFIG_SSL));
			http.setValidationAlg(algorithm);
		}
	}

	/**
	 * Funcion que convierte una cadena de tags con un formato
	 * concreto en un Hashtable cuyo contenido es la identificacion del tag
	 * y un TagInfo con las caracteristicas concretas de cada uno
	 * (¿Tiene que ser o no convertido a Base64?)
	 * 
	 * @param tags
	 *            Cadena con el formato concreto (tags separados por
	 *            espacios)
	 * @param isRequest
	 *            Indica que se utiliza la configuracion de Request (en caso
	 *            contrario se utilizara la configuracion del Response)
	 * @return Hashtable con el contenido
	 * 
	 * @throws Exception
	 */
	protected Hashtable genHashTableOfTags(String tags, boolean isRequest)
			throws Exception {
		// Builds the tag table: each space-separated tag maps to a TagInfo telling whether its
		// content is handled as Base64.
		Hashtable result = new Hashtable();
		String currentAsB64 = null;
		// A null tags string makes the StringTokenizer constructor throw NullPointerException.
		StringTokenizer tokenizer = new StringTokenizer(tags);
		while (tokenizer.hasMoreElements()) {
			String currentName = (String) tokenizer.nextElement();
			boolean asB64 = false;
			if (isRequest) {
				currentAsB64 = (String) options.get(TxHttpTransport
						.getReqParam(TxHttpTransport.CONFIG_ASB64, currentName));
			} else {
				currentAsB64 = (String) options.get(TxHttpTransport
						.getRespParam(TxHttpTransport.CONFIG_ASB64, currentName));
			}
			// A tag without its own setting is not handled as Base64.
			if (currentAsB64 != null) {
				asB64 = JavaUtils.isTrue(currentAsB64);
			}
			TagInfo tag = new TagInfo();
			tag.setHandleAsBase64(asB64);
			result.put(currentName, tag);
		}
		return result;
	}

	/**
	 * Funcion que se encarga de tratar la solicitud a enviar
	 * 
	 * @param input
	 *            InputStream con el contenido a tratar
	 * @param output
	 *            OutputStream con el resultado
	 * @throws Exception
	 */
	protected synchronized void handleRequest(InputStream input, OutputStream output)
			throws Exception {
		long start = System.currentTimeMillis();
		// Creamos el filtro para realizar el desempaquetado
		Base64UnPackFilter filter = new Base64UnPackFilter(reader);
		// Obtenemos el directorio de carga
		String path = (String) options.get(TxHttpTransport
				.getReqParam(TxHttpTransport.CONFIG_LOAD, null));
		// Lo configuramos
		filter.setLoadPath(path);
		// Cadena con tags a tratar
		String tags = (String) options.get(TxHttpTransport.getReqParam(
				TxHttpTransport.CONFIG_TAGS, null));
		// Los convertimos en un HashTable
		filter.setTags(genHashTableOfTags(tags, true));
		// The filter wraps the shared reader, so the unpacking runs while the body is parsed and
		// serialized into the socket stream.
		SAXSource source = new SAXSource(filter, new InputSource(input));
		transformer.transform(source, new StreamResult(output));
		// Closing the output here ends the chunked request body before the response is read.
		output.close();
		input.close();
		long end = System.currentTimeMillis();
		log.debug(new StringBuffer().append("TotalParseReq :").append(end - start).toString());
	}

	/**
	 * Funcion que se encarga de tratar los datos recibidos.
	 * 
	 * @param input
	 *            InputStream con los datos a tratar
	 * @param output
	 *            OutputStream por el que se escribe el resultado
	 * @throws Exception
	 */
	protected synchronized void handleResponse(InputStream input, OutputStream output)
			throws Exception {
		long start = System.currentTimeMillis();
		// Creamos un filtro para el empaquetado de las respuesta.
		Base64PackFilter filter = new Base64PackFilter(reader);
		// Directorio de empaquetado
		String path = (String) options.get(TxHttpTransport
				.getRespParam(TxHttpTransport.CONFIG_SAVE, null));
		// Lo configuramos
		filter.setSavePath(path);
		// Cadena con tags a tratar
		String tags = (String) options.get(TxHttpTransport.getRespParam(
				TxHttpTransport.CONFIG_TAGS, null));
		// Los convertimos en un HashTable
		filter.setTags(genHashTableOfTags(tags, false));
		// Usamos nombre aleatorio
		boolean useRandom = JavaUtils.isTrue(options.get(TxHttpTransport
				.getRespParam(TxHttpTransport.CONFIG_RANDOM, null)));
		filter.setUseRandomId(useRandom);
		// Atributo de donde recuperamos el Id de la Request
		filter.setAtrReqId(TxHttpTransport.REQUEST_ID);
		boolean overwrite = JavaUtils.isTrue(options.get(TxHttpTransport
				.getRespParam(TxHttpTransport.CONFIG_OVERWRITE, null)));
		filter.setOverwrite(overwrite);
		SAXSource source = new SAXSource(filter, new InputSource(input));
		transformer.transform(source, new StreamResult(output));
		output.close();
		input.close();
		long end = System.currentTimeMillis();
		log.debug(new StringBuffer().append("TotalParseResponse :").append(end -
				start).toString());
	}
}
