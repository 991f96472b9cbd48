/*
 * Reverses Base64PackFilter on a SAX stream. For each element whose local name is in the tags
 * table, it collects the element's text and Base64-decodes it to a file name. At the end tag it
 * replaces that text with the file's content. When TagInfo.isHandleAsBase64 is true the file is
 * sent as US-ASCII text; otherwise its bytes are Base64-encoded through EncodeBase64Block and sent
 * in 1024-character chunks. The request id read from attributes is only exposed through
 * getValueReqId.
 */
package com.brivelia.trustedx.client.axis;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.axis.encoding.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class Base64UnPackFilter extends XMLFilterImpl{
	
	/**
	 * Set from a matched start tag until the next end tag; while set, incoming text is gathered
	 * into name rather than forwarded.
	 */
	protected TagInfo currentActive;
	protected EncodeBase64Block encoder;
	protected String valueReqId;
	protected StringBuffer name;
	protected Hashtable tags;
	protected String loadPath;
	protected boolean useRandomId;
	protected String atrReqId;
	
	public Base64UnPackFilter(){
		super();
	}
	
	public Base64UnPackFilter(XMLReader parent){
		super(parent);
	}
	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// Unless random ids are in use, the first element with the atrReqId attribute and no
		// namespace sets the id.
		if (!this.useRandomId && this.valueReqId == null && attributes != null && attributes.getLength() > 0) {
			String value = attributes.getValue("", this.atrReqId);
			if (value != null) {
				this.valueReqId = value;
			}
		}
		
		TagInfo tagInfo = (TagInfo)tags.get(localName);
		
		if (tagInfo != null){
			currentActive = tagInfo;
			name = new StringBuffer();																			
		}
				
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (currentActive != null){			
			
			FileInputStream in = null;
			try{											
			
				String nameFile;
				// A non-empty loadPath is joined with the platform separator; otherwise the
				// decoded name resolves against the working directory.
				if(loadPath != null && loadPath.length() > 0){
					StringBuffer pathFile = new StringBuffer();
					pathFile.append(loadPath).append(File.separator).append(new String(Base64.decode(name.toString())));
					nameFile = pathFile.toString();
				}else{
					nameFile = new String(Base64.decode(name.toString()));
				}
				
				boolean endOfFile = false;
				in = new FileInputStream(nameFile);				
				
				if (!currentActive.isHandleAsBase64()){
						// Reads 64 KiB at a time. The encoder holds back 0 to 2 bytes per read, so
						// the Base64 stays continuous across reads.
						byte bufferBytes[] = new byte[65536];

						encoder = (encoder==null)?new EncodeBase64Block():encoder;
						encoder.init();

						while(!endOfFile){

							int bytesRead = in.read(bufferBytes);
							
							// At end of file read returns -1, and the encoder's held bytes are
							// flushed with padding.
							if (bytesRead > 0){
								
								String currentBase64Str = encoder.getBlock(bufferBytes, 0, bytesRead);
								sendChars(currentBase64Str.toCharArray());
							}else{
								//If no more bytes to read encode last block
								String currentBase64Str = encoder.lastBlock();
								
								// lastBlock returns null when the file length is a multiple of 3.
								if (currentBase64Str != null)
									sendChars(currentBase64Str.toCharArray());
								
								endOfFile = true;
							}						
						}
				}else{
						InputStreamReader fileRead = new
						InputStreamReader(in,"US-ASCII");
						char[] buffer = new char[1024];

						while(!endOfFile){

							int charsRead = fileRead.read(buffer);

							if (charsRead == -1){
								endOfFile = true;
							}else{
								super.characters(buffer, 0, charsRead);
							}
						}
						fileRead.close();
				}
				in.close();
				// Cleared only after the whole file is sent, so text outside tagged elements
				// passes straight through again.
				currentActive = null;
			}catch (Exception ex) {
				throw new SAXException(ex);
			}finally{
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					/* ignoring */
				}
			}
		}
		
		super.endElement(uri, localName, qName);
	}


	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (currentActive == null){
			super.characters(ch, start, length);
		}else{
			name.append(ch,start,length);
		}
	}
	
	/**
	 * Sends the characters downstream in slices of at most 1024. For example, 87380 chars, the
	 * encoding of 65535 bytes, go out as 85 full slices and one of 340.
	 */
	protected void sendChars(char[] charBase64) throws Exception{
		
		int sizeBlock = 1024;
		
		int srcPos = 0;
		int size = charBase64.length;
				
		while (size > 0){
			
			if (size > sizeBlock){
				
				super.characters(charBase64, srcPos, sizeBlock);
				size-=sizeBlock;
				srcPos+=sizeBlock;
			}else{
				
				super.characters(charBase64, srcPos, size);
				size = 0;
			}			
		}
	}

	public void setLoadPath(String loadPath) {
		this.loadPath = loadPath;
	}

	public void setTags(Hashtable tags) {
		this.tags = tags;
	}
	
	public void setUseRandomId(boolean useRandomId) {
		this.useRandomId = useRandomId;
	}

	public void setAtrReqId(String atrReqId) {
		this.atrReqId = atrReqId;
	}
	
	public String getValueReqId() {
		return valueReqId;
	}

}
