package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeTypeAndValue;
import com.ixvetro.cert.cmp.EncryptedValue;
import com.ixvetro.cert.cms.CMSEnvelopedDataContentInfo;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/** Makes available the archive option <b>encryptedPrivKey</b> (EncryptedValue or enveloped data). */
public class EncryptedPrivKeyArchOpt extends PKIArchiveOptionRegControl {
  private EncryptedValue encryptedKey;
  private com.ixvetro.cert.cms.CMSEnvelopedDataContentInfo cmsEnvelopedData;
  /** Is invoked when getEncryptedKey is called, and sets
  * this.encryptedKey if it has not already been set.
  */
  protected void decodeValue(){
    if ( decoded == false ){
      try{
        // Reads the outer explicit [0] wrapper that encodeValue writes.
        ASN1ConstructedInputStream in = new ASN1ConstructedInputStream( Utils.toStream( getValue( ) ), 0 );
        // Inner tag 0 means implicitly tagged enveloped data; any other tag is taken as an
        // EncryptedValue.
        if ( in.getCurrentTag( ) == 0 ){
          // enveloped data is implicitly tagged; read it as a SEQUENCE
          in.setCurrentTag( 16 );
          cmsEnvelopedData = new com.ixvetro.cert.cms.CMSEnvelopedDataContentInfo( in );
          // Only one of the two alternatives is kept; the other is cleared.
          encryptedKey = null;
        }else{
          encryptedKey = new EncryptedValue( in );
          cmsEnvelopedData = null;
        }
        in.terminate( );
      }catch( IOException e ){
        throw new StreamableInputException( e.toString( ) );
      }
      decoded = true;
    }
  }
  /** Returns a new EncryptedPrivKeyArchOpt, initialised with given value. */
  public EncryptedPrivKeyArchOpt( EncryptedValue encrVal ){
    this( );
    encryptedKey = encrVal;
  }
  /** Returns a new EncryptedPrivKeyArchOpt. */
  public EncryptedPrivKeyArchOpt(){}
  /** Return encryptedKey as EncryptedValue. */
  public EncryptedValue getEncryptedKey( ){
    decodeValue( );
    return( encryptedKey );
  }
  protected void encodeValue(){
    if ( encoded == false ){
      // encryptedKey takes priority if both are set; if neither is, no value is set.
      if ( encryptedKey != null )
        setValue( new ASN1GenericConstructed( encryptedKey, 0 ) );
      else if ( cmsEnvelopedData != null )
        setValue( new ASN1GenericConstructed( ASN1Utils.addImplicitTag( cmsEnvelopedData, 0 ), 0 ) );
      encoded = true;
      decoded = true;
    }
  }
  /** Initialise with given value. */
  public EncryptedPrivKeyArchOpt( com.ixvetro.cert.cms.CMSEnvelopedDataContentInfo envelopedData ){
    this( );
    cmsEnvelopedData = envelopedData;
  }
  /** Calls this.input(InputStream in), through RegistrationControl. */
  public EncryptedPrivKeyArchOpt( InputStream in ) throws IOException{
    this( );
    input( in );
  }

}
