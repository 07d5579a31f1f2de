/*
 * Package-private IOException thrown when an incoming HTTP time-stamp request is rejected.
 */
package com.ixvetro.cert.tsp;

import java.io.IOException;

class TSPHttpException extends IOException {
    TSPHttpException() {
        super();
    }
    
    TSPHttpException(String msg) {
        super(msg);
    }
}
