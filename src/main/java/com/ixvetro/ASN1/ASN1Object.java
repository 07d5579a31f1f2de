package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;

/**
 * An ASN.1 value that can be written and read in BER/DER form.
 **/
public interface ASN1Object extends Streamable {
}
