/*
 * Robolectric tests that start app screens and check their custom views by behaviour rather than
 * by class alone: the track title keeps the focus its marquee needs, the playlist paints dividers
 * only above rows that ask for them, the root layout paints a scrim over the window insets, and
 * the web screen scrolls nested and records texture limits. Each check starts a screen, either
 * through ScreenDriver or WebScreenTest.openWebScreen, then reads view state or renders through
 * draw and probes single pixels. The qualifiers fix the screen at 360x640dp at xhdpi, about 720
 * pixels wide, which the pixel coordinates below rely on.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.RenderNode;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The custom views at work in the screens whose layouts hold them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewsTest {
    private static final int SCRIM = 0xFF303F9F; // colorPrimaryDark of AppTheme

    /**
     * Renders the view at its laid-out size into a fresh bitmap, which starts fully transparent,
     * so any pixel nothing painted has alpha 0; the view must already be laid out, since a zero
     * width or height makes createBitmap throw.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void trackTitleKeepsMarqueeFocus() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Audio173274 screen = driver.start("Audio173274");
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        View list = driver.list();
        // Moving focus to the list and then telling the title that the window lost focus takes
        // away every normal reason for the title to stay focused.
        list.setFocusable(true);
        list.requestFocus();
        title.onWindowFocusChanged(false);

        assertTrue(title instanceof ScrollingTextView);
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        // The title is not the activity's focused view, yet it must still report isFocused,
        // because that is what keeps its marquee running.
        assertNotSame(title, screen.getCurrentFocus());
        assertTrue(title.isFocused());
    }

    @Test
    public void playlistDrawsADividerAtTheTopOfEachRowThatAsksForOne() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        driver.start("Audio173274");
        RecyclerView list = driver.list();
        driver.row(0);
        Bitmap pixels = draw(list);
        // All probes use one column four pixels in from the right edge, which each row spans.
        int x = list.getWidth() - 4;

        // The first row gets no divider, so the topmost pixel row stays transparent.
        assertEquals(0, Color.alpha(pixels.getPixel(x, 0)));
        // Starts at 1 because row 0 was checked above; for each later row, the pixel just above
        // its top is painted, while four pixels above it is not, which bounds the divider's
        // thickness.
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertTrue(list.getChildViewHolder(row) instanceof SelectiveDividerItemDecoration.DividerAware);
            assertTrue("divider over row " + i, Color.alpha(pixels.getPixel(x, row.getTop() - 1)) > 0);
            assertEquals(0, Color.alpha(pixels.getPixel(x, row.getTop() - 4)));
        }
    }

    @Test
    public void scrimFillsTheSystemWindowInsets() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Audio173274 screen = driver.start("Audio173274");
        View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof ScrimInsetsLinearLayout);

        // Insets are in pixels: left 20, top 50, right 0, bottom 80.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(20, 50, 0, 80)).build());
        Bitmap pixels = draw(root);
        int bottom = root.getHeight();

        // Each probe sits inside one band: y 25 in the top 50, bottom minus 40 in the bottom 80,
        // and x 10 in the left 20; y 75 is below the top band, and x 700 falls where the right
        // inset is 0.
        assertEquals(SCRIM, pixels.getPixel(360, 25));
        assertEquals(SCRIM, pixels.getPixel(360, bottom - 40));
        assertEquals(SCRIM, pixels.getPixel(10, bottom / 2));
        assertNotEquals(SCRIM, pixels.getPixel(360, 75));
        assertNotEquals(SCRIM, pixels.getPixel(700, bottom / 2));
    }

    @Test
    public void webScreenScrollsNestedAndRecordsTheTextureSizeOnItsFirstHardwareDraw() {
        Html52852 screen = WebScreenTest.openWebScreen();
        View web = screen.findViewById(R.id.webView1);
        View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(web instanceof NestedScrollWebView);
        assertTrue(web.isNestedScrollingEnabled());
        assertTrue(root instanceof MaxTextureSizeLinearLayout);

        // Drawing into a RenderNode's recording canvas gives the layout a hardware canvas, so the
        // limits it records must equal that canvas's maximum bitmap width and height.
        RenderNode node = new RenderNode("window");
        node.setPosition(0, 0, root.getWidth(), root.getHeight());
        Canvas hardware = node.beginRecording();
        root.draw(hardware);
        node.endRecording();

        assertEquals(hardware.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(hardware.getMaximumBitmapHeight(), TextureLimits.maxHeight);
        assertTrue(TextureLimits.maxWidth > 0);
        assertTrue(root.willNotDraw());
    }
}
