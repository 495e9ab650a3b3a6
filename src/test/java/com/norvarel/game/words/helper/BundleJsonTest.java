/*
 * Tests that BundleJson.parse turns a JSON object of string values into arguments read by type,
 * with defaults for missing keys, unparsable values and malformed input.
 */
package com.norvarel.game.words.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleJsonTest {

    @Test
    public void parsesJsonArgumentsAndConvertsOnDemand() {
        BundleJson.JsonArgs args = BundleJson.parse("{\"id\":\"12\",\"on\":\"1\",\"off\":\"TRUE\",\"n\":\"abc\",\"o\":{\"a\":1}}");
        // Numbers given as strings are converted on reading, and a non-numeric string gives 0.
        assertEquals(12, args.getLong("id"));
        assertEquals(0, args.getLong("n"));
        // "1" reads as true while "TRUE" reads as false.
        assertTrue(args.getBoolean("on"));
        assertFalse(args.getBoolean("off"));
        // A nested object comes back as its JSON text and a missing key as an empty string.
        assertEquals("{\"a\":1}", args.getText("o"));
        assertEquals("", args.getText("missing"));
    }

    @Test
    public void malformedJsonGivesEmptyArguments() {
        // Text that isn't JSON gives arguments where every read returns its default.
        BundleJson.JsonArgs args = BundleJson.parse("not json");
        assertEquals("d", args.getString("id", "d"));
        assertEquals(0, args.getLong("id"));
    }
}
