package com.ixvetro.ASN1;

/**
 * An ASN.1 value that carries its own tag.
 **/
public interface ASN1TaggedObject extends ASN1Object {
}
