package com.ixvetro.cert;

/** Marker for anything that can hold a certificate, such as an X500Name.
 */
public interface Entity {
}
