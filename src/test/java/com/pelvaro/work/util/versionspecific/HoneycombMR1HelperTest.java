package com.pelvaro.work.util.versionspecific;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** One-axis view animations start from the given position, not the view's old one. */
@RunWith(RobolectricTestRunner.class)
public class HoneycombMR1HelperTest {

    private static View shownView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View v = new View(activity);
        activity.setContentView(v);
        ShadowChoreographer.setPaused(true); // frames come only as the clock moves, not all at once
        return v;
    }

    @Test
    public void xAnimationRunsFromTheGivenStartX() {
        View v = shownView();
        assertTrue(HoneycombMR1Helper.playViewPropertyAnimationInXDirection(v, 300, 200, 1000, null));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue("x=" + v.getX(), v.getX() > 200 && v.getX() <= 300);
    }

    @Test
    public void yAnimationRunsFromTheGivenStartY() {
        View v = shownView();
        assertTrue(HoneycombMR1Helper.playViewPropertyAnimationInYDirection(v, 300, 200, 1000, null));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue("y=" + v.getY(), v.getY() > 200 && v.getY() <= 300);
    }
}
