/*
 * Decodes Base64 characters that arrive in arbitrary pieces, such as SAX characters() calls, into
 * bytes one piece at a time. Call init before each stream, getBlock for each piece, then lastBlock
 * once at the end.
 */
package com.brivelia.trustedx.client.axis;

import org.apache.axis.encoding.Base64;

public class DecodeBase64Block {
	
	/**
	 * Holds the 1 to 3 trailing chars from the last call that did not fill a quartet, or null.
	 */
	protected char[] remainChars = null;
	
	public DecodeBase64Block(){
		
	}
	
	public void init(){
		
		remainChars = null;
	}

	
	//decode base64 chars in blocks of whole quartets
	//incomplete quartets are kept in remainChars for the next call
	public byte[] getBlock(char[] buffer, int srcPos, int length){
		
		byte[] toReturn = null;
		char[] toDecode = null; 
		int dif;
		
		if (remainChars != null && remainChars.length > 0){
			
			toDecode = new char[remainChars.length + length];
			System.arraycopy(remainChars, 0, toDecode, 0, remainChars.length);
			System.arraycopy(buffer, srcPos, toDecode, remainChars.length, length);
		}else{
		
			toDecode = new char[length];
			System.arraycopy(buffer, srcPos, toDecode, 0, length);
		}

		// Only a multiple of 4 chars is decoded now. With 2 held and 11 new, the 13 chars give 12
		// decoded to 9 bytes, and 1 is held.
		dif = toDecode.length%4;

		if (dif == 0){

			toReturn = Base64.decode(toDecode,0, toDecode.length);
			remainChars = null;			

		}else{

			//Now remain some chars 		
			remainChars=new char[dif];
			char[] goodToDecode = new char[toDecode.length - dif];

			int blockPos=0;
			//Store in remainChars remaining chars			
			for (int i=toDecode.length - dif; i<toDecode.length;i++){

				remainChars[blockPos++]=toDecode[i];
			}

			System.arraycopy(toDecode, 0, goodToDecode, 0, toDecode.length - dif);
			toReturn = Base64.decode(goodToDecode,0, goodToDecode.length);										
		}

		return toReturn;
	}

	public byte[] lastBlock() throws Exception{
		
		byte[] toReturn = null;
		if (remainChars != null && remainChars.length > 0){			
			// getBlock leaves at most 3 chars, so any leftover raises the exception; with none
			// left, null is returned.
			if (remainChars.length != 4)
				throw new TxAxisClientException("Base64DecodingFomatError");
			toReturn = Base64.decode(remainChars, 0, remainChars.length);			
		}

		return toReturn;
	}
}
