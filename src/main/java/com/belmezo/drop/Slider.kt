/*
 * Builds a full-width, swipeable banner carousel whose pages are the entries of `slides`, laid
 * side by side in one horizontal strip inside a scroll view. `pager` sizes every panel to its own
 * width, so page `i` starts at scrollX `i × width`. `page` is the shared index, and `go` keeps the
 * scroll position and the dot indicator in step with it. A main-thread runnable moves to the next
 * page every 5 seconds while the view is attached. A touch pauses it, snaps to the nearest page on
 * release and restarts it after 7 seconds, and tapping a panel opens that slide's URI.
 */
package com.belmezo.drop

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Hero banner: full-width gradient panels with icon badges for the
 *  products/services, swipeable + auto-rotating,
 *  premium layout (decorative rings, icon card, tag/title/text/CTA hierarchy).
 */
class Slider(ctx: Context) : FrameLayout(ctx) {

    companion object {
        /**
         * Height in dp for callers that size this view; inside, every layout fills whatever height
         * the parent gives.
         */
        const val HEIGHT_DP = 220
    }

    /**
     * One page's content: `from` and `to` are the gradient end colors, and `from` also colors the
     * CTA text; `lightIcon` switches the icon card to an opaque tile with a larger, untinted
     * image.
     */
    private class Slide(
        val icon: Int,
        /** light/neutral icon (e.g. dark hospital cross) → draw on a white tile. */
        val lightIcon: Boolean,
        val from: Int, val to: Int,
        val tag: String, val title: String, val text: String,
        val cta: String, val url: String
    )

    /**
     * List order fixes the page indexes, the dot order and the wrap order of auto-advance; the
     * list must not be empty, since `advance` takes `% slides.size` and the touch clamp uses
     * `slides.size - 1`.
     */
    private val slides = listOf(
        Slide(R.drawable.p_at_android_icon, false, 0xFF0D2438.toInt(), 0xFF2F80BD.toInt(),
            "Google Play", "Bible & Games for Android", "Offline Bible reading, audio, study tools and Bible games for all ages.", "Get our Apps",
            "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"),
        Slide(R.drawable.p_at_hero_mark, false, 0xFF1F5F8F.toInt(), 0xFF56A9E0.toInt(),
            "For churches", "Church App Generator", "Your church's own app in minutes: live services, sermons, events and announcements.", "Create your church app",
            "https://app.vendor.example"),
        Slide(R.drawable.p_ah_icon, true, 0xFF0B4F5C.toInt(), 0xFF1D9AA8.toInt(),
            "For clinics & hospitals", "Health Management", "Patient records, appointments, billing and clinical workflows in one system.", "Learn more",
            "https://vendor.example/health.php"),
        Slide(R.drawable.p_as_icon, true, 0xFF1B2A6B.toInt(), 0xFF3D6FD1.toInt(),
            "For schools", "School Management", "Admissions, attendance, grades, timetables, fees and parent messages.", "Learn more",
            "https://vendor.example/school.php"),
        Slide(R.drawable.p_at_fintech_icon, false, 0xFF123A58.toInt(), 0xFF3D93D1.toInt(),
            "For developers", "Payment Gateway", "Accept payments in your apps with simple REST APIs, SDKs and webhooks.", "View API docs",
            "https://pay.vendor.example"),
        Slide(R.drawable.p_mail, false, 0xFF2F80BD.toInt(), 0xFF8FC6EA.toInt(),
            "Work with us", "Have a project in mind?", "Tell us about your app, website or system: hello@vendor.example", "Email us",
            "mailto:hello@vendor.example?subject=Project%20enquiry"),
    )

