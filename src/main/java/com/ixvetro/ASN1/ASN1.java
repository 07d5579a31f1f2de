package com.ixvetro.ASN1;

/**
 * Marks the classes of the ASN.1 encoding layer.
 **/
public interface ASN1 {
}
