package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.CRL;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/** Makes available the ASN.1 type <b>CurrentCRLInfo</b> (CRL). */
public class CurrentCRLInfo extends InfoTypeAndValue {
  private CRL crl;
  private static final ASN1ObjectID TYPE = CMP.id_it_CurrentCRL;
  /** Is invoked when getCRL is called, and
  * sets this.crl if it has not already been set.
  */
  protected void decodeValue(){
    if ( decoded == false ){
      // An absent value yields a null CRL.
      if( getValue( ) != null )
        try{
          crl = new CRL( Utils.toStream( getValue( ) ) );
        }catch( IOException e ){
          throw new StreamableOutputException( e.toString( ) );
        }
      else crl = null;
      decoded = true;
    }
  }
   public String toString( ){
      return "CurrentCRL { " + getCRL( ) + " }";
   }
  /** Invokes default constructor, and sets this.crl. */
  public CurrentCRLInfo( CRL crl ){
    this( );
    this.crl = crl;
    // Forces re-encoding from crl on the next getValue.
    encoded = false;
  }

  /** Returns CurrentCRL. */
  public CRL getCRL( ){
    decodeValue( );
    return( crl );
  }
  protected void encodeValue(){
    if ( encoded == false ){
      setValue( crl );
      encoded = true;
      decoded = true;
    }
  }
  /** Calls this.input(InputStream in), through InfoTypeAndValue. */
  public CurrentCRLInfo( InputStream in ) throws IOException{
    this( );
    input( in );
  }

  /** Returns a new CurrentCRLInfo, without data. */
  public CurrentCRLInfo( ){
    super( TYPE );
    decoded = true;
  }

}
