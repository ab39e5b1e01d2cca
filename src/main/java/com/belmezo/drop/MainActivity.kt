/*
 * Builds the launcher screen in code and runs both directions of transfer. One direction pairs
 * with a PC from a scanned code and hands picked files to SendService. The other runs a
 * ReceiveServer that other devices on the network use. Buttons start other activities with a
 * request code, and onActivityResult sends each answer to Pc, SendService or Outbox. refresh is
 * the one place that turns the saved Pc, the Outbox size and whether server is set into texts,
 * visibility and QR codes, so every action ends by calling it.
 */
package com.belmezo.drop

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The launcher screen: the banner, pairing with and sending to the PC, and Receive mode. Views are
 * built in code, as Slider builds its own.
 */
class MainActivity : Activity() {

    /**
     * Request codes that let onActivityResult tell the scanner's answer from the two file pickers'
     * answers.
     */
    companion object {
        private const val SCAN = 1
        private const val PICK_SEND = 2
        private const val PICK_OUTBOX = 3
    }

    /**
     * Set while Receive mode is on and null otherwise; refresh reads it to show or hide the
     * addresses.
     */
    private var server: ReceiveServer? = null
    private lateinit var pcStatus: TextView
    private lateinit var outboxCount: TextView
    /**
     * Holds the address list and the Files button, and is hidden as a whole while no server runs.
     */
    private lateinit var receiving: LinearLayout
    private lateinit var addressList: LinearLayout

