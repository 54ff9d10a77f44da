/*
 * Checks that the app's Glide instance decodes with PREFER_ARGB_8888, reading its decodeFormat
 * field by reflection.
 */
package com.lanvelin.idalailamp3offline;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

public class GlideConfigurationTest extends AppTest {
    @Test
    public void glideFindsTheModuleThroughTheManifestAndPrefersArgb8888() {
        Glide glide = Glide.get(app());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
