/*
 * Checks the OID registry two ways. First, the shared default instance resolves attribute-type
 * names, with upper and lower case giving the same OID. It also stores per-OID properties as class
 * names that getMapping turns into Class objects. Second, a child registry loaded from the text
 * format answers from its own entries and falls back to the default for the rest.
 */
package com.ixvetro.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.DES;
import com.ixvetro.crypto.RSAPrivateKey;

/** The OID registry: names, properties, class mappings and the text format. */
class OIDManagerTest {

    @Test
    void defaultNamesAndMappings() {
        OIDManager m = OIDManager.getOIDManager();
        assertArrayEquals(new int[] { 2, 5, 4, 3 }, m.getAttributeType("cn").getValue());
        assertEquals(PKIX.id_at_commonName, m.getAttributeType("CN"));
        assertEquals(PKIX.emailAddress, m.getAttributeType("email"));
        // The property is the fully qualified class name as text; getMapping on the next line
        // loads that name as a class.
        assertEquals("com.ixvetro.crypto.RSAPrivateKey", m.getProperty(AlgID.rsaEncryption.getOID(), "privateKey"));
        assertEquals(RSAPrivateKey.class, m.getMapping(AlgID.rsaEncryption.getOID(), "privateKey"));
        assertEquals(DES.class, m.getMapping(AlgID.desCBC.getOID(), "cipher"));
        // an unset property and a class that does not exist both give null
        assertNull(m.getMapping(AlgID.rsaEncryption.getOID(), "extension"));
        assertNull(m.getMapping(AlgID.BLOWFISH.getOID(), "cipher"));
        // An OID with no entries at all gives null rather than throwing.
        assertNull(m.getProperty(new ASN1ObjectID(new int[] { 1, 2, 3, 4 }), "cipher"));
    }

    @Test
    void loadAndParentChain() throws Exception {
        // Builds a registry with the default as parent, so the loaded entries go into this child.
        OIDManager m = new OIDManager(OIDManager.getOIDManager());
        // A bare dotted OID or one prefixed with & opens a section, and key = value lines set
        // properties on it. Lines starting # or ! and blank or whitespace-only lines are skipped.
        String text = "# comment\n1.2.3.4\ncipher = com.ixvetro.crypto.DES\n"
            + "&1.2.3.5\n! other comment\nname=five\n\n  \n";
        m.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
        ASN1ObjectID oid = new ASN1ObjectID(new int[] { 1, 2, 3, 4 });
        assertEquals(DES.class, m.getMapping(oid, "cipher"));
        assertEquals("five", m.getProperty(new ASN1ObjectID(new int[] { 1, 2, 3, 5 }), "name"));
        // Setting attributeTypeName registers the OID under that name, and the lowercase lookup
        // below still finds it.
        m.setProperty(oid, "attributeTypeName", "XX");
        assertEquals(oid, m.getAttributeType("xx"));
        // misses fall back to the parent
        assertEquals(PKIX.id_at_countryName, m.getAttributeType("c"));
        assertEquals(RSAPrivateKey.class, m.getMapping(AlgID.rsaEncryption.getOID(), "privateKey"));

        // only comments and whitespace up to the end of the stream
        new OIDManager().load(new ByteArrayInputStream("# nothing\n \n\t".getBytes("ISO-8859-1")));
        // A section line that is not a dotted integer OID makes load fail with IOException.
        assertThrows(IOException.class,
                     () -> new OIDManager().load(new ByteArrayInputStream("not.an.oid\nx=y\n".getBytes("ISO-8859-1"))));
    }
}
