package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeTypeAndValue;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** Makes available the archive option <b>keyGenParameters</b> (OCTET STRING, implicit tag 1). */
public class KeyGenParamsArchOpt extends PKIArchiveOptionRegControl {
  private byte[] keyGenParams;

  protected void encodeValue(){
    if ( encoded == false ){
      // Wraps the OCTET STRING under implicit tag 1; decodeValue expects exactly this tag.
      setValue( ASN1Utils.addImplicitTag( new ASN1OctetString( keyGenParams ), 1 ) );
      encoded = true;
      decoded = true;
    }
  }
  /** Returns a new KeyGenParamsArchOpt. */
  public KeyGenParamsArchOpt(){}

  /** Return a new KeyGenParamsArchOpt with given params. */
  public KeyGenParamsArchOpt( byte[] keyParams ){
    this( );
    keyGenParams = keyParams;
  }

  /** Calls this.input(InputStream in), through RegistrationControl. */
  public KeyGenParamsArchOpt( InputStream in ) throws IOException{
    this( );
    input( in );
  }

  /** Is invoked when getKeyGenParams is called, and
  * sets this.keyGenParams if it has not already been set.
  */
  protected void decodeValue(){
    if ( decoded == false ){
      try{
        PushbackInputStream in = new PushbackInputStream( Utils.toStream( getValue( ) ) );
        // Keeps only the tag number bits; any tag other than 1 is rejected.
        int tag = ( in.read( ) & 31 );
        if( tag != 1 )
          throw new ASN1FormatException( "Unexpected keyGenParameters tag: " + tag );
        // replace the implicit tag with the universal OCTET STRING tag
        in.unread( 0 + 4 );
        keyGenParams = ASN1OctetString.inputValue( in );
      }catch( IOException e ){
        // Stream errors are rethrown unchecked because the accessor declares no IOException.
        throw new StreamableInputException( e.toString( ) );
      }
      decoded = true;
    }
  }

   /** Retrieve keyGenParameters as byte[]. */
   public byte[] getKeyGenParams( ){
      decodeValue( );
      return keyGenParams;
   }

}