    /**
     * Posting and removing both go through this one handler with the same `advance` instance, so
     * `removeCallbacks` can cancel a pending step.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Index of the page shown, in 0 until slides.size; assigning it directly neither scrolls nor
     * repaints the dots, which only `go` does.
     */
    internal var page = 0
    private val strip = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * Each panel is set to the pager's width before measuring, so the strip is n × width wide and
     * pages line up with multiples of the width; at 1080 px, page 2 sits at scrollX 2160.
     */
    private val pager = object : HorizontalScrollView(ctx) {
        override fun onMeasure(w: Int, h: Int) {
            val px = MeasureSpec.getSize(w)
            for (i in 0 until strip.childCount) strip.getChildAt(i).layoutParams.width = px
            super.onMeasure(w, h)
        }
        // A width change (first layout or rotation) leaves scrollX between pages, so after layout
        // the pager jumps without animation back to `page × w`.
        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
            super.onSizeChanged(w, h, ow, oh)
            post { scrollTo(page * w, 0) }
        }
    }
    private val dots = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }

    /**
     * Wraps from the last page to the first: with 6 slides, page 5 → (5 + 1) % 6 = 0; it reposts
     * itself, so callers remove it before posting to keep a single loop.
     */
    private val advance = object : Runnable {
        override fun run() {
            go((page + 1) % slides.size)
            main.postDelayed(this, 5000)
        }
    }

    init {
        pager.isHorizontalScrollBarEnabled = false
        pager.overScrollMode = OVER_SCROLL_NEVER
        // Wrap-content lets the strip grow to the sum of the panel widths; panels start at width 0
        // and get their real width in `pager.onMeasure`.
        pager.addView(strip, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        slides.forEach { s -> strip.addView(banner(s), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)) }
        addView(pager, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        addView(dots, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20), Gravity.BOTTOM or Gravity.END).apply {
            marginEnd = dp(16); bottomMargin = dp(10)
        })
        // One dot per slide, so dot i stands for page i.
        slides.forEach { _ ->
            dots.addView(View(ctx), LinearLayout.LayoutParams(dp(6), dp(6)).apply { marginStart = dp(3); marginEnd = dp(3) })
        }
        paintDots()

        // Every touch event cancels the pending auto-advance; events other than release or cancel
        // return false, so the scroll view still drags.
        pager.setOnTouchListener { _, ev ->
            main.removeCallbacks(advance)
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                // A release more than one eighth of the width past the current page moves one
                // page: at w = 1080 and page 1, scrollX 1250 gives rel 170 > 135 → page 2, while
                // scrollX 1150 gives rel 70 → stays on 1.
                val w = pager.width.coerceAtLeast(1)
                val rel = pager.scrollX - page * w
                val t = page + when {
                    rel > w / 8 -> 1
                    rel < -w / 8 -> -1
                    else -> 0
                }
                // Manual swipes are clamped at both ends and do not wrap, unlike auto-advance.
                val target = t.coerceIn(0, slides.size - 1)
                pager.post { go(target) }
                // Resumes after 7 s, which is longer than the regular 5 s step.
                main.postDelayed(advance, 7000)
                return@setOnTouchListener true
            }
            false
        }
    }

    /**
     * Converts dp to pixels for the current display density; `toInt` drops the fraction.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Sets `page` first because `paintDots` reads it; if the pager has no width yet, this scrolls
     * to 0, and `onSizeChanged` later realigns it.
     */
    private fun go(p: Int) { page = p; pager.smoothScrollTo(p * pager.width, 0); paintDots() }

    /**
     * The active dot is drawn as a 16 dp pill and the others as 6 dp dots; changing the width in
     * layoutParams needs `requestLayout` to take effect.
     */
    private fun paintDots() {
        for (i in 0 until dots.childCount) {
            dots.getChildAt(i).run {
                layoutParams.width = dp(if (i == page) 16 else 6)
                background = GradientDrawable().apply {
                    cornerRadius = dp(3).toFloat(); setColor(if (i == page) 0xFFFFFFFF.toInt() else 0x66FFFFFF)
                }
                requestLayout()
            }
        }
    }

    /**
     * Removing before posting means repeated attaches never leave two loops running; detaching
     * stops the loop.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); main.removeCallbacks(advance); main.postDelayed(advance, 5000) }
    override fun onDetachedFromWindow() { main.removeCallbacks(advance); super.onDetachedFromWindow() }

    /**
     * Oval background only; the circle's size comes from the layout params it is added with.
     */
    private fun circle(color: Int) = View(context).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
    }

    /**
     * The outer padding insets each rounded panel inside its full-width page, leaving a gap
     * between neighboring panels while scrolling.
     */
    private fun banner(s: Slide) = FrameLayout(context).apply {
        setPadding(dp(12), dp(8), dp(12), dp(10))
        val radius = dp(20).toFloat()
        val panel = FrameLayout(context).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(s.from, s.to)).apply {
                cornerRadius = radius
            }
            // The drawable's corner radius only rounds the background; the outline and
            // `clipToOutline` also clip the child views that spill over the edges.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: android.graphics.Outline) {
                    o.setRoundRect(0, 0, v.width, v.height, radius)
                }
            }
            clipToOutline = true
            isClickable = true
            isFocusable = true
            // Foreground selector gives visible pressed feedback on top of the gradient.
            foreground = context.getDrawable(android.R.drawable.list_selector_background)
            contentDescription = s.title + ". " + s.cta
            // NEW_TASK lets `startActivity` run from any context; `runCatching` turns a failed
            // launch, such as no app for the URI, into a toast whose text depends on a `mailto:`
            // prefix.
            setOnClickListener {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure {
                    Toast.makeText(context, if (s.url.startsWith("mailto:")) "No email app found" else "No browser found", Toast.LENGTH_SHORT).show()
                }
            }

            // ── Decorative background rings (give the panel depth) ──
            addView(circle(0x14FFFFFF), FrameLayout.LayoutParams(dp(230), dp(230), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = -dp(70) })
            // Negative margins push these rings past the panel's edges, where the outline clips
            // them.
            addView(circle(0x1AFFFFFF), FrameLayout.LayoutParams(dp(150), dp(150), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = -dp(22) })
            addView(circle(0x10FFFFFF), FrameLayout.LayoutParams(dp(90), dp(90), Gravity.BOTTOM or Gravity.START).apply { marginStart = -dp(30); bottomMargin = -dp(40) })

            // ── Floating icon card (frosted square, slightly rotated) ──
            val icon = FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(22).toFloat()
                    setColor(if (s.lightIcon) 0xFFFFFFFF.toInt() else 0x33FFFFFF)
                    setStroke(dp(1), 0x55FFFFFF)
                }
                rotation = -6f
                addView(ImageView(context).apply {
                    setImageResource(s.icon)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    if (!s.lightIcon) setColorFilter(0xFFFFFFFF.toInt())
                }, FrameLayout.LayoutParams(dp(if (s.lightIcon) 76 else 44), dp(if (s.lightIcon) 76 else 44), Gravity.CENTER))
            }
            addView(icon, FrameLayout.LayoutParams(dp(84), dp(84), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = dp(22) })

            // ── Text column: tag → title (2 lines) → text (2 lines) → CTA pill ──
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(18), dp(14), dp(10), dp(16))
                addView(TextView(context).apply {
                    text = s.tag.uppercase()
                    textSize = 10.5f
                    letterSpacing = 0.08f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    setTextColor(0xDDFFFFFF.toInt())
                    maxLines = 1
                })
                addView(TextView(context).apply {
                    text = s.title
                    textSize = 21f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    setTextColor(0xFFFFFFFF.toInt())
                    setLineSpacing(0f, 1.05f)
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, dp(4), 0, dp(4))
                })
                addView(TextView(context).apply {
                    text = s.text
                    textSize = 13f
                    setTextColor(0xE6FFFFFF.toInt())
                    setLineSpacing(0f, 1.15f)
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                })
                addView(TextView(context).apply {
                    text = s.cta + "  →"
                    textSize = 13.5f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    // The CTA pill takes the slide's `from` color for its text, so it matches the
                    // gradient's starting color.
                    setTextColor(s.from)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    background = GradientDrawable().apply {
                        cornerRadius = dp(20).toFloat()
                        setColor(0xFFFFFFFF.toInt())
                    }
                    setPadding(dp(16), dp(8), dp(16), dp(8))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { marginEnd = dp(120) })
        }
        // The panel fills the banner inside its padding.
        addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
