/*
 * Checks ExposureTags' rules for when a view's exposure tag counts and for when a view counts as
 * shown on screen.
 */
package com.umeng.vt.vismode.exposure;

import android.view.View;

import com.umeng.vt.TestSupport;
import com.umeng.vt.common.ViewTools;
import com.umeng.vt.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExposureTagsTest {

    @Test
    public void tagCountsOnlyForTheViewsCurrentId() {
        View view = new View(RuntimeEnvironment.getApplication());
        ViewTools.setViewId(view, "banner");
        // An empty block name sets no tag that counts.
        ExposureTags.setExposureTag(view, "", "banner", null);
        assertFalse(ExposureTags.hasExposureTag(view));
        ExposureTags.setExposureTag(view, "block", "banner", null);
        assertTrue(ExposureTags.hasExposureTag(view));
        // Giving the view a new id, here list position 1, makes the earlier tag stop counting.
        ViewTools.setViewId(view, "banner", 1);
        assertFalse(ExposureTags.hasExposureTag(view));
    }

    @Test
    public void shownOnScreenNeedsAVisibleWindowAndParents() throws Exception {
        // A view never attached to a window is not shown.
        assertFalse(ExposureTags.isShownOnScreen(new View(RuntimeEnvironment.getApplication())));
        TestSupport.start();
        ExampleActivity activity = TestSupport.launch(ExampleActivity.class).get();
        assertTrue(ExposureTags.isShownOnScreen(activity.banner));
        // Hiding the parent layout hides the banner too.
        activity.layout.setVisibility(View.INVISIBLE);
        assertFalse(ExposureTags.isShownOnScreen(activity.banner));
    }
}
