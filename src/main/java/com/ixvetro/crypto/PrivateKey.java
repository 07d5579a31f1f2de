package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;

/**
Interface for private keys.
*/
public interface PrivateKey extends Key, ASN1Object {
    /**
    Initializes this object.
    @param id An AlgorithmIdentifier for this key type.
    @param contents The ASN1 object containing the data in this key.
    @throws AlgorithmIdentifierException If this key is unable to recognize the AlgorithmIdentifier.
    @throws InvalidInputException If this key is unable to parse the ASN1 object.
    */
    public void initialize(AlgorithmIdentifier id, ASN1Object contents) 
        throws AlgorithmIdentifierException, InvalidInputException;
    
    /**
    @return An AlgorithmIdentifier for this key.
    @throws IllegalStateException If this key has not been initialized.
    */
    public AlgorithmIdentifier getAlgID();
    
    /**
    @return The contents of this key as ASN1 object.
    @throws IllegalStateException If this key has not been initialized.
    */
    public ASN1Object getContents();
}
