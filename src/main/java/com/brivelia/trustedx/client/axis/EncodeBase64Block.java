/*
 * Encodes a byte stream to Base64 in pieces, so that the joined output matches encoding the whole
 * stream at once. init resets it, getBlock encodes each piece and lastBlock flushes the tail.
 */
package com.brivelia.trustedx.client.axis;

import org.apache.axis.encoding.Base64;

public class EncodeBase64Block {
	
	/**
	 * The 1 or 2 bytes after the last whole triple, carried into the next call, or null.
	 */
	protected byte[] remainBytes = null;
	
	public EncodeBase64Block() {
	
	}
	
	public void init() {
		
		remainBytes = null;
	}
	
		//read bytes in blocks and code them in base64 format
		//they will be reconstructed later with remainBytes
		public String getBlock(byte[] buffer, int srcPos, int length){
			
			String toReturn = null;
			byte[] toB64 = null; 
			int dif;
			
			if (remainBytes != null && remainBytes.length > 0){
				
				toB64 = new byte[remainBytes.length + length];
				System.arraycopy(remainBytes, 0, toB64, 0, remainBytes.length);
				System.arraycopy(buffer, srcPos, toB64, remainBytes.length, length);
			}else{
			
				toB64 = new byte[length];
				System.arraycopy(buffer, srcPos, toB64, 0, length);
			}
	
			// Only whole triples are encoded, so no padding appears mid-stream. 65536 bytes give
			// 65535 encoded to 87380 chars, with 1 byte kept.
			dif = toB64.length%3;
	
			if (dif == 0){
	
				toReturn = Base64.encode(toB64);
				remainBytes = null;			
	
			}else{
	
				//Now remain some bytes 		
				remainBytes=new byte[dif];
				byte[] goodToB64 = new byte[toB64.length - dif];
	
				int blockPos=0;
				//Store in remainBytes remaining bytes			
				for (int i=toB64.length - dif; i<toB64.length;i++){
	
					remainBytes[blockPos++]=toB64[i];
				}
	
				System.arraycopy(toB64, 0, goodToB64, 0, toB64.length - dif);
				toReturn = Base64.encode(goodToB64);								
			}
	
			return toReturn;
		}
		
		public String lastBlock() throws Exception{
			
			String toReturn = null;
			if (remainBytes != null && remainBytes.length > 0){
				
				// Padding can appear only here, for the 1 or 2 held bytes; null means the total
				// length was a multiple of 3.
				toReturn = Base64.encode(remainBytes);
			}
	
			return toReturn;
		}

}
