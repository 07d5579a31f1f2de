package com.ixvetro.cert.cmp.attribute;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.AttributeTypeAndValue;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** Makes available the archive option <b>archiveRemGenPrivKey</b> (BOOLEAN, implicit tag 2). */
public class ArchiveRemGenPrivKeyArchOpt extends PKIArchiveOptionRegControl {
  private boolean archive;
  /** Is invoked when getArchive is called, and sets
  * this.archive if it has not already been set.
  */
  protected void decodeValue(){
    if ( decoded == false ){
      try{
        PushbackInputStream in = new PushbackInputStream( Utils.toStream( getValue( ) ) );
        // Keeps only the low five bits of the identifier octet, the tag number, so any class or
        // constructed bit is ignored; anything other than tag 2 is rejected.
        int tag = ( in.read( ) & 31 );
        if( tag != 2 )
          throw new ASN1FormatException( "Unexpected archiveRemGenPrivKey tag: " + tag );
        // replace the implicit tag with the universal BOOLEAN tag
        in.unread( 0 + 1 );
        archive = ASN1Boolean.inputValue( in );
      }catch( IOException e ){
        // Decoding runs inside an accessor that declares no checked exception, so stream errors
        // are rethrown unchecked.
        throw new StreamableInputException( e.toString( ) );
      }
      decoded = true;
    }
  }
  /** Invokes default constructor, and sets this.archive. */
  public ArchiveRemGenPrivKeyArchOpt( boolean archive ){
    this( );
    this.archive = archive;
  }

  /** Return archiveRemGenPrivKey as boolean. */
  public boolean getArchive( ){
    decodeValue( );
    return( archive );
  }
  protected void encodeValue(){
    if ( encoded == false ){
      // Wraps the BOOLEAN under implicit tag 2; decodeValue expects exactly this tag.
      setValue( ASN1Utils.addImplicitTag( new ASN1Boolean( archive ), 2 ) );
      encoded = true;
      decoded = true;
    }
  }
  /** Calls this.input(InputStream in), through RegistrationControl. */
  public ArchiveRemGenPrivKeyArchOpt( InputStream in ) throws IOException{
    this( );
    input( in );
  }

  /** Returns a new ArchiveRemGenPrivKeyArchOpt, without data. */
  public ArchiveRemGenPrivKeyArchOpt( ){ }

}
