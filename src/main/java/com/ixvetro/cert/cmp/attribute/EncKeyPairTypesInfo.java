package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.cmp.CMP;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** Makes available the ASN.1 type <b>EncKeyPairTypesInfo</b> (SEQUENCE OF AlgorithmIdentifier). */
public class EncKeyPairTypesInfo extends InfoTypeAndValue {
  Vector algIDs;
  private static final ASN1ObjectID TYPE = CMP.id_it_EncKeyPairTypes;
  /** Calls this.input(InputStream in), through InfoTypeAndValue. */
  public EncKeyPairTypesInfo( InputStream in ) throws IOException{
    this( );
    input( in );
  }

  /** Returns a new EncKeyPairTypesInfo, without data. */
  public EncKeyPairTypesInfo( ){
    super( TYPE );
    decoded = true;
  }

  /** Is invoked when getAlgIDs is called, and
  * sets this.algIDs if it has not already been set.
  */
  protected void decodeValue(){
    if ( decoded == false ){
      if( getValue( ) != null )
        try{
          ASN1ConstructedInputStream sin = new ASN1SequenceInputStream( Utils.toStream( getValue( ) ) );
          // Reuses the existing vector, cleared first, so earlier entries never mix with the
          // decoded ones.
          if ( algIDs == null )
            algIDs = new Vector( );
          else algIDs.removeAllElements();
          while( sin.hasMoreData( ) ) algIDs.addElement( new AlgorithmIdentifier( sin ) );
          sin.terminate( );
        }catch( IOException e ){
          throw new StreamableInputException( e.toString( ) );
        }
      else algIDs = null;
      decoded = true;
    }
  }
  /** Returns a new EncKeyPairTypesInfo, initialised with one AlgorithmIdentifier. */
  public EncKeyPairTypesInfo( AlgorithmIdentifier alg ){
    this( );
    addAlgID( alg );
  }

  /** Helper function. Adds one AlgorithmIdentifier to <b>algIDs</b> vector. */
  public void addAlgID( AlgorithmIdentifier algID ){
    decodeValue( );
    if( algIDs == null ) algIDs = new Vector( );
    algIDs.addElement( algID );
    // Marks the value stale so the next getValue rebuilds the SEQUENCE including the new entry.
    encoded = false;
  }
  /** See super(AttributeTypeAndValue) documentation. */
  protected void encodeValue(){
    if ( encoded == false ){
      // An empty or null list is encoded as an absent value, not as an empty SEQUENCE.
      if ( ( algIDs != null ) && ( algIDs.size( ) > 0 ) )
        setValue( new ASN1Sequence( algIDs ) );
      else setValue( null );
      encoded = true;
      decoded = true;
    }
  }
  public Vector getAlgIDs( ){
    decodeValue( );
    return( algIDs );
  }
  public String toString( ){
    StringBuffer buf = new StringBuffer();
    buf.append( "EncKeyPairTypes { " );
    // Decodes the field first and treats a null list as empty;
    // for 3 entries, 2 separators are written.
    Vector ids = getAlgIDs( );
    int size = ( ids == null ) ? 0 : ids.size();
    for( int i = 0; i < size ; i++ ){
      buf.append( ids.elementAt( i ).toString() );
      if ( i < size - 1 )
        buf.append(", ");
    }
    buf.append( " }" );
    return buf.toString();
  }
}
