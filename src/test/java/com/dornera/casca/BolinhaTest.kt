/*
 * Checks that the overlay button appears only when the overlay permission is held. It also checks
 * that two requests to show it add a single view, that tapping it opens MainActivity, and that it
 * can be removed.
 */
package com.dornera.casca

import android.content.Context
import android.provider.Settings
import android.view.WindowManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BolinhaTest {

    @Test
    fun bolinhaSoComPermissaoEUmaSo() {
        val tela = abrirCasca()
        val wm = tela.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Only overlay-type windows are counted, so the activity's own window is left out.
        fun bolinhas() = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(tela.ponte.temSobreposicao())
        assertFalse(tela.ponte.ligarBolinha())
        // The bridge's work runs on the main looper, so the looper is drained before windows are
        // counted.
        ShadowLooper.idleMainLooper()
        assertTrue(bolinhas().isEmpty())

        tela.ponte.pedirSobreposicao()
        val pedido = shadowOf(tela).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pedido.action)
        // The settings screen is opened for this package alone, through a package: URI.
        assertEquals("package:" + tela.packageName, pedido.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(tela.ponte.ligarBolinha())
        // The second call must not add another view, since Bolinha.ligar returns at once when
        // vista is already set.
        assertTrue(tela.ponte.ligarBolinha())
        ShadowLooper.idleMainLooper()
        assertEquals(1, bolinhas().size)
        assertTrue(tela.ponte.bolinhaLigada())

        bolinhas().single().performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(tela.application).nextStartedActivity.component!!.className)

        tela.ponte.desligarBolinha()
        ShadowLooper.idleMainLooper()
        assertTrue(bolinhas().isEmpty())
        assertFalse(tela.ponte.bolinhaLigada())
    }
}
