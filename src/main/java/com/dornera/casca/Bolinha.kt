/*
 * Shows a round launcher-icon button in a system overlay window in the top-end corner of the
 * screen, above other apps; tapping it reopens MainActivity. ligar and desligar add and remove
 * that single view through the WindowManager, and vista is the shared record of whether it is
 * shown. ligar needs the overlay permission that pode reports.
 */
package com.dornera.casca

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

/**
 * A BOLINHA — um botão redondo por cima de qualquer app. Tocar nela traz a casca de volta.
 */
object Bolinha {

    private const val TAMANHO_EM_DP = 56

    /** Written on the UI thread, read by the JS bridge's thread. */
    @Volatile private var vista: View? = null

    val ligada: Boolean get() = vista != null

    fun pode(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    fun ligar(ctx: Context) {
        if (vista != null) return
        // The application context is used so the overlay does not hold on to an activity that may
        // close while the button stays on screen.
        val app = ctx.applicationContext
        // Converts dp to pixels: at density 2.0 the side is 112 px.
        val lado = (TAMANHO_EM_DP * app.resources.displayMetrics.density).toInt()
        val v = ImageView(app).apply {
            setImageResource(R.mipmap.ic_launcher)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            clipToOutline = true
            setOnClickListener {
                app.startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // Not focusable, so key input keeps going to the app underneath.
        val lp = WindowManager.LayoutParams(lado, lado,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        lp.gravity = Gravity.TOP or Gravity.END
        (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(v, lp)
        vista = v
    }

    fun desligar(ctx: Context) {
        val v = vista ?: return
        (ctx.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v)
        vista = null
    }
}
