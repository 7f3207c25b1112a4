/*
 * Stores one CustomEvent in the AdSettings singleton and reads the list back. This checks that a
 * name and params survive the round trip.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;

import com.lorrafen.ads.internal.AdSettings;
import com.lorrafen.ads.internal.CustomEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdSettingsTest {

    @Test
    public void cachedCustomEventsOfDivergentGroupsAreReadBack() throws Exception {
        // The JSON uses the keys n, s and p. The assertions read n back as the name and the
        // entries of p as the params.
        CustomEvent event = new CustomEvent("{\"n\":\"ab_color_joined\",\"s\":\"flurry\",\"p\":{\"test\":\"color\"}}");
        AdSettings.getInstance().setCustomEvents(Collections.singletonList(event));

        // Read from the same singleton that was just written, with nothing else set in between.
        List<CustomEvent> events = AdSettings.getInstance().getCustomEvents();

        assertEquals(1, events.size());
        assertEquals("ab_color_joined", events.get(0).getName());
        assertEquals("color", events.get(0).getParams().get("test"));
    }
}