    // Runs on the upload's thread, which still has to answer the uploader.
    private val onReceived: (Received) -> Unit = { r ->
        runOnUiThread { refresh() }
        if (Compress.shrinkReceived(this) && r.mime.startsWith("video/")) Thread {
            // Shrinking runs on a thread of its own, so the upload is answered without waiting for
            // it. When Compress.video gives a file, that file replaces the stored upload and is
            // then deleted. When it gives null, the upload stays as it was received.
            Compress.video(this, r.uri, r.mime, r.size) {}?.let { small ->
                Store.replace(this, r, small)
                small.delete()
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The banner takes the full width and Slider.HEIGHT_DP converted to pixels; dp scales by
        // screen density, so on xhdpi dp(20) is 40 px.
        col.addView(Slider(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(Slider.HEIGHT_DP)))
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(4))
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_logo) }, LinearLayout.LayoutParams(dp(32), dp(32)))
            addView(text(getString(R.string.app_name), 22f, R.color.text).apply {
                typeface = Typeface.DEFAULT_BOLD; setPadding(dp(10), 0, 0, 0)
            })
        })

        // card adds the new card to col itself, so the cards appear in the order they are created.
        val send = card(col, "Send to PC")
        pcStatus = text("", 14f, R.color.muted).also { send.addView(it) }
        send.addView(button("Scan PC's code") {
            runCatching {
                // The scan goes through another app's intent. When no app handles it,
                // startActivity throws and the toast says what to install.
                startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), SCAN)
            }.onFailure { toast("Install a QR code scanner app to scan your PC's code") }
        })
        send.addView(button("Forget") { Pc.forget(this); refresh() })
        send.addView(button("Send files") { pick(PICK_SEND) })
        // Does nothing when no PC is paired.
        send.addView(button("Open PC page") { Pc.saved(this)?.let { open(Uri.parse(it.pageUrl)) } })
        send.addView(switch("Compress photos and videos (high quality)", Compress.enabled(this)) {
            Compress.setEnabled(this, it)
        })

        val receive = card(col, "Receive")
        receive.addView(switch("Receive from other devices on this Wi-Fi", false) { on ->
            if (on) server = ReceiveServer(this, onReceived).also { it.start() }
            else { server?.stop(); server = null }
            // Turning on builds a fresh ReceiveServer each time and turning off drops it; refresh
            // then shows or hides the Receive details to match.
            refresh()
        })
        receiving = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        addressList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        receiving.addView(addressList)
        // The button sits inside receiving, which is hidden while server is null, so it only opens
        // the page while a server runs.
        receiving.addView(button("Files") { server?.let { open(ReceiveServer.localUrl(it.port, this)) } })
        receive.addView(receiving)
        receive.addView(button("Add files for other devices") { pick(PICK_OUTBOX) })
        outboxCount = text("", 14f, R.color.muted).also { receive.addView(it) }
        receive.addView(switch("Shrink received videos", Compress.shrinkReceived(this)) {
            Compress.setShrinkReceived(this, it)
        })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.bg))
            addView(col)
        })

        // SendService's notifications show only with this permission (targetSdk 34).
        if (savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Asked only on a fresh start, not when the activity is recreated from saved state,
            // and only while the permission is missing.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // SendService calls the listener off the UI thread, so the listener hops to it. The
        // listener is set only while the activity is in the foreground, and refresh runs at once
        // to catch up on changes made while paused.
        SendService.listener = { runOnUiThread { refresh() } }
        refresh()
    }

    override fun onPause() {
        // Clearing it stops SendService from calling refresh on a paused activity.
        SendService.listener = null
        super.onPause()
    }

    override fun onDestroy() {
        // Leaving the screen for good ends Receive mode, so no server keeps listening without a
        // screen to switch it off.
        server?.stop()
        server = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled scan or pick, or one without data, changes nothing and skips refresh.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            SCAN -> {
                val raw = data.getStringExtra("SCAN_RESULT") ?: return
                // Pc.pair returns null when the text is not a Drop code. On success the pairing is
                // saved, and refresh below shows it.
                if (Pc.pair(this, raw) == null) toast("That is not a Drop code. Scan the code that Drop shows on your PC.")
            }
            // Both pickers go through uris, so single and multiple choices reach SendService and
            // Outbox alike.
            PICK_SEND -> SendService.start(this, uris(data))
            PICK_OUTBOX -> Outbox.add(this, uris(data))
        }
        refresh()
    }

    private fun refresh() {
        val pc = Pc.saved(this)
        pcStatus.text = if (pc == null) "No PC paired yet: scan the code that Drop shows on your PC."
            else "Paired with " + pc.name.ifEmpty { "${pc.ip}:${pc.port}" }
        outboxCount.text = "Offered to other devices: " + Outbox.size
        val s = server
        receiving.visibility = if (s == null) View.GONE else View.VISIBLE
        // The list is rebuilt from scratch on every call, so addresses that changed or went away
        // do not linger.
        addressList.removeAllViews()
        if (s == null) return
        // Each address gets three views in order: its label, the selectable link and the link's QR
        // code.
        for ((label, ip) in ReceiveServer.addresses()) {
            val url = ReceiveServer.urlFor(ip, s.port, this)
            addressList.addView(text(label, 14f, R.color.text))
            addressList.addView(text(url, 14f, R.color.blue_dark).apply { setTextIsSelectable(true) })
            addressList.addView(ImageView(this).apply { setImageBitmap(qr(url)) }, LinearLayout.LayoutParams(dp(200), dp(200)))
        }
    }

    private fun qr(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // Turns the bit matrix into ARGB pixels row by row. Index it is column it % width and row
        // it / width, so with width 400 index 401 is (1, 1). Set modules are opaque black; the
        // others are -1, which is opaque white.
        val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) 0xFF000000.toInt() else -1 }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    private fun uris(data: Intent): List<Uri> {
        val clip = data.clipData ?: return listOfNotNull(data.data)
        // A multiple choice fills clipData, while a single choice may come only in data.data; with
        // neither, the list is empty.
        return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
    }

    /**
     * Opens the system document picker for any type, with multiple choice allowed; request decides
     * which branch of onActivityResult gets the answer.
     */
    private fun pick(request: Int) = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), request)

    private fun open(uri: Uri) {
        // When no app can view the link, startActivity throws and the toast is shown instead.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.onFailure { toast("No browser found") }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    // --- views ---

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun text(s: String, size: Float, color: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(getColor(color)); setPadding(0, dp(4), 0, dp(4))
    }

    private fun card(parent: LinearLayout, title: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        background = rounded(R.color.card, 16)
        addView(text(title, 18f, R.color.text).apply { typeface = Typeface.DEFAULT_BOLD })
        // Adds itself to parent and returns the card, so callers can fill it.
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(12), dp(6), dp(12), dp(6)) })
    }

    private fun rounded(color: Int, radius: Int) =
        GradientDrawable().apply { cornerRadius = dp(radius).toFloat(); setColor(getColor(color)) }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setTextColor(0xFFFFFFFF.toInt())
        background = StateListDrawable().apply {
            // The pressed state is listed first because a StateListDrawable uses the first state
            // set that matches, and the empty set matches every state.
            addState(intArrayOf(android.R.attr.state_pressed), rounded(R.color.blue_dark, 12))
            addState(intArrayOf(), rounded(R.color.blue, 12))
        }
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
    }

    private fun switch(label: String, on: Boolean, onChange: (Boolean) -> Unit) = Switch(this).apply {
        text = label
        textSize = 15f
        setTextColor(getColor(R.color.text))
        isChecked = on
        setPadding(0, dp(10), 0, dp(10))
        // The listener is set after isChecked, so the initial value does not call onChange.
        setOnCheckedChangeListener { _, checked -> onChange(checked) }
    }
}
