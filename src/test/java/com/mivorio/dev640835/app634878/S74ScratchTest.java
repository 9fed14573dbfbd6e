package com.mivorio.dev640835.app634878;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class S74ScratchTest {
    @Test
    public void scratch() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity a = driver.start("Audio173274");
        RecyclerView list = driver.list();
        System.out.println("S74 count=" + list.getAdapter().getItemCount() + " children=" + list.getChildCount() + " h=" + list.getHeight() + " w=" + list.getWidth() + " lm=" + list.getLayoutManager());
        View window = a.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        System.out.println("S74 after children=" + list.getChildCount() + " h=" + list.getHeight() + " isLayoutRequested=" + list.isLayoutRequested());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        try (java.io.OutputStream out = new java.io.FileOutputStream("/tmp/s74scratch/a.png")) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        if (list.getChildCount() > 0) { View c = list.getChildAt(0); System.out.println("S74 child h=" + c.getHeight() + " top=" + c.getTop()); }
    }
}
