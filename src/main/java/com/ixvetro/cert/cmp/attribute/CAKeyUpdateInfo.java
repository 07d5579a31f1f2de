package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.cmp.CAKeyUpdateAnn;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.cert.cmp.PKIMessageBody;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/** Makes available the ASN.1 type <b>CAKeyUpdateInfo</b> (CAKeyUpdateAnn). */
public class CAKeyUpdateInfo extends InfoTypeAndValue {
  private CAKeyUpdateAnn keyUpdAnn;
  private static final ASN1ObjectID TYPE = CMP.id_it_CAKeyUpdateInfo;
  /** Is invoked when getKeyUpdAnn is called, and
  * sets this.keyUpdAnn if it has not already been set.
  */
  protected void decodeValue(){
    if ( decoded == false ){
      try{
        // The cast fails unless the parsed message body is a CAKeyUpdateAnn.
        keyUpdAnn = (CAKeyUpdateAnn)PKIMessageBody.inputInstance( Utils.toStream( getValue( ) ) );
      }catch( IOException e ){
        throw new StreamableInputException( e.toString( ) );
      }
      decoded = true;
    }
  }
   public String toString( ){
      return "CAKeyUpdateInfo { " + getKeyUpdAnn( ) + " }";
   }
  /** Invokes default constructor, and sets this.keyUpdAnn. */
  public CAKeyUpdateInfo( CAKeyUpdateAnn keyUpdAnn ){
    this( );
    this.keyUpdAnn = keyUpdAnn;
    // Marks the value stale so the next getValue re-encodes from keyUpdAnn.
    encoded = false;
  }

  /** Returns CAKeyUpdateAnn. */
  public CAKeyUpdateAnn getKeyUpdAnn( ){
    decodeValue( );
    return( keyUpdAnn );
  }
  protected void encodeValue(){
    if ( encoded == false ){
      setValue( keyUpdAnn );
      encoded = true;
      decoded = true;
    }
  }
  /** Calls this.input(InputStream in), through InfoTypeAndValue. */
  public CAKeyUpdateInfo( InputStream in ) throws IOException{
    this( );
    input( in );
  }

  /** Returns a new CAKeyUpdateInfo, without data. */
  public CAKeyUpdateInfo( ){
    super( TYPE );
    // A fresh instance has nothing to decode; without this a getter would try to parse the null
    // value.
    decoded = true;
  }

}
