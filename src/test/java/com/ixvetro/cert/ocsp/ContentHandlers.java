package com.ixvetro.cert.ocsp;

import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * URLConnection takes one content handler factory per JVM, so the tests that need one (OCSP, TSP,
 * and CRS when present) share this composite of the library's factories, installed once.
 */
public final class ContentHandlers {
    private static boolean installed;

    public static synchronized void install() {
        if (installed)
            return;
        List<ContentHandlerFactory> factories = new ArrayList<>();
        for (String name : new String[] {"com.ixvetro.cert.ocsp.OCSPContentHandlerFactory",
                                         "com.ixvetro.cert.tsp.TSPContentHandlerFactory",
                                         "com.ixvetro.cert.crs.CRSContentHandlerFactory"}) {
            try {
                factories.add((ContentHandlerFactory) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | LinkageError e) {
                // not in this build
            }
        }
        URLConnection.setContentHandlerFactory(type -> {
            for (ContentHandlerFactory f : factories) {
                ContentHandler h = f.createContentHandler(type);
                if (h != null)
                    return h;
            }
            return null;
        });
        installed = true;
    }
}
