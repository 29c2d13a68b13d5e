/*
 * Checks proximity fences from start to finish: a fence is defined from the page's JSON, its
 * PendingIntent is fired as the system would fire it for leaving and for entering, and then the
 * fences are cleared. A second test checks that Ponte queues scripts while no page is attached.
 */
package com.dornera.casca

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.webkit.ValueCallback
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CercasTest {

    /**
     * armadas is private to Cercas, so it is read by reflection to reach the PendingIntent the
     * system would fire.
     */
    @Suppress("UNCHECKED_CAST")
    private fun armadas() = Cercas::class.java.getDeclaredField("armadas")
        .apply { isAccessible = true }.get(Cercas) as List<PendingIntent>

    /** The broadcast that the system sends when the driver crosses the fence. */
    private fun cruzar(ctx: Context, pi: PendingIntent, entrando: Boolean) {
        // The fill-in intent adds the entering flag, as the system does. This works only because
        // the fence's PendingIntent is mutable. The broadcast is delivered on the main looper,
        // which is then drained.
        pi.send(ctx, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entrando))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun chegarNaCercaAvisaAPaginaEOMotorista() {
        val tela = abrirCasca()
        shadowOf(tela.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without lat the fence is refused and nothing is armed.
        assertFalse(tela.ponte.definirCerca("""{"lng":-46.63,"rotulo":"Rua B"}"""))
        assertTrue(tela.ponte.definirCerca("""{"lat":-23.55,"lng":-46.63,"rotulo":"Rua A, 10","destino":"parada/3"}"""))
        val cerca = armadas().single()
        val nm = shadowOf(tela.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        cruzar(tela, cerca, entrando = false)
        assertTrue(nm.activeNotifications.isEmpty())
        assertFalse(shadowOf(tela.teia).lastEvaluatedJavascript.orEmpty().contains("naCerca"))

        cruzar(tela, cerca, entrando = true)
        // JSONObject writes / as \/, so the destination appears escaped in the script.
        assertTrue(shadowOf(tela.teia).lastEvaluatedJavascript.contains("""GPS.naCerca({"rotulo":"Rua A, 10","destino":"parada\/3"})"""))
        val aviso = nm.activeNotifications.single().notification
        assertTrue(shadowOf(aviso).contentText.contains("Rua A, 10"))
        assertEquals("parada/3", shadowOf(aviso.contentIntent).savedIntent.getStringExtra("url"))

        tela.ponte.limparCercas()
        assertTrue(armadas().isEmpty())
        assertTrue(shadowOf(cerca).isCanceled)
    }

    @Test
    fun ponteGuardaAte20ScriptsSemPagina() {
        val feitos = mutableListOf<String>()
        val teia = object : WebView(RuntimeEnvironment.getApplication()) {
            override fun evaluateJavascript(js: String, volta: ValueCallback<String>?) { feitos += js }
        }
        // Ponte is shared across tests, so it is detached first so that no page is attached when
        // the test starts.
        Ponte.desligar()
        // A plain rodarJs with no page attached is dropped, not queued.
        Ponte.rodarJs("perdido()")
        repeat(21) { Ponte.rodarOuGuardar("guardado($it)") }
        ShadowLooper.idleMainLooper()
        Ponte.ligar(teia)
        ShadowLooper.idleMainLooper()
        // Only the first 20 queued scripts run, in order, once a page is attached; the 21st is
        // dropped.
        assertEquals((0 until 20).map { "guardado($it)" }, feitos)
        Ponte.rodarJs("agora()")
        ShadowLooper.idleMainLooper()
        assertEquals("agora()", feitos.last())
    }
}
