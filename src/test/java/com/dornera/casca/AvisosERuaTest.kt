/*
 * Checks the notifications the site can post and the street service's life cycle through the
 * bridge object the page sees. The first test posts two notices and reads back each one's tag,
 * title, target activity and "url" extra. The second starts ServicoDeRua with location and
 * microphone granted, gives it a position by reflection, follows the JavaScript it produces and
 * then stops it. The third starts the service with no permissions at all.
 */
package com.dornera.casca

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ServiceInfo
import android.location.Location

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AvisosERuaTest {

    /**
     * Reads the destination that a tap on the notification would hand to MainActivity.
     */
    private fun destinoDe(pi: PendingIntent) = shadowOf(pi).savedIntent.getStringExtra("url")

    @Test
    fun avisoDoSiteAbreOSeuDestino() {
        val tela = abrirCasca()
        assertTrue(tela.ponte.notificar("Nova corrida", "Buscar na Rua A", "viagem/7", "corrida"))
        // notificar replaces a blank tag, and the test expects that notice under the tag "apptmj".
        assertTrue(tela.ponte.notificar("Recado", "Ligue", "chat/2", " "))
        val nm = tela.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val avisos = shadowOf(nm).activeNotifications.associateBy { it.tag }
        assertEquals(setOf("corrida", "apptmj"), avisos.keys)
        val corrida = avisos.getValue("corrida").notification
        assertEquals("Nova corrida", shadowOf(corrida).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(corrida.contentIntent).savedIntent.component!!.className)
        assertEquals("viagem/7", destinoDe(corrida.contentIntent))
        assertEquals("chat/2", destinoDe(avisos.getValue("apptmj").notification.contentIntent))
    }

    @Test
    fun ruaLigaMandaOGpsEDesliga() {
        val tela = abrirCasca()
        val app = shadowOf(tela.application)
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        // A blank reason falls back to the default text checked below.
        assertTrue(tela.ponte.ligarRua(" "))
        val pedido = app.nextStartedService
        assertEquals("Rota e radar ligados", pedido.getStringExtra("motivo"))
        assertTrue(tela.ponte.ligarRua("Indo pra coleta"))
        // Starting the recorded intent runs the service as the system would, using the second,
        // non-blank reason.
        val rua = Robolectric.buildService(ServicoDeRua::class.java, app.nextStartedService).create().startCommand(0, 1).get()
        assertEquals("Indo pra coleta", shadowOf(shadowOf(rua).lastForegroundNotification).contentText)
        // Both types are expected because both permissions were granted above. In the third test,
        // with no grants, only the location type remains.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            rua.foregroundServiceType)
        assertTrue(tela.ponte.ruaLigada())

        // Play services hands a position to the service's callback; speed is missing.
        val gps = ServicoDeRua::class.java.getDeclaredField("aoChegarPosicao").apply { isAccessible = true }
        val l = Location("fused").apply { latitude = -23.5; longitude = -46.6 }
        (gps.get(rua) as LocationCallback).onLocationResult(LocationResult.create(listOf(l)))
        // The position reaches the page through the main looper, so the looper is drained before
        // the last evaluated script is read.
        ShadowLooper.idleMainLooper()
        val js = shadowOf(tela.teia).lastEvaluatedJavascript
        assertTrue(js, js.contains("GPS.daCasca({\"lat\":-23.5,\"lng\":-46.6,") && js.contains("\"vel\":null"))

        tela.ponte.desligarRua()
        assertEquals(ServicoDeRua::class.java.name, app.nextStoppedService.component!!.className)
        // stopService is only recorded here, so onDestroy is called by hand before ruaLigada is
        // checked.
        rua.onDestroy()
        assertFalse(tela.ponte.ruaLigada())
    }

    @Test
    fun ruaSemLocalizacaoNaoPedePosicoes() {
        val rua = Robolectric.buildService(ServicoDeRua::class.java).create().startCommand(0, 1).get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, rua.foregroundServiceType)
        val ouvindo = ServicoDeRua::class.java.getDeclaredField("ouvindo").apply { isAccessible = true }
        assertFalse(ouvindo.getBoolean(rua))
    }
}
