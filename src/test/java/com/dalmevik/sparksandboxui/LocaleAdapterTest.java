/*
 * Checks that LocaleAdapter reports the JVM default locale as a lowercase language_country string,
 * and that it reads the locale again after each change instead of keeping the first value.
 */
package com.dalmevik.sparksandboxui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleAdapterTest {

    @Test
    public void languageFollowsTheDefaultLocale() {
        // The default is saved here and restored in the finally block, so a failed assertion
        // cannot leave a foreign locale for later tests in the same JVM.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("en_us", LocaleAdapter.getInstance().getLanguage());
            Locale.setDefault(Locale.CANADA_FRENCH);
            assertEquals("fr_ca", LocaleAdapter.getInstance().getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }
}
