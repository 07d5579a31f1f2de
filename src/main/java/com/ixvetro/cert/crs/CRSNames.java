package com.ixvetro.cert.crs;

/**
 * Provides symbolic names for the various data types defined within CRS.
 * 
 */
class CRSNames {


    /**
     * Maps a message type code to a message name
     */
     static String messageTypeName(int messageType) {
        // Codes are matched as plain integers; any value not listed, including negatives, falls
        // through to "Unknown" rather than throwing.
        switch(messageType) {
        case 3:
            return "CertRep";
        case 21:
            return "GetCert";
        case 20:
            return "GetCertInitial";
        case 22:
            return "GetCRL";
        case 19:
            return "PKCSReq";
        case 26:
            return "RevRep";
        case 25:
            return "RevReq";
            default:
            return "Unknown";
        }
    }

    /**
     * Maps an error code to a name
     */
    static String errorName(int error) {
        // The bounds check keeps an out-of-range error code from raising
        // ArrayIndexOutOfBoundsException; 6 or -1 both give "Unknown".
        if (error < 0 || error >= errorNames.length) 
            return "Unknown";
        else
            return errorNames[error];

    }

    /**
     * Array position is the error code, so entries must not be reordered or have entries inserted
     * before the last one.
     */
    private static final String errorNames[] = {"BADALG",
                                              "BADMESSAGECHECK",
                                              "BADREQUEST",
                                              "BADTIME",
                                              "BADCERTID",
                                              "UNSUPPOREDEXT"};

    /**
     * Maps a status code to a name
     */
    static String statusName(int status) {
        // Same bounds rule as errorName: only 0 to 2 map to a name.
        return status < 0 || status >= statusNames.length ?
        "Unknown" : statusNames[status];
    }

    /**
     * Index is the status code: 0 is SUCCESS, 1 PENDING, 2 FAILURE.
     */
    private static final String statusNames[] = {
        "SUCCESS",
        "PENDING",
        "FAILURE"
    };

}
