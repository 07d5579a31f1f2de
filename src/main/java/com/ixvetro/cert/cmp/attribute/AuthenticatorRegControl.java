package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.AttributeTypeAndValue;
import com.ixvetro.cert.cmp.CMP;

import java.io.IOException;
import java.io.InputStream;

/** Makes available the ASN.1 type <b>Authenticator</b> (UTF8String). */
public class AuthenticatorRegControl extends RegistrationControl {
  private String authenticator;
  private static final ASN1ObjectID TYPE = CMP.id_regCtrl_authenticator;
  /** Is invoked when getAuthenticator is called, and
  * sets this.authenticator if it has not already been set.
  */
  protected void decodeValue(){
    if ( decoded == false ){
      // The value is assumed to be an ASN1String; any other stored type fails here with a
      // ClassCastException.
      authenticator = ( (ASN1String)getValue( ) ).getValue( );
      decoded = true;
    }
  }
  /** Return a new AuthenticatorRegControl from given String. */
  public AuthenticatorRegControl( String authenticator ){
    this( );
    this.authenticator = authenticator;
  }

  /** Returns Authenticator. */
  public String getAuthenticator( ){
    decodeValue( );
    return( authenticator );
  }
  /** Return a new AuthenticatorRegControl. */
  public AuthenticatorRegControl(){
    // Starts with a null value; encodeValue builds it from the authenticator field when it is
    // needed.
    super( TYPE, null );
  }

  protected void encodeValue(){
    if ( encoded == false ){
      // String type 12 is the UTF8String type named in the class comment.
      setValue( new ASN1String( authenticator, 12 ) );
      encoded = true;
      decoded = true;
    }
  }
  /** Calls this.input(InputStream in), through RegistrationControl. */
  public AuthenticatorRegControl( InputStream in ) throws IOException{
    this( );
    input( in );
  }

}
