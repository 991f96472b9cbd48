/*
 * Diverts the text of selected elements in a SAX stream into files and passes downstream, in its
 * place, the Base64 of each file's name. startElement matches the local name against the tags
 * table, fixes a request id, and names and opens the file. characters then writes the text there,
 * and the next endElement emits the encoded name and closes the file. currentActive, fos, osw and
 * decode carry this state between callbacks, so the setters must run before parsing.
 */
package com.brivelia.trustedx.client.axis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Random;

import org.apache.axis.encoding.Base64;
import org.apache.axis.types.HexBinary;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class Base64PackFilter extends XMLFilterImpl{
	
	protected FileOutputStream fos;
	protected OutputStreamWriter osw;
	/**
	 * Non-null only between a matched start tag and the next end tag; while set, text goes to the
	 * file instead of downstream.
	 */
	protected TagInfo currentActive;
	protected String name;
	protected DecodeBase64Block decode;
	/**
	 * Once set it is never cleared, not even by startDocument, so every file written by this
	 * instance shares the same id.
	 */
	protected String valueReqId;
	protected Random random;	
	protected Hashtable tags;
	protected String savePath;
	protected boolean useRandomId;
	protected String atrReqId;
	protected boolean overwrite;

	
	public Base64PackFilter(){
		super();
	}
	
	public Base64PackFilter(XMLReader parent){
		super(parent);
	}
	
	
	@Override
	public void startDocument() throws SAXException {

		if (this.useRandomId)
			this.random = new Random();
		super.startDocument();
	}


	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		try {
			// Without random ids, the first element carrying the atrReqId attribute with no
			// namespace supplies the request id.
			if (!this.useRandomId && this.valueReqId == null && attributes != null && attributes.getLength() > 0) {
				String value = attributes.getValue("", this.atrReqId);
				if(value != null) {
					this.valueReqId = value;
				}
			}
			TagInfo tagInfo = (TagInfo)tags.get(localName);
			
			if (tagInfo != null){
				currentActive = tagInfo;
				currentActive.incrCount();
				
				//if no RequestID can send RequestIDRequiredNotFound exception!!
				if (valueReqId == null){
					// A tagged element seen before any id fails the parse unless random ids are
					// on; then 10 random bytes become a 20-character hex id.
					if (!this.useRandomId)
						throw new TxAxisClientException("RequestIDRequiredNotFound");
					byte[] randBytes = new byte[10];
					this.random.nextBytes(randBytes);
					this.valueReqId = HexBinary.encode(randBytes);
				}
				
				// The name is id-localName-count: id ab12, element Sig and count 2 give
				// ab12-Sig-2. The count comes from the shared TagInfo after incrCount.
				StringBuffer nameBuffer = new StringBuffer();
				nameBuffer.append(valueReqId).append("-")
				.append(localName).append("-")
				.append(currentActive.getCount());
				name = nameBuffer.toString();
				
				String pathFile;
				if (savePath != null && savePath.length() != 0) {
					nameBuffer = new StringBuffer();
					nameBuffer.append(savePath).append(File.separator).append(name);
					pathFile = nameBuffer.toString();
				} else {
					pathFile = name;
				}
				
				File file = new File(pathFile);
				// The file's canonical parent must equal the canonical save directory, or the
				// working directory, so a name that resolves elsewhere is rejected.
				File baseDir = (savePath != null && savePath.length() != 0) ? new File(savePath) : new File(".");
				File parentDir = file.getCanonicalFile().getParentFile();
				if (parentDir == null || !parentDir.equals(baseDir.getCanonicalFile())) {
					throw new SAXException("Invalid response file name: " + name);
				}
				// An existing readable file stops the parse unless overwrite is set.
				if (file.canRead() && !overwrite) {
					throw new TxAxisClientException("ResponseFileAlreadyExists");
				}				
				fos = new FileOutputStream(file);

				// Base64 text is stored as is in US-ASCII; otherwise it is decoded block by block
				// and raw bytes are stored.
				if (currentActive.isHandleAsBase64()){					
						osw = new OutputStreamWriter(fos, "US-ASCII");					
				}else{
					
					decode = new DecodeBase64Block();
					decode.init();
				}
			}			
			super.startElement(uri, localName, qName, attributes);
		} catch (Exception ex) {
			
			try {				
				fos.close();
			} catch (Exception e) {
				
			}
			
			throw new SAXException(ex);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (currentActive != null){
			try {
				// Downstream sees the Base64 of the file name as the element's only text, which
				// Base64UnPackFilter decodes to find the file.
				char[] nameChar = Base64.encode(name.getBytes()).toCharArray();
				super.characters(nameChar,0,nameChar.length);
				
				if (!currentActive.isHandleAsBase64()){										
					// lastBlock fails the parse when 1 to 3 characters are left undecoded.
					decode.lastBlock();
				}else{
					osw.flush();
					osw.close();				
				}
				
				fos.flush();
				currentActive = null;
			}catch (Exception ex) {
				throw new SAXException(ex);
			}finally{
				try {				
					fos.close();
				} catch (Exception e) {
					
				}
			}
		}
		super.endElement(uri, localName, qName);
	}


	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		try{
			if (currentActive == null){
				super.characters(ch, start, length);
			}else{
				if (currentActive.isHandleAsBase64()){
					osw.write(ch, start, length);
				}else{
					
					// Each call decodes only whole quartets; a quartet split across characters()
					// calls is completed on the next call.
					fos.write(decode.getBlock(ch, start, length));
					
				}
			}
		}catch (Exception ex) {
			throw new SAXException(ex);
		}
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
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
	
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
}
