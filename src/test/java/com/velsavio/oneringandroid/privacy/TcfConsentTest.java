/*
 * Robolectric tests that write TCF strings into the app's default shared preferences and read them
 * back through TcfConsentReader, then check how ConsentModeMapper turns an 11-purpose string and a
 * Google-vendor flag into a GoogleConsentMode.
 */
package com.velsavio.oneringandroid.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.velsavio.oneringandroid.privacy.internal.ConsentModeMapper;
import com.velsavio.oneringandroid.privacy.internal.TcfConsentReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcfConsentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TcfConsentReader reader = new TcfConsentReader();

    private void store(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    @Test
    public void purposesArePaddedAndVendorsCountedFromOne() {
        store("IABTCF_PurposeConsents", "1111");
        // Four characters are padded with '0' to eleven purposes, while twelve come back
        // unchanged, so a longer string is not cut.
        assertEquals("11110000000", reader.getPurposeConsents(app));
        store("IABTCF_PurposeConsents", "111111111110");
        assertEquals("111111111110", reader.getPurposeConsents(app));

        // The string has 755 characters and vendor n reads character n-1, so vendors 1 and 755 are
        // set, 2 is not, and 756 lies past the end.
        store("IABTCF_VendorConsents", "10" + "0".repeat(752) + "1");
        assertTrue(reader.isVendorConsented(1, app));
        assertFalse(reader.isVendorConsented(2, app));
        assertTrue(reader.isVendorConsented(755, app));
        assertFalse(reader.isVendorConsented(756, app));
    }

    @Test
    public void purposesMapToConsentModeOnlyWithGoogleVendor() {
        ConsentModeMapper mapper = new ConsentModeMapper();
        // Without the Google vendor, even a string with every purpose set gives the default mode.
        assertEquals(new GoogleConsentMode(), mapper.buildConsentMode("11111111111", false));
        assertEquals(new GoogleConsentMode(true, true, true, true), mapper.buildConsentMode("11111111111", true));
        assertEquals(new GoogleConsentMode(true, true, false, false), mapper.buildConsentMode("10000000000", true));
        // Purposes 2, 7 and 9 set only the third flag; the next case drops 9 and clears that flag.
        assertEquals(new GoogleConsentMode(false, false, true, false), mapper.buildConsentMode("01000010100", true));
        assertEquals(new GoogleConsentMode(false, false, false, false), mapper.buildConsentMode("01000010000", true));
        // Purposes 3 and 4 set only the fourth flag; the next case lacks 4 and sets no flag.
        assertEquals(new GoogleConsentMode(false, false, false, true), mapper.buildConsentMode("00110000000", true));
        assertEquals(new GoogleConsentMode(false, false, false, false), mapper.buildConsentMode("00101111111", true));
    }
}
