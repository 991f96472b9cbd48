package com.brivelia.trustedx.client.axis;

import com.izenpe.zain.client.ZainConfig;

import javax.xml.soap.MimeHeaders;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * Adds the authentication policy as an HTTP MIME header on the outgoing request; the thread's
 * current ZainConfig takes priority over the handler options.
 */
public class TxAuthNHandler extends BasicHandler {
	
	private static final long serialVersionUID = -7044817339662175202L;

	/**
	 * Aplicamos el processing necesario para anyadir cabecera de autenticacion 
	 * a TrustedX.  Se coge el valor de la politica del ZainConfig actual si 
	 * existe o en caso contrario de la configuracion local del cliente.
	 * 
	 * @param msgContext
	 * @throws AxisFault
	 */
	public void invoke(MessageContext msgContext) throws AxisFault {
		try {
			Message msg = msgContext.getRequestMessage();
			MimeHeaders mh = msg.getMimeHeaders();			
			ZainConfig config = ZainConfig.getCurrent();
			String policy = null;
			if (config != null) {
				policy = config.getAuthenticationPolicy();			
			} else {
				options = getOptions();
				policy = (String) options.get(TxHttpTransport
						.getParam(TxHttpTransport.CONFIG_AUTHN_POLICY, null));
			}
			// A null or empty policy adds no header at all.
			if (policy != null && policy.length() > 0) {
				mh.addHeader(TxHttpTransport.AUTHN_POLICY, policy);
			}
		} catch (Exception ex) {
			// Any failure drops the thread's current ZainConfig so a later call on this thread
			// does not reuse it.
			ZainConfig.removeCurrent();
			throw new AxisFault("TxAuthNHandlerError", ex);
		}
	}
}
