/*
 * Builds IAB consent strings bit by bit, makes the backend return one in its terms reply, and
 * accepts the terms. It then checks the IABConsent_* preferences that the SDK parses from the
 * string. Two vendor ranges are used, 2–4 and 6–7, to show that a later string replaces the
 * earlier vendor bits. consentString is the only source of test input, and its bit layout must
 * match the standard field order exactly.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorrafen.ads.internal.TermsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Base64;
import java.util.Locale;

/**
 * The IAB consent string of the terms reply parsed into the IABConsent_* preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentStringTest extends WithBackend {

    /**
     * A consent string with purposes 1 to 3, ten vendors, and one range entry of consenting vendors.
     */
    static String consentString(int firstVendor, int lastVendor) {
        // The layout is: 132 zero header bits, 24 purpose bits with purposes 1 to 3 set, 16 bits
        // of max vendor id (10), then encoding type 1 for ranges. After that come default consent
        // 0, a 12-bit count of one entry, a 1 marking a range, and 16-bit first and last vendors.
        // That totals 219 bits.
        StringBuilder bits = new StringBuilder();
        bits.append("0".repeat(132)).append("111").append("0".repeat(21));
        // The %16s format pads to sixteen characters with spaces, which become leading zeros: 10
        // gives 0000000000001010.
        bits.append(String.format("%16s", Integer.toBinaryString(10)).replace(' ', '0'));
        bits.append("1").append("0").append(String.format("%12s", "1").replace(' ', '0')).append("1");
        bits.append(String.format("%16s", Integer.toBinaryString(firstVendor)).replace(' ', '0'));
        bits.append(String.format("%16s", Integer.toBinaryString(lastVendor)).replace(' ', '0'));
        // 219 bits pad to 240, which is 30 bytes. Thirty is a multiple of three bytes, so the
        // URL-safe Base64 output has no "=" padding.
        while (bits.length() % 24 != 0) {
            bits.append('0');
        }
        byte[] data = new byte[bits.length() / 8];
        for (int i = 0; i < data.length; i++) {
            // Each group of eight bit characters becomes one byte. parseInt can return up to 255,
            // and the cast wraps values above 127 into negative bytes.
            data[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return Base64.getUrlEncoder().encodeToString(data);
    }

    @Test
    public void termsReplyConsentStringLandsInPreferences() throws Exception {
        // An EU locale, so GDPR applies and the string is parsed.
        Locale.setDefault(Locale.FRANCE);
        backend.setIabConsentString(consentString(2, 4));
        AppHarness.startAppAndAcceptTerms();
        // The consent is posted five seconds after the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AppHarness.waitFor(() -> preferences.getString("IABConsent_ParsedVendorConsents", null));
        // One character per vendor up to max id 10, and vendors 2 to 4 are set: 0111000000.
        assertEquals("0111000000", preferences.getString("IABConsent_ParsedVendorConsents", null));
        // 24 purpose characters, matching the 24 purpose bits, with the first three set.
        assertEquals("111000000000000000000000", preferences.getString("IABConsent_ParsedPurposeConsents", null));
        assertEquals(consentString(2, 4), preferences.getString("IABConsent_ConsentString", null));
        assertEquals("1", preferences.getString("IABConsent_SubjectToGDPR", null));
        assertEquals("1", backend.getTermsConsents().get(0).get("terms_accepted"));

        // A later string replaces the vendors of the one before.
        TermsManager.getInstance().sendConsentToSmaato(consentString(6, 7));
        assertEquals("0000011000", preferences.getString("IABConsent_ParsedVendorConsents", null));
    }
}
