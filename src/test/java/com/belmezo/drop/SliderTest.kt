/*
 * Puts a Slider in a bare activity and checks its timed rotation, swipe snapping and panel taps.
 * The checks go through its page property and the HorizontalScrollView at child 0. Idling the main
 * looper after setContentView lays the views out, so the pager has a width.
 */
package com.belmezo.drop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SliderTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val slider = Slider(activity).also {
        activity.setContentView(it)
        shadowOf(Looper.getMainLooper()).idle()
    }
    private val pager = slider.getChildAt(0) as HorizontalScrollView

    private fun swipe(by: Int) {
        // Scrolls by an offset from the current page and lifts the finger, which is when the
        // slider decides where to snap.
        pager.scrollTo(slider.page * pager.width + by, 0)
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun rotatesEveryFiveSeconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals(0, slider.page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, slider.page)
    }

    @Test fun swipeSnapsToTheNextPageAndStopsAtTheLast() {
        assertTrue(pager.width > 0)
        swipe(pager.width / 8)
        assertEquals(0, slider.page)
        // An eighth of the width stays on the page, one pixel more moves to the next page, and the
        // same holds going back.
        swipe(pager.width / 8 + 1)
        assertEquals(1, slider.page)
        swipe(-pager.width / 8 - 1)
        assertEquals(0, slider.page)
        // Six half-page swipes starting from page 0 end on page 5 and go no further.
        repeat(6) { swipe(pager.width / 2) }
        assertEquals(5, slider.page)
    }

    @Test fun tapOpensTheLinkOrSaysWhyNot() {
        val panel = views(slider).first { it.contentDescription == "Church App Generator. Create your church app" }
        panel.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://app.vendor.example"), opened.data)

        shadowOf(activity.application).checkActivities(true)
        // With no browser, the tap shows a toast instead of throwing.
        panel.performClick()
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast())
    }
}
