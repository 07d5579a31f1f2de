package com.ixvetro.cert.ocsp;

import com.ixvetro.cert.crs.CRSContentHandlerFactory;
import com.ixvetro.cert.tsp.TSPContentHandlerFactory;

import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 * URLConnection takes one content handler factory per JVM, so every test that needs one (OCSP,
 * TSP, CRS) installs this composite of the library's three factories, once, before any getContent.
 */
public final class ContentHandlers {
    /**
     * Read and written only inside the synchronized install.
     */
    private static boolean installed;

    public static synchronized void install() {
        // setContentHandlerFactory throws an Error on a second call, so the flag makes repeat
        // installs a no-op.
        if (installed)
            return;
        ContentHandlerFactory[] factories = {new OCSPContentHandlerFactory(), new TSPContentHandlerFactory(),
                                             new CRSContentHandlerFactory()};
        URLConnection.setContentHandlerFactory(type -> {
            // The first factory that gives a handler wins, in the order OCSP, TSP, CRS.
            for (ContentHandlerFactory f : factories) {
                ContentHandler h = f.createContentHandler(type);
                if (h != null)
                    return h;
            }
            // Null lets URLConnection fall back to its default handler lookup.
            return null;
        });
        installed = true;
    }
}
