/*
 * Runs one Robolectric case per playlist screen listed in the launcher's class array, which
 * screens() reads from the resources XML on disk. Each case opens the screen through ScreenDriver
 * as the launcher does. It checks that the list has one row per title, taps the first track typed
 * "asset", and checks that the bound AudioService plays it and that the screen shows its title and
 * the pause button.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each playlist screen of the launcher (the Audio1732xx entries of R.array.activity_000_classes):
 * opened from the launcher it lists its tracks, and a tap on an asset track plays it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {

    /** The Audio1732xx entries of activity_000_classes (read from the file: no resources here yet). */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        // The relative path resolves against the working directory, so the run must start in the
        // module directory.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/arrays.xml")).getDocumentElement();
        NodeList arrays = root.getElementsByTagName("string-array");
        List<Object[]> screens = new ArrayList<Object[]>();
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            // Only this array is read. String.matches needs the whole entry to fit, so
            // "Audio173274" is kept and "Audio163519" is not.
            if (array.getAttribute("name").equals("activity_000_classes")) {
                NodeList items = array.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    String entry = items.item(j).getTextContent().trim();
                    if (entry.matches("Audio1732\\d\\d")) {
                        screens.add(new Object[] { entry });
                    }
                }
            }
        }
        return screens;
    }

    private final String screen;

    public PlaylistScreenTest(String screen) {
        this.screen = screen;
    }

    private String[] array(Resources resources, String suffix) {
        // The screen name prefixes the suffix. An id of 0 from a missing array makes
        // getStringArray throw.
        return resources.getStringArray(resources.getIdentifier(screen + suffix, "array", "com.mivorio.dev640835.app634878"));
    }

    @Test
    public void theLauncherOpensTheListAndATapPlaysATrack() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Resources resources = driver.app.getResources();
        String[] titles = array(resources, "_track_titles");
        String[] files = array(resources, "_track_files");
        // The screen needs at least one "asset" type. Otherwise indexOf gives -1 and files[asset]
        // throws.
        int asset = Arrays.asList(array(resources, "_track_types")).indexOf("asset");
        // Registered before the screen opens, so the shadow player knows this data source when the
        // tap plays it.
        driver.registerAsset(screen, files[asset]);

        Activity activity = driver.start(screen);

        assertEquals(titles.length, driver.list().getAdapter().getItemCount());
        assertEquals(titles[0], driver.rowTitle(0));

        driver.tapRow(asset);

        assertTrue(driver.audioService.isPlaying());
        assertEquals(titles[asset], driver.audioService.getCurrentItem().title);
        assertEquals(titles[asset], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
