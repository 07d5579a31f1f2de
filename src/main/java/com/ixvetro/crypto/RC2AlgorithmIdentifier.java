package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;

/**
An encapsulation of AlgorithmIdentifier for RC2.
<pre>
RC2-CBC parameters ::= SEQUENCE {
        rc2ParameterVersion   INTEGER,
        iv                    OCTET STRING (8) }

</pre>
*/
public class RC2AlgorithmIdentifier extends AlgorithmIdentifier {
    /** Default OID for this class. */
    private static final ASN1ObjectID defaultOID = AlgID.RC2_CBC.getOID();

    /** IV */
    private byte[] iv;

    /** Effective key length. */
    private int effectiveKeyLength;

    /**
    Initializes this object to the specified values.
    @param id The ASN1ObjectID of RC2.  This must be the RC2 OID.
    @param parameters Optional ASN1 parameters.
    @throws AlgorithmIdentifierException If unable to parse the parameters, or if
      the OID is not the correct one.
    */
    public RC2AlgorithmIdentifier(ASN1ObjectID id, ASN1Object parameters) 
        throws AlgorithmIdentifierException {
        // Java requires the base constructor call to come first, so the base is always built with
        // the RC2 OID and the given id is checked only afterwards.
        super(defaultOID, parameters);
        if (!id.equals(defaultOID))
            throw new AlgorithmIdentifierException(
                "Unacceptable OID for RC2ALgorithmIdentifier: " + id.toString());
        decodeParameters();
    }

    /**
    Initializes this object to the specified values.
    @param iv A byte[8]
    @param effectiveKeyLength An integer = 40, 64, or 128 as defined for
    the RC2 algorithm.
    */
    public RC2AlgorithmIdentifier(byte[] iv, int effectiveKeyLength) {
        super(defaultOID, makeParameters(iv, effectiveKeyLength));
        // The array is stored as given, so it is shared with the caller and with getIV.
        this.iv = iv;
        this.effectiveKeyLength = effectiveKeyLength;
    }

    /**
    Initializes this object to the specified values, with the iv
    field uninitialized.
    @param effectiveKeyLength An integer = 40, 64, or 128 as defined for
    the RC2 algorithm.
    */
    public RC2AlgorithmIdentifier(int effectiveKeyLength) {
        this(null, effectiveKeyLength);
    }

    /** @return IV */
    public byte[] getIV() { return iv; }

    /** @return Effective key length. */
    public int getEffectiveKeyLength() { return effectiveKeyLength; }

    /**
    Sets {@link #iv} and {@link #effectiveKeyLength} using
    {@link AlgorithmIdentifier#getParameters() parameters}.
    @throws AlgorithmIdentifierException If unable to decode the parameters.
    */
    private void decodeParameters() throws AlgorithmIdentifierException {
        ASN1Object par = getParameters();
        // With absent or ASN1Null parameters the version defaults to 58, giving a 128-bit
        // effective key length, and the IV stays null.
        int twoByte = 58;
        if (par != null && !(par instanceof ASN1Null)) {
            try {
                ASN1Sequence pars = (ASN1Sequence)par;
                twoByte = ((ASN1Integer)pars.elementAt(0)).intValue();
                iv = ((ASN1OctetString)pars.elementAt(1)).getValue();
            }
            catch (ClassCastException e) {
                // Wrong element types and missing elements both become
                // AlgorithmIdentifierException, the only checked exception the constructor
                // declares.
                throw new AlgorithmIdentifierException(e.toString());
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw new AlgorithmIdentifierException(e.toString());
            }
        }
        // This maps versions to lengths (58 to 128, 120 to 64, 160 to 40) and must stay the exact
        // inverse of makeParameters.
        switch (twoByte) {
        case 58:
            effectiveKeyLength = 128;
            break;
        case 120:
            effectiveKeyLength = 64;
            break;
        case 160:
            effectiveKeyLength = 40;
            break;
        default:
            throw new AlgorithmIdentifierException("Unknown RC2 parameter version.");
        }
    }

    /**
    @param iv An 8 element byte[].
    @param effectiveKeyLength An integer = 40, 64, or 128 as defined for
    the RC2 algorithm.
    */
    private static ASN1Object makeParameters(byte[] iv, int effectiveKeyLength) {
        // Without an IV no parameters are encoded at all, so the effective key length is kept only
        // in the field.
        if (iv == null) return null;
        ASN1Sequence rv = new ASN1Sequence();
        // The version goes first and the IV second, the order decodeParameters reads.
        if (effectiveKeyLength == 40) rv.addElement(new ASN1Integer(160L));
        else if (effectiveKeyLength == 64) rv.addElement(new ASN1Integer(120L));
        else if (effectiveKeyLength == 128) rv.addElement(new ASN1Integer(58L));
        else throw new IllegalArgumentException(
            "Invalid RC2 effective key length: " + effectiveKeyLength);
        rv.addElement(new ASN1OctetString(iv));
        return rv;
    }
}
