/*
 * Drives MainActivity under Robolectric to check several behaviours: how it loads the site and
 * puts destinations into the URL hash, the order of its permission requests, and which links stay
 * inside the WebView. It also checks the bridge methods for speech, vibration, permission checks,
 * opening other apps and the version. responder answers permission dialogs by feeding the activity
 * the result of the request intent that Robolectric recorded.
 */
package com.dornera.casca

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.webkit.WebResourceRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class CascaTest {

    /**
     * The address every load starts from; a destination is appended to it as a hash.
     */
    private val site = BuildConfig.URL_DO_APP + "?casca=android"

    @Test
    fun abreOSiteComODestinoNoHash() {
        assertEquals("$site#viagem/12", shadowOf(abrirCasca("viagem/12").teia).lastLoadedUrl)
        // A leading # in the destination is not doubled.
        assertEquals("$site#viagem/12", shadowOf(abrirCasca("#viagem/12").teia).lastLoadedUrl)
        assertEquals(site, shadowOf(abrirCasca().teia).lastLoadedUrl)
    }

    /** Answers the last permission dialog as the system would. */
    private fun responder(tela: MainActivity, vararg rs: Int) {
        // The result carries the requested names and one code per name, in the same order as rs.
        val pedido = shadowOf(tela).lastRequestedPermission
        shadowOf(tela).receiveResult(shadowOf(tela).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, rs))
    }

    @Test
    fun pedeAsPermissoesUmaAposAOutra() {
        val tela = abrirCasca()
        fun pediu() = shadowOf(tela).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), pediu())
        // The grant is applied to the app before the answer arrives, so the next step already sees
        // fine location as held.
        shadowOf(tela.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        responder(tela, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        // Background location is asked for only after fine location is held, and in a request of
        // its own.
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), pediu())
        // Refused, the chain still goes on to notifications.
        responder(tela, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), pediu())
    }

    @Test
    fun novoDestinoComOAppAbertoVaiProHash() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
            .newIntent(Intent().putExtra("url", "a'b")).get()
        // The single quote is removed from the destination, so it cannot close the JavaScript
        // string early.
        assertEquals("location.hash='ab'", shadowOf(tela.teia).lastEvaluatedJavascript)
    }

    @Test
    fun soOSiteNavegaDentroDaJanela() {
        val tela = abrirCasca()
        val host = Uri.parse(BuildConfig.URL_DO_APP).host
        fun abre(u: String): Boolean = shadowOf(tela.teia).webViewClient.shouldOverrideUrlLoading(tela.teia,
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse(u)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
        // false lets the WebView load the page itself; true means the link was handed to another
        // app.
        assertFalse(abre("https://$host/app/rota"))
        // A foreign host and the app's own host over plain http both go out through ACTION_VIEW.
        for (fora in listOf("https://outro.example/x", "http://$host/app")) {
            assertTrue(abre(fora))
            val i = shadowOf(tela).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals(fora, i.dataString)
        }
    }

    @Test
    fun falaQuandoAVozFicaPronta() {
        val tela = abrirCasca()
        // Speaking fails until the engine reports that it is ready.
        assertFalse(tela.ponte.falar("oi"))
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voz.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tela.ponte.falar("x".repeat(400)))
        // Text is cut to its first 300 characters before it is spoken.
        assertEquals("x".repeat(300), voz.lastSpokenText)
    }

    @Test
    fun vibraEntre10e2000ms() {
        val tela = abrirCasca()
        val v = shadowOf(tela.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        tela.ponte.vibrar(5)
        // Durations are clamped: 5 rises to 10, and 5000 falls to 2000.
        assertEquals(10, v.milliseconds)
        tela.ponte.vibrar(5000)
        assertEquals(2000, v.milliseconds)
    }

    @Test
    fun microfoneELocalizacaoDeFundoSeguemAsPermissoes() {
        val tela = abrirCasca()
        assertFalse(tela.ponte.temMicrofone())
        tela.ponte.pedirMicrofone()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(tela).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(tela.ponte.temLocalizacaoDeFundo())
        // The checks read the current grant state, so they change without another request.
        shadowOf(tela.application).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertTrue(tela.ponte.temMicrofone())
        assertTrue(tela.ponte.temLocalizacaoDeFundo())
    }

    @Test
    fun abreOutroAppInstalado() {
        val tela = abrirCasca()
        val outro = ComponentName("com.exemplo.mapa", "com.exemplo.mapa.Inicio")
        val pm = shadowOf(tela.packageManager)
        pm.addActivityIfNotPresent(outro)
        // A launcher intent filter is registered so the package manager can resolve a launch
        // intent for this package.
        pm.addIntentFilterForActivity(outro,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(tela.ponte.abrirApp("com.exemplo.mapa"))
        assertEquals(outro, shadowOf(tela).nextStartedActivity.component)
        // A package with no launch activity is reported as false.
        assertFalse(tela.ponte.abrirApp("com.exemplo.nada"))
    }

    @Test
    fun versaoEADaCasca() {
        assertEquals(BuildConfig.VERSION_NAME, abrirCasca().ponte.versao())
    }
}
