/*
 * Robolectric tests of the web screen reached from the launcher and of the launcher's store entry.
 * openWebScreen builds the launcher, gets the intent its entry fires through
 * LauncherTest.clickEntry, and starts Html52852 with that intent; ViewsTest reuses it. The checks
 * cover the loaded asset page and its title, tel links handed to the dialer, and the store entry
 * choosing between two URLs.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Both URLs carry the same id query and differ only in scheme and host.
     */
    static final String MARKET = "market://details?id=com.mivorio.dev640835.app634878";
    static final String WEB = "http://play.google.com/store/apps/details?id=com.mivorio.dev640835.app634878";

    static Html52852 openWebScreen() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return Robolectric.buildActivity(Html52852.class, LauncherTest.clickEntry(launcher, "Html52852")).setup().get();
    }

    @Test
    public void webScreenOpensFromTheLauncherAndLoadsItsPage() throws Exception {
        Html52852 screen = openWebScreen();
        WebView webView = (WebView) screen.findViewById(R.id.webView1);

        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/Html52852/index.html", url);
        assertEquals("About", screen.getSupportActionBar().getTitle());
        // Stripping the asset-URL prefix leaves the path relative to the assets folder, here
        // Html52852/index.html.
        try (InputStream page = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The \A delimiter matches only at the start of input, so next returns the whole page
            // as one token.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("<h1>"));
        }
    }

    @Test
    public void aTelLinkStartsTheDialer() {
        Html52852 screen = openWebScreen();
        WebView webView = (WebView) screen.findViewById(R.id.webView1);

        // A true result means the WebView does not load the URL itself; the dial intent it sends
        // is recorded by the activity's shadow instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    @Test
    public void storeEntrySendsTheMarketIntentOrTheWebOneWithoutAStoreApp() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // With nothing installed that handles the market URL, the entry falls back to the web URL.
        assertEquals(WEB, LauncherTest.clickEntry(launcher, "Market115881").getDataString());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registering an activity for the market intent makes it resolvable, so the same click now
        // yields the market URL.
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), store);
        assertEquals(MARKET, LauncherTest.clickEntry(launcher, "Market115881").getDataString());
    }
}
