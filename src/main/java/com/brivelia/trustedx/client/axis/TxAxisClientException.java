/*
 * Checked exception that handlers here raise for client failures, such as an unexpected HTTP
 * status or an existing log file, before wrapping it in an AxisFault.
 */
package com.brivelia.trustedx.client.axis;

public class TxAxisClientException extends Exception {
	private static final long serialVersionUID = 4380386489618067337L;
	public TxAxisClientException() {
	}
	public TxAxisClientException(String message) {
		super(message);
	}
	public TxAxisClientException(Throwable cause) {
		super(cause);
	}
	public TxAxisClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
