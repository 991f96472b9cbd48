/*
 * Axis handler that writes a copy of the SOAP request or response, depending on which side of the
 * pivot it runs, to a new XML file with a random name. Whether it logs and where comes from the
 * current ZainConfig when one exists, otherwise from this handler's options. The current
 * ZainConfig is removed after the response side and on any failure. The message passes through a
 * Base64UnPackFilter over a shared SAX reader into a shared transformer, so handleMessage is
 * synchronized.
 */
package com.brivelia.trustedx.client.axis;

import com.izenpe.zain.client.ZainConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.types.HexBinary;
import org.apache.axis.utils.JavaUtils;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TxLoggerHandler extends BasicHandler {

	private static final long serialVersionUID = -7152624524993220762L;

	private final Transformer transformer;
	
	private final XMLReader reader;
	
	/**
	 * One generator per handler instance supplies the random bytes for every log file name.
	 */
	private final Random random;
	
	private final Logger log = Logger.getLogger(TxLoggerHandler.class.getName());
	
	public TxLoggerHandler()
		throws Exception
	{
		long start = System.currentTimeMillis();
		transformer = TransformerFactory.newInstance().newTransformer();
		reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		// No se resuelven entidades externas en los mensajes registrados
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		long end = System.currentTimeMillis();
		log.debug(new StringBuffer().append("Create SAX stuff :").append(end - start)
				.toString());		
		random = new Random();
	}
	
	public void invoke(MessageContext msgContext)
			throws AxisFault {
		try {
			boolean active = false;
			String savePath = null;
			ZainConfig config = ZainConfig.getCurrent();
			if (config != null){
				// Before the pivot the request log settings apply; after it the response settings
				// apply and the current ZainConfig is removed.
				if(!msgContext.getPastPivot()){
					active = config.isRequestLogActive();
					savePath = config.getRequestLogSavePath();
				}else{
					active = config.isResponseLogActive();
					savePath = config.getResponseLogSavePath();
					ZainConfig.removeCurrent();
				}
			}else{
				options = getOptions();		
				String activeStr = (String) options.get(TxHttpTransport.CONFIG_ACTIVE);
				// Logging stays on unless the option is exactly "false": null, "no" or "FALSE" all
				// leave it active.
				active = !(activeStr != null && "false".equals(activeStr));
				savePath = (String) options.get(TxHttpTransport.getParam(TxHttpTransport.CONFIG_SAVE, null));
			}
			
			if (active) {
				Message msg = null;
				String suffix = null;
				if(!msgContext.getPastPivot()){
					msg = msgContext.getRequestMessage();
					suffix = "req";
				}else{
					msg = msgContext.getResponseMessage();
					suffix = "res";
				}
				// Obtenemos el string con el mensaje
				byte[] compactBytes = msg.getSOAPPartAsBytes();
				ByteArrayInputStream bais = new ByteArrayInputStream(compactBytes);
				// Generamos un numero aleatorio de 10 bytes y
				// lo transformamos en hexadecimal.
				byte[] randBytes = new byte[10];
				random.nextBytes(randBytes);
				// HexBinary gives two hex characters per byte, so the id is 20 characters long.
				String valueReqId = HexBinary.encode(randBytes);
				// Generamos el nombre con el que guardar y si la operación
				// se puede sobreescribir
				StringBuffer nameBuffer = new StringBuffer();
				nameBuffer.append(valueReqId);
				nameBuffer.append("-");
				nameBuffer.append(suffix);
				
				String name = nameBuffer.toString();
				// Read from this handler's options field even when the ZainConfig branch chose the
				// other settings.
				boolean overwrite = JavaUtils.isTrue(options.get(TxHttpTransport
						.getParam(TxHttpTransport.CONFIG_OVERWRITE, null)));
				nameBuffer = new StringBuffer();
				// With savePath "logs" the file becomes "logs" plus the separator plus the id and
				// "-req.xml"; an empty or null savePath leaves a relative name resolved against
				// the working directory.
				if (savePath!=null && savePath.length() >0) {
					nameBuffer.append(savePath);
					nameBuffer.append(File.separator);
				}
				nameBuffer.append(name);
				nameBuffer.append(".xml");
				File file = new File(nameBuffer.toString());
					
				// An existing readable file stops the log with LogFileAlreadyExists unless
				// overwrite is true.
				if (file.canRead() && !overwrite) {		
					throw new TxAxisClientException("LogFileAlreadyExists");
				}
				FileOutputStream fos = new FileOutputStream(file);
				// handleMessage also closes the stream, so the close in finally matters only when
				// it fails first; closing a FileOutputStream twice has no effect.
				try {
					handleMessage(bais, fos);
				} finally {
					fos.close();
				}
			}		
		} catch (Exception ex) {
			// Any failure, on either side of the pivot, removes the current ZainConfig before
			// being wrapped as TxLoggerError.
			ZainConfig.removeCurrent();
			throw new AxisFault("TxLoggerError", ex);
		}
	}
	
	/**
	 * Synchronized because every call on this instance shares the transformer and the reader.
	 * Options use the plain keys "loadPath" and "tags", without the Request or Response prefix
	 * that TxHttpSender uses.
	 */
	protected synchronized void handleMessage(InputStream input, OutputStream output)
			throws Exception {
		long start = System.currentTimeMillis();
		// Creamos el filtro para realizar el desempaquetado
		Base64UnPackFilter filter = new Base64UnPackFilter(reader);
		// Obtenemos el directorio de carga
		String path = (String) options.get(TxHttpTransport
				.getParam(TxHttpTransport.CONFIG_LOAD, null));
		// Lo configuramos
		filter.setLoadPath(path);
		// Cadena con tags a tratar
		String tags = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_TAGS, null));
		// Los convertimos en un HashTable
		filter.setTags(genHashTableOfTags(tags));
		SAXSource source = new SAXSource(filter, new InputSource(input));
		transformer.transform(source, new StreamResult(output));		
		output.close();
		input.close();
		long end = System.currentTimeMillis();
		log.debug(new StringBuffer().append("TotalParseLog :").append(end - start)
				.toString());
	}

	/**
	 * Same rule as in TxHttpSender: a tag with no asBase64 setting is not handled as Base64, and a
	 * null tags string throws.
	 */
	protected Hashtable genHashTableOfTags(String tags)
			throws Exception {
		// For tags "Doc Sig" it looks up "Doc.asBase64" and "Sig.asBase64" and maps each name to a
		// TagInfo; a repeated name keeps the last entry, which has the same value.
		Hashtable result = new Hashtable();
		String currentAsB64 = null;
		StringTokenizer tokenizer = new StringTokenizer(tags);
		while (tokenizer.hasMoreElements()) {
			String currentName = (String) tokenizer.nextElement();
			boolean asB64 = false;
			currentAsB64 = (String) options.get(TxHttpTransport
					.getParam(TxHttpTransport.CONFIG_ASB64, currentName));

			if (currentAsB64 != null) {
				asB64 = JavaUtils.isTrue(currentAsB64);
			}
			TagInfo tag = new TagInfo();
			tag.setHandleAsBase64(asB64);
			result.put(currentName, tag);
		}
		return result;
	}

}
