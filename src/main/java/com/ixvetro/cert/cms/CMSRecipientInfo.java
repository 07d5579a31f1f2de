package com.ixvetro.cert.cms;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * This class makes it easy to parse and output
 * take RecipientInfo. This class is the superclass of
 * all RecipientInfos: e.g. KEKRecipientInfo,
 * KeyTransportStatusInfo, KeyAgreeRecipientInfos, and 
 * password RecipientInfos.
 */
public abstract class CMSRecipientInfo
        implements ASN1Object {
   /**
    * This method returns the version number of the
    * specific recipient info.
    * @return version number.
    */
  public abstract ASN1Integer getVersion();

  /**
   * This method inputs RecipientInfo from an inputstream.
   * @param iStream The inputStream to input the ASN.1 data from
   * @exception IOException 
   */
  protected abstract void inputRecipientInfo(InputStream
    iStream) throws IOException;

  /**
   * This method the length of RecipientInfo object
   * @return length of RecipientInfo object
   */
  public abstract int length();

  /**
   * This method outputs the RecipientInfo to a outputstream.
   * @param oStream The outputStream to output the ASN.1 data to
   * @exception IOException 
   */
  public abstract void output(OutputStream oStream)
    throws IOException;

  public CMSRecipientInfo()
  {}

  /**
   * use this method to input the recipientinfo in uninherited forms
   * e.g. if this class represents a KETRecipientInfo, use this method
   * to input the KETRecipientInfo in byte form
   * @param is inputStream
   * @return the RecipientInfo
   */
  public static CMSRecipientInfo inputInstance(InputStream is) throws IOException
  {
    CMSRecipientInfo recipientInfo = null;
    PushbackInputStream pIS = new PushbackInputStream(is);
    // The first byte is the tag of the RecipientInfo CHOICE: 0x30 SEQUENCE for key transport, 0xa2
    // context [2] for KEK. Tags [1] and [3] are rejected.
    int b = pIS.read();
    if(b==-1) throw new IOException("Unexpected end of stream");
    switch(b) {
	  case (0x30): //seq
          recipientInfo = new CMSKeyTransRecipientInfo();
	  break;
	  case (0xa1):
	  throw new IOException("KeyAgreeRecipientInfo type is not supported.");
	  case (0xa2):
          recipientInfo = new CMSKEKRecipientInfo();
	  break;
	  case (0xa3):
          throw new IOException("PasswordRecipientInfo type is not supported.");
   	  default:
        throw new IOException("Unknown RecipientInfo type.");
	}
    // The SEQUENCE tag is pushed back in place of the byte that was read, so a [2]-tagged KEK info
    // parses as a plain SEQUENCE. PushbackInputStream holds one byte, which is enough for this
    // single unread.
    pIS.unread(0x30);
    recipientInfo.inputRecipientInfo(pIS);
    return recipientInfo;
  }

  public CMSRecipientInfo(InputStream iStream) throws IOException
  {
    input(iStream);
  }

  public void input(InputStream iStream) throws IOException
  {
    PushbackInputStream pIS = new
      PushbackInputStream(iStream);
    // Accepts only the key transport and KEK tags. The subclass must match the form actually read.
    int tag = pIS.read();
    if (tag == -1) {
      throw new IOException("Unexpected end of stream");
    } else if (!(tag == (0x30)  || (tag ==0xa2)) ) {
      throw new IOException("Unknown RecipientInfo type.");
    }
    // Same tag replacement as in inputInstance.
    pIS.unread(0x30);
    inputRecipientInfo(pIS);
  }
}
