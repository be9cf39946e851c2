/*
 * Tests of the app's helper classes, calling ImageUtils, PhoneInfoUtils and PikSharedPreferences
 * directly, without any screen.
 */
package com.solvitra.pik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.solvitra.pik.utils.ImageUtils;
import com.solvitra.pik.utils.PhoneInfoUtils;
import com.solvitra.pik.utils.PikSharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

public class UtilsTest extends PikTestSupport {

    @Test
    public void aSmallPhotoWithoutRotationKeepsItsSizeAndAMissingOneGivesNull() throws Exception {
        File source = jpeg(700, 500);
        byte[] original = Files.readAllBytes(source.toPath());

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Only the bounds of the prepared file are decoded, so just its size is read; 700 x 500
        // comes back unchanged.
        BitmapFactory.decodeFile(ImageUtils.preparePhotoToUpload(source.getPath(), "Pik"), size);
        assertEquals(700, size.outWidth);
        assertEquals(500, size.outHeight);
        // Preparing a photo leaves the source file's bytes as they were.
        assertArrayEquals(original, Files.readAllBytes(source.toPath()));

        // A path to a file that does not exist gives null, not an exception.
        assertNull(ImageUtils.preparePhotoToUpload(new File(source.getParent(), "missing.jpg").getPath(), "Pik"));
    }

    @Test
    public void languageIsATwoLetterCodeOrEnglish() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es", "ES"));
            assertEquals("es", PhoneInfoUtils.getPhoneLanguage());
            // For the "fil" locale the language falls back to "en".
            Locale.setDefault(new Locale("fil"));
            assertEquals("en", PhoneInfoUtils.getPhoneLanguage());
        }
        finally {
            // The default locale is restored even if an assertion fails, so later tests are not
            // affected.
            Locale.setDefault(before);
        }
    }

    @Test
    public void loggedOnlyWithANonBlankIdAndToken() {
        Context app = RuntimeEnvironment.getApplication();
        PikSharedPreferences preferences = PikSharedPreferences.getInstance();
        preferences.saveUserId(app, "u1");
        // A token of only spaces counts as absent, even with an id stored.
        preferences.saveUserToken(app, "  ");
        assertFalse(preferences.isLogged(app));
        preferences.saveUserToken(app, "t1");
        assertTrue(preferences.isLogged(app));
    }
}
