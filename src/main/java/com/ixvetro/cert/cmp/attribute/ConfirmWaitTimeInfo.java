package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.cmp.CMP;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/** Makes available the ASN.1 type <b>ConfirmWaitTimeInfo</b> (GeneralizedTime). */
public class ConfirmWaitTimeInfo extends InfoTypeAndValue {
  private Date time;
  private static final ASN1ObjectID TYPE = CMP.id_it_ConfirmWaitTime;
  /** Is invoked when getTime is called, and
  * sets this.time if it has not already been set.
  */
  protected void decodeValue(){
    if ( decoded == false ){
      // The value must be an ASN1Date; the resulting Date is stored as is.
      time = ( (ASN1Date)getValue( ) ).getValue( );
      decoded = true;
    }
  }
   public String toString( ){
      // Prints the field directly without decoding, so an instance read from a stream shows null
      // until getTime is called.
      return "ConfirmWaitTime { " + time + " }";
   }
  /** Returns ConfirmWaitTime. */
  public Date getTime( ){
    decodeValue( );
    return( time );
  }

  /** Invokes default constructor, and sets this.time. */
  public ConfirmWaitTimeInfo( Date time ){
    this( );
    this.time = time;
    // Forces a new ASN1Date to be built from time on the next getValue.
    encoded = false;
  }
  protected void encodeValue(){
    if ( encoded == false ){
      setValue( new ASN1Date( time ) );
      encoded = true;
      decoded = true;
    }
  }
  /** Calls this.input(InputStream in), through InfoTypeAndValue. */
  public ConfirmWaitTimeInfo( InputStream in ) throws IOException{
    this( );
    input( in );
  }

  /** Returns a new ConfirmWaitTimeInfo, without data. */
  public ConfirmWaitTimeInfo( ){
    super( TYPE );
    decoded = true;
  }

}
