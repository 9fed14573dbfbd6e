/*
 * Robolectric checks of app start-up: the test application is a MivorioApplication, and its setup
 * stored that same instance in AppSetup.appContext. Glide, once built, holds the ARGB_8888 decode
 * format.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationIsMivorioApplicationAndItsSetupRan() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MivorioApplication);
        assertSame(app, AppSetup.appContext);
    }

    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's private decodeFormat field is read by reflection, so this test depends on that
        // field name inside Glide.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
