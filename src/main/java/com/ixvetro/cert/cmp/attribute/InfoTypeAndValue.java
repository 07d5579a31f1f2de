/*
 * Represents a CMP InfoTypeAndValue: a SEQUENCE of an object identifier followed by an optional
 * value. It is also the base for typed subclasses that keep a decoded field alongside the raw
 * ASN.1 value. Two flags link the two forms: encodeValue turns the subclass field into the value,
 * decodeValue does the reverse, and getValue, setValue and input set the flags so each conversion
 * runs only when needed. Reading can choose or check a subclass registered for the type with
 * OIDManager; output and length share one cached sequence.
 */
package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeTypeAndValue;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** ASN.1 type <b>InfoTypeAndValue</b>. */
public class InfoTypeAndValue extends AttributeTypeAndValue {
   static Class infoTypeAndValueClass;

   /**
    * True when value matches the current state; subclasses clear it after changing their own field
    * so the next getValue encodes again.
    */
   protected boolean encoded = false;
   /**
    * True when the subclass field matches value; setValue clears it so the next getter decodes.
    */
   protected boolean decoded;

   private ASN1ObjectID type;
   private ASN1Object value;

   /**
    * Encoded form shared by output and length; setValue and input clear it.
    */
   private ASN1Sequence cachedSequence;

   private static final CMP.OIDRegistrar oidRegistrar =
   new CMP.OIDRegistrar();

   /** Extracts a InfoTypeAndValue from a byte stream.
    * @param is The stream containing the bytes.
    * @exception IOException if an error occurs.
    */
   public static InfoTypeAndValue inputInstance( InputStream is )
   throws IOException {
      ASN1ConstructedInputStream in = new ASN1SequenceInputStream(
            is );

      ASN1ObjectID type = new ASN1ObjectID( in );
      ASN1Object value = null;

      // The value is optional, so a sequence holding only the OID gives a null value.
      if ( in.hasMoreData() == true ) {
         value = ASN1Utils.inputASN1Object( in );
      }
      in.terminate();

      // If no class is registered for the OID, the generic type is returned. Otherwise the class's
      // no-arg constructor supplies its own type, only the value read here is handed over, and
      // decoding waits for the first getter call.
      Class c = OIDManager.getOIDManager().
            getMapping( type, "infoTypeAndValue" );
      if ( c == null ){
         return new InfoTypeAndValue( type, value );
      }

      try{
         InfoTypeAndValue iv = ( InfoTypeAndValue ) c.newInstance( );
         iv.setValue( value );
         return iv;
      }catch( IllegalAccessException e1 ){
         throw new IOException( e1.toString( ) );
      }catch( InstantiationException e2 ){
         throw new IOException( e2.toString( ) );
      }catch( ClassCastException e3 ){
         throw new IOException( e3.toString( ) );
      }
   }


   /** Returns the type of this InfoTypeAndValue. */
   public ASN1ObjectID getType( ){
      return type;
   }

   /** Returns the value or null (if value was absent)
    * of this InfoTypeAndValue.
    */
   public ASN1Object getValue( ){
      // Encodes any pending subclass field first, so the returned value is current.
      encodeValue( );
      return value;
   }

   private ASN1Sequence asSequence(){

      // Built once, after pending fields are encoded; the value element is left out when it is
      // null.
      if ( cachedSequence == null ){
         encodeValue();
         ASN1Sequence seq = new ASN1Sequence();
         seq.addElement( type );
         if ( value != null ){
            seq.addElement( value );
         }
         cachedSequence = seq;
      }

      return cachedSequence;
   }

   /** Replaces value with the given value. */
   public void setValue( ASN1Object value ){
      this.value = value;
      encoded = true;
      decoded = false;
      clearCachedSequence( );
   }

   private void clearCachedSequence( ){
      cachedSequence = null;
   }

   public String toString( ){
      return "{ type = " + type
            + ", value = " + value + " }";
   }

   protected void decodeValue(){
      decoded = true;
   }

   protected void encodeValue(){
      encoded = true;
   }

   /** Creates the Object and initialises it with given type and value. */
   public InfoTypeAndValue( ASN1ObjectID type, ASN1Object value ){
      // Ends with encoded true and decoded false, so the given value wins and a subclass decodes
      // it on first access.
      decoded = true;
      this.type = type;
      this.value = value;
      encoded = true;
      decoded = false;
   }

   public InfoTypeAndValue( ){
      super();
      decoded = true;
   }

   /** Creates the Object and initialises it with given ASN1 object identifier. */
   public InfoTypeAndValue( ASN1ObjectID type ){
      this( type, null );
   }

   public void output( OutputStream out ) throws IOException {
      asSequence().output( out );
   }

   public void input( InputStream is ) throws IOException {
      ASN1ConstructedInputStream in = new ASN1SequenceInputStream( is );
      type = new ASN1ObjectID( in );
      if ( in.hasMoreData() == true ) {
         value = ASN1Utils.inputASN1Object( in );
      }else value = null;
      in.terminate( );
      clearCachedSequence();
      // The value just read wins; decodeValue runs now so a subclass parses it at once and bad
      // content fails during input.
      encoded = true;
      decoded = false;
      decodeValue( );
      // subclasses must be compatible with the class registered for the type
      Class itvc = ( infoTypeAndValueClass == null ? ( infoTypeAndValueClass = classForName( "com.ixvetro.cert.cmp.attribute.InfoTypeAndValue" ) ) : infoTypeAndValueClass );
      // For subclasses only: if a class is registered for the OID just read, it must be this class
      // or a superclass, so reading another type's OID is rejected. An unregistered OID is
      // accepted.
      if ( ! ( getClass( ).equals( itvc ) ) ) {
         Class mappedClass = OIDManager.getOIDManager().getMapping( type, "infoTypeAndValue" );
         if ( mappedClass != null && !( mappedClass.isAssignableFrom( getClass( ) ) ) ){
            Class ic = getClass( );
            throw new InvalidInputException("InfoType " + type + " invalid for instance of " + ic.getName() );
         }
      }
   }

   public InfoTypeAndValue( InputStream is ) throws IOException {
      super();
      decoded = true;
      input( is );
   }

   public int length( ){
      // Length of the whole encoded sequence, with pending fields encoded first.
      return asSequence().length();
   }

   static Class classForName( String c ){
      try{
         return Class.forName( c );
      }catch( ClassNotFoundException e1 ){
         // A missing class becomes an unchecked NoClassDefFoundError.
         throw new NoClassDefFoundError( e1.getMessage( ) );
      }
   }
}
