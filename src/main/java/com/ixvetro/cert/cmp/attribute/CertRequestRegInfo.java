package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AttributeTypeAndValue;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.cert.cmp.CertRequest;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/** Makes available the registration info <b>certReq</b> (CertRequest). */
public class CertRequestRegInfo extends RegistrationInfo {
   private CertRequest certRequest;
   private static final ASN1ObjectID TYPE = CMP.id_regInfo_certReq;

   /** Return certRequest as CertRequest. */
   public CertRequest getCertRequest( ){
     decodeValue();
     return( certRequest );
   }

   /** Returns a new CertRequestRegInfo, initialised with given value. */
   public CertRequestRegInfo( CertRequest request ){
      this( );
      certRequest = request;
   }

   /** Is invoked when getCertRequest is called, and sets
    * this.certRequest if it has not already been set.
    */
   protected void decodeValue(){
     if ( decoded == false ){
       try{
         // Parses the stored value again from its encoded bytes.
         certRequest = new CertRequest( Utils.toStream( getValue( ) ) );
       }catch( IOException e ){
         // This throws StreamableOutputException, even though it is reached on input.
         throw new StreamableOutputException( e.toString( ) );
       }
      decoded = true;
     }
   }

   /** Returns a new CertRequestRegInfo, without data. */
   public CertRequestRegInfo( ){ super( TYPE, null ); }

   protected void encodeValue(){
      if ( encoded == false ){
         setValue( certRequest );
         encoded = true;
         decoded = true;
      }
   }

   /** Calls this.input(InputStream in), through RegistrationInfo. */
   public CertRequestRegInfo( InputStream in ) throws IOException{
     this( );
     input( in );
   }
}
