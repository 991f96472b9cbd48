package com.brivelia.trustedx.client.axis;

/**
 * Handling of one tag in a message: whether its content is kept as Base64 text and how many
 * times it has been met so far.
 */
public class TagInfo {

	protected boolean handleAsBase64;
	/**
	 * Starts at 0; the first incrCount() makes it 1.
	 */
	protected int count;

	public boolean isHandleAsBase64() {
		return handleAsBase64;
	}

	public void setHandleAsBase64(boolean handleAsBase64) {
		this.handleAsBase64 = handleAsBase64;
	}

	public void incrCount() {
		count++;
	}

	public int getCount() {
		return count;
	}
}
