/*
 * Axis client transport named "tx-http" that also holds the option keys and header names read by
 * the sender, authentication and logger handlers. Nested keys join their parts with a dot, and
 * request or response settings get a "Request." or "Response." prefix, so one flat options table
 * can hold all of them. When a SOAP action is given, setupMessageContextImpl turns it on in the
 * message context and, if no service is chosen yet, uses it as the target service.
 */
package com.brivelia.trustedx.client.axis;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Transport;

public class TxHttpTransport extends Transport {
	public static final String DEFAULT_TRANSPORT_NAME = "tx-http";
	
	public static final String AUTHN_POLICY = "TwsAuthN";
	
	/**
	 * Keys for the Base64 tag filters; REQUEST_ID is the attribute name the response filter is
	 * told to read the request id from.
	 */
	public static final String CONFIG_LOAD = "loadPath";
	public static final String CONFIG_SAVE = "savePath";
	public static final String CONFIG_RANDOM = "useRandomId";
	public static final String CONFIG_TAGS = "tags";
	public static final String CONFIG_ASB64 = "asBase64";
	public static final String CONFIG_OVERWRITE = "overwrite";
	public static final String REQUEST_ID = "RequestID";
	
	public static final String CONFIG_TRUST = "Truststore";
	public static final String CONFIG_KEY = "Keystore";
	public static final String CONFIG_PROXY = "Proxy";
	public static final String CONFIG_SSL = "Ssl";
	public static final String CONFIG_ACTIVE = "active";
	public static final String CONFIG_PATH = "path";
	public static final String CONFIG_PWD = "password";
	public static final String CONFIG_TYPE = "type";
	public static final String CONFIG_HOST = "host";
	public static final String CONFIG_PORT = "port";
	public static final String CONFIG_USERNAME = "username";
	public static final String CONFIG_TIMEOUT = "Timeout";
	public static final String CONFIG_AUTHN_POLICY = "policy";
	public static final String CONFIG_ALLOW_CRITICAL = "allowCriticalExts";
	public static final String CONFIG_NO_VALIDATION = "noValidation";
	public static final String CONFIG_VALIDATION_ALG = "validation";
	
	protected static final String CONFIG_REQUEST = "Request";
	protected static final String CONFIG_RESPONSE = "Response";
	
	protected static final String CONFIG_SEP = ".";
	
	//----- Parametros de transporte -------------
	public static final String URL = "transport.url";

    private String action;

    /**
     * Returns "parent.key", or just key when parent is null; for example getParam("active",
     * "Truststore") gives "Truststore.active".
     */
    public static String getParam(String key, String parent) {
		StringBuffer sb = new StringBuffer();
		if (parent != null) {
			sb.append(parent);
			sb.append(CONFIG_SEP);
		}
		sb.append(key);
		return sb.toString();
	}
	
	/**
	 * Same as getParam with "Request." in front: getReqParam("asBase64", "Sig") gives
	 * "Request.Sig.asBase64" and getReqParam("tags", null) gives "Request.tags".
	 */
	public static String getReqParam(String key, String parent) {
		StringBuffer sb = new StringBuffer();
		sb.append(CONFIG_REQUEST);
		sb.append(CONFIG_SEP);
		if (parent != null) {
			sb.append(parent);
			sb.append(CONFIG_SEP);
		}
		sb.append(key);
		return sb.toString();
	}
	
	public static String getRespParam(String key, String parent) {
		StringBuffer sb = new StringBuffer();
		sb.append(CONFIG_RESPONSE);
		sb.append(CONFIG_SEP);
		if (parent != null) {
			sb.append(parent);
			sb.append(CONFIG_SEP);
		}
		sb.append(key);
		return sb.toString();
	}
	
    public TxHttpTransport() {
        super();
        transportName = DEFAULT_TRANSPORT_NAME;
    }

    /**
     * The url goes into the inherited Transport field; action is kept for setupMessageContextImpl.
     */
    public TxHttpTransport(String url, String action) {
        super();
        transportName = DEFAULT_TRANSPORT_NAME;
        this.url = url;
        this.action = action;
    }

    public void setupMessageContextImpl(MessageContext mc,
            Call call,
            AxisEngine engine) throws AxisFault {
        if (action != null) {
            mc.setUseSOAPAction(true);
            mc.setSOAPActionURI(action);
        }
        
        // Only fills the target service when none is set, and then from whatever SOAPAction URI
        // the context holds at that point.
        if (mc.getService() == null) {
        	mc.setTargetService(mc.getSOAPActionURI());
        }
    }   
}
