package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/** Makes available the ASN.1 type <b>CAProtEncCertInfo</b> (X.509 certificate). */
public class CAProtEncCertInfo extends InfoTypeAndValue {
  private X509 certificate;
  private static final ASN1ObjectID TYPE = CMP.id_it_CAProtEncCert;
  /** Is invoked when getCertificate is called, and
  * sets this.certificate if it has not already been set.
  */
  protected void decodeValue(){
    if ( decoded == false ){
      // An absent value decodes to a null certificate instead of a parse failure.
      if( getValue( ) != null )
        try{
          certificate = new X509( Utils.toStream( getValue( ) ) );
        }catch( IOException e ){
          throw new StreamableInputException( e.toString( ) );
        }
      else certificate = null;
      decoded = true;
    }
  }
   public String toString( ){
      return "CAProtEncCert { " + getCertificate( ) + " }";
   }
  /** Invokes default constructor, and sets this.certificate. */
  public CAProtEncCertInfo( X509 certificate ){
    this( );
    this.certificate = certificate;
    // Forces re-encoding from the certificate on the next getValue.
    encoded = false;
  }

  /** Returns CAProtEncCert. */
  public X509 getCertificate( ){
    decodeValue( );
    return( certificate );
  }
  protected void encodeValue(){
    if ( encoded == false ){
      setValue( certificate );
      encoded = true;
      decoded = true;
    }
  }
  /** Calls this.input(InputStream in), through InfoTypeAndValue. */
  public CAProtEncCertInfo( InputStream in ) throws IOException{
    this( );
    input( in );
  }

  /** Returns a new CAProtEncCertInfo, without data. */
  public CAProtEncCertInfo( ){
    super( TYPE );
    // Prevents decodeValue from parsing a value that was never set.
    decoded = true;
  }

}
