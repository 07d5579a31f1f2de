package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.cmp.CMP;

import java.io.IOException;
import java.io.InputStream;

/** Makes available the ASN.1 type <b>ImplicitConfirmInfo</b> (null). */
public class ImplicitConfirmInfo extends InfoTypeAndValue {
  private static final ASN1ObjectID TYPE = CMP.id_it_ImplicitConfirm;
  /** Returns a new ImplicitConfirmInfo. */
  public ImplicitConfirmInfo(){
    super( TYPE );
    decoded = true;
    // The value is built as NULL on first getValue.
    encoded = false;
  }
   public String toString( ){
      return "ImplicitConfirm { null }";
   }
  /** See super(AttributeTypeAndValue) documentation. */
  protected void encodeValue(){
    if ( encoded == false ){
      setValue( new ASN1Null( ) );
      encoded = true;
      decoded = true;
    }
  }
  /** Calls this.input(InputStream in), through InfoTypeAndValue. */
  public ImplicitConfirmInfo( InputStream in ) throws IOException{
    this( );
    input( in );
  }

}
