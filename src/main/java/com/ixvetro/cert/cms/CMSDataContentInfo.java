/*
 * Holds the raw bytes of a CMS data ContentInfo: it reads them from an OCTET STRING and exposes
 * them to the base class, which builds the headers and the output. A null content means the object
 * is detached.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CMS ContentInfo object that wraps plain data.
 *
 */
public class CMSDataContentInfo extends CMSContentInfo {

    private byte[] content;

    public CMSDataContentInfo() {
	super(CMS.id_data);
    }

    /**
     * Hashes the bytes through a String in the default charset, so equal arrays give equal codes,
     * matching equals.
     */
    public int hashCode() {
	if (this.content == null)
	    return 0;
	return new String(this.content).hashCode();
    }
    
    /**
     * input checks that the content type is data. If the ContentInfo carries no content, this
     * object stays detached.
     */
    public CMSDataContentInfo(InputStream in)
	throws IOException {
	super(CMS.id_data);
	input(in);
    }
    
    public boolean isDetached() {
	return (this.content == null);
    }
    
    /**
     * @return the content; may be <CODE>null</CODE> if the
     * object content is detached.
     */
    public byte[] getData() {
	return this.content;
    }

    protected byte[] getExposedContent() {
      return getData();
    }

    protected void setExposedContent(byte[] content) { 
      this.content=content;
    }

    protected void inputContent(InputStream in)
	throws IOException {
	this.content = new ASN1OctetString(in).getValue();
    }

    
    public CMSDataContentInfo(byte[] content) {
	super(CMS.id_data);
	this.content = content;
    }
    
    public String toString() {
	StringBuffer sb = new StringBuffer();
	if (this.content == null)
	    sb.append("detached CMS 'data' object");
	else
	    sb.append("CMS 'data' object, " + Utils.plural
		      (this.content.length, "byte"));
	return sb.toString();
    }

    protected void update() {
	super.update();
    }
    
    public boolean equals(Object obj) {
	if (!(obj instanceof CMSDataContentInfo))
	    return false;
	return Utils.areEqual(this.content,
			      ((CMSDataContentInfo) obj).getData());
    }
}
