/*
 * Checks three Uris rules. normalizeTel drops spaces, parentheses, dots and dashes but keeps a
 * leading plus. isSfdc accepts relative paths and the server's hosts but not other hosts.
 * urlFromLink turns the salesforce.com link form into a relative record path.
 */
package com.salesforce.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link and number rules of Uris. */
@RunWith(RobolectricTestRunner.class)
public class UrisTest {

    @Test
    public void urisNormalizeNumbersAndTellServerLinks() {
        assertEquals("4155551212", Uris.normalizeTel("(415) 555-1212"));
        assertEquals("+14155551212", Uris.normalizeTel("+1 415.555.1212"));
        // Different separators must normalize to the same digits.
        assertEquals(Uris.normalizeTel("415-555-1212"), Uris.normalizeTel("415 555 1212"));

        assertTrue(Uris.isSfdc(Uri.parse("/apex/MyPage")));
        assertTrue(Uris.isSfdc(Uri.parse("https://na1.salesforce.com/006000000000001")));
        assertTrue(Uris.isSfdc(Uri.parse("https://c.na1.visual.force.com/apex/MyPage")));
        assertFalse(Uris.isSfdc(Uri.parse("http://www.example.com/")));
        // Here salesforce.com only starts the host and is not its domain, so the link must not
        // count as the server's.
        assertFalse(Uris.isSfdc(Uri.parse("https://salesforce.com.example.com/")));

        // the external link form opens the record's page through the server
        Uri page = Uris.urlFromLink(Uri.parse("salesforce.com:///006000000000001"));
        // The link form has an empty authority, which leaves only the record path, and isSfdc
        // accepts that as a relative link.
        assertEquals("/006000000000001", page.toString());
        assertTrue(Uris.isSfdc(page));
        // An ordinary web link is not the link form and gives null.
        assertNull(Uris.urlFromLink(Uri.parse("http://www.example.com/")));
    }
}
