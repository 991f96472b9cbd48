package com.brivelia.trustedx.client.axis;

import java.io.FileInputStream;

import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * Example call through the tx-http transport: TxHttpExample URL ACTION ENVELOPE-FILE prints the
 * response envelope.
 */
public class TxHttpExample {

	/**
	 * Arguments are the URL, the action and the envelope file; the file stays open until invoke()
	 * has read it and is closed even on failure.
	 */
	public static void main(String[] args) throws Exception {
		Call call = (Call) new Service().createCall();
		call.setTransport(new TxHttpTransport(args[0], args[1]));
		FileInputStream in = new FileInputStream(args[2]);
		try {
			call.invoke(new Message(in));
		} finally {
			in.close();
		}
		System.out.println(call.getResponseMessage().getSOAPPartAsString());
	}
}
