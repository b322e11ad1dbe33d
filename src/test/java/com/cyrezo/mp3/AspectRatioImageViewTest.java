/*
 * Builds AspectRatioImageViews from attribute sets, each showing a 600×400 drawable, and measures
 * them under AT_MOST specs. The tests check the sizes derived from that 3:2 proportion in each
 * aspectDirection mode, and the cap set by an ancestor's size times aspectWidthRatio.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A null argument leaves that attribute out, so the view falls back on its own default for it.
     */
    private static AspectRatioImageView view(String direction, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (direction != null) builder.addAttribute(R.attr.aspectDirection, direction);
        if (parentId != null) builder.addAttribute(R.attr.aspectParent, parentId);
        if (widthRatio != null) builder.addAttribute(R.attr.aspectWidthRatio, widthRatio);
        AttributeSet attrs = builder.build();
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable d = new ShapeDrawable();
        // 600×400 gives the 3:2 proportion that every expected size below is computed from.
        d.setIntrinsicWidth(600);
        d.setIntrinsicHeight(400);
        v.setImageDrawable(d);
        return v;
    }

    private static void measure(android.view.View v, int w, int h) {
        // AT_MOST lets the view pick a smaller size than it is offered, which is how a derived
        // side can come out under the limit.
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesFromTheDrawableProportionsInEachMode() {
        AspectRatioImageView height = view("heightFromWidth", null, null);
        measure(height, 300, 1000);
        // Width 300 gives height 300 × 400 / 600 = 200.
        assertEquals(200, height.getMeasuredHeight());

        AspectRatioImageView width = view("widthFromHeight", null, null);
        measure(width, 1000, 200);
        // Height 200 gives width 200 × 600 / 400 = 300.
        assertEquals(300, width.getMeasuredWidth());

        AspectRatioImageView both = view("heightFromWidth|widthFromHeight", null, null);
        measure(both, 300, 300);
        // In a 300×300 box the width stays at 300, and the height derived from it (200) still
        // fits, so the result is 300×200.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void anAncestorTimesItsRatioCapsTheSize() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id is what the attribute "@android:id/content" below refers to, making this layout
        // the ancestor the view sizes against.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = view("heightFromWidth|widthFromHeight",
                "@android:id/content", "0.5");
        parent.addView(capped);
        measure(capped, 1000, 1000);
        // The cap is 400 × 0.5 = 200 wide, and the height follows as 200 × 400 / 600 = 133.3, cut
        // to 133 pixels.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(133, capped.getMeasuredHeight());
    }
}
