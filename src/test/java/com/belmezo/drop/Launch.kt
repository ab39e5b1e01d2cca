/*
 * Launches MainActivity under Robolectric with the launcher intent and walks the view tree to
 * print every visible, non-empty text. It then draws the window into a bitmap and saves it as a
 * PNG. The tall xhdpi qualifiers and native graphics mode let the whole scrolling screen lay out
 * and draw for real.
 */
package com.belmezo.drop

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: runs MainActivity in its host, Robolectric, as the launcher intent would,
 * prints the texts of the screen and writes a picture of it. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1100dp-xhdpi")
class Launch {
    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().visible().get()
        val root = activity.window.decorView
        fun print(v: View) {
            // An invisible view's whole subtree is skipped, so the hidden Receive details are not
            // printed.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
        }
        print(root)
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory the run starts in.
        val file = File("target/screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: " + file.absolutePath)
    }
}
