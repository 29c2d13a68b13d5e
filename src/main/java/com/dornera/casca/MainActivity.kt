package com.dornera.casca

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.Locale

import org.json.JSONObject

/**
 * A JANELA ÚNICA do app: o site, cheio de tela, numa WebView.
 *
 * O que a casca faz:
 *   1. Carrega o site numa WebView em tela cheia.
 *   2. Conversa com o aparelho — GPS, notificação, voz, vibração — via
 *      "PonteDaCasca" (exposta ao site como "CascaAndroid").
 *   3. Liga a Ponte ↔ página pra conversar nos dois sentidos.
 *   4. Repassa o destino recebido no intent ("url") como hash da página.
 */
class MainActivity : ComponentActivity() {

    private lateinit var teia: WebView
    private var voz: TextToSpeech? = null
    private var vozPronta = false

    private val PEDIDO_FINA = 71
    private val PEDIDO_FUNDO = 72
    private val PEDIDO_AVISO = 73
    private val PEDIDO_MIC = 74

    private val enderecoDoSite = BuildConfig.URL_DO_APP
    private val hostDoSite: String? = Uri.parse(enderecoDoSite).host

    // Só o próprio site navega dentro da janela; o resto abre fora do app.
    private fun doSite(u: Uri): Boolean =
        u.scheme.equals("https", ignoreCase = true) &&
            hostDoSite != null && u.host.equals(hostDoSite, ignoreCase = true)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)

        teia = WebView(this)
        setContentView(teia)

        // ── Configuração da janela ──
        teia.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true          // localStorage do site
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false // áudio sem toque do usuário
        }
        teia.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe loads always stay in the WebView; only top-level navigation is
                // filtered.
                if (!request.isForMainFrame) return false
                val u = request.url
                // Only https on exactly hostDoSite counts as the site. Subdomains and plain http
                // open outside the app.
                if (doSite(u)) return false
                try {
                    // Anything off the site goes to whichever app handles it. If none does, the
                    // exception is swallowed, but returning true still keeps the WebView from
                    // navigating there.
                    startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {}
                return true
            }
        }
        // Registered before loadUrl so CascaAndroid already exists when the first page runs its
        // scripts.
        teia.addJavascriptInterface(PonteDaCasca(), "CascaAndroid")

        // ── A Ponte: pra o site poder chamar o app, e o app chamar o site ──
        Ponte.ligar(teia)

        // ── Canais de notificação ──
        Avisos.canais(this)

        // ── Voz do aparelho ──
        voz = TextToSpeech(this) { sucesso ->
            if (sucesso == TextToSpeech.SUCCESS) {
                try { voz?.language = Locale("pt", "BR") } catch (e: Exception) {}
                // falar returns false until this callback has run with SUCCESS. A failed language
                // switch still leaves the voice usable.
                vozPronta = true
            }
        }

        // ── Carrega o site. Se veio um destino no intent, vai como hash ──
        val destinoVindoDeUmLink = intent?.getStringExtra("url") ?: ""
        // Both "#abc" and "abc" become "#abc". For example, url "viagem/12" loads
        // "...index.html?casca=android#viagem/12". An empty or missing extra adds no hash.
        val sufixo = if (destinoVindoDeUmLink.isNotEmpty()) "#${destinoVindoDeUmLink.removePrefix("#")}" else ""
        teia.loadUrl("$enderecoDoSite?casca=android" + sufixo)

        // ── Pede as permissões de GPS pelo Android ──
        pedirLocalizacaoFina()
    }

    // App já aberto: leva o novo destino pro hash da página.
    override fun onNewIntent(novo: Intent) {
        super.onNewIntent(novo)
        val destino = novo.getStringExtra("url") ?: return
        if (destino.isEmpty()) return
        // Single quotes are removed so the value cannot close the JS string literal it is placed
        // in.
        teia.evaluateJavascript("location.hash='${destino.replace("'", "")}'", null)
    }

    override fun onDestroy() {
        // Drops the Ponte's WebView reference so later JS from the service or notifications finds
        // no page instead of a destroyed one.
        Ponte.desligar()
        try { voz?.shutdown() } catch (e: Exception) {}
        super.onDestroy()
    }

    // ─────────────────────────────────────────────────────────────────
    // PERMISSÕES DO APARELHO
    // ─────────────────────────────────────────────────────────────────
    private fun tem(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * The permission dialogs are chained: fine location, then background location, then
     * notifications. Each step starts the next one only after the previous dialog returns.
     */
    private fun pedirLocalizacaoFina() {
        if (!tem(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                PEDIDO_FINA
            )
        } else pedirLocalizacaoDeFundo()
    }

    // No Android 10+ a localização em segundo plano é uma segunda pergunta.
    private fun pedirLocalizacaoDeFundo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !tem(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ) {
            // On Android 11+ background location cannot be requested together with foreground
            // location, so it is asked only after the fine-location dialog returns.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                PEDIDO_FUNDO
            )
        } else pedirAviso()
    }

    private fun pedirAviso() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !tem(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                PEDIDO_AVISO
            )
        }
    }

    override fun onRequestPermissionsResult(pedido: Int, ps: Array<out String>, rs: IntArray) {
        super.onRequestPermissionsResult(pedido, ps, rs)
        when (pedido) {
            // The chain goes on whether or not the user granted the previous permission. Results
            // for PEDIDO_AVISO and PEDIDO_MIC end it with no further action.
            PEDIDO_FINA -> pedirLocalizacaoDeFundo()
            PEDIDO_FUNDO -> pedirAviso()
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // A PONTE — o que o site enxerga como "CascaAndroid"
    // ─────────────────────────────────────────────────────────────────
    @Suppress("unused") // tudo aqui roda a pedido do JavaScript da página
    inner class PonteDaCasca {

        /** Arma a cerca da parada com o endereço. */
        @JavascriptInterface
        fun definirCerca(json: String): Boolean {
            return try {
                val o = JSONObject(json)
                // A missing or non-numeric "lat" or "lng" throws, and the page gets false.
                // "rotulo" defaults to "a parada", and "destino" defaults to empty.
                Cercas.definir(
                    this@MainActivity,
                    lat = o.getDouble("lat"),
                    lng = o.getDouble("lng"),
                    rotulo = o.optString("rotulo", "a parada"),
                    destino = o.optString("destino", "")
                )
                true
            } catch (e: Exception) { false }
        }

        /** Desarma tudo. */
        @JavascriptInterface
        fun limparCercas() = Cercas.limpar(this@MainActivity)

        /** Abre outro app instalado pelo nome do pacote. */
        @JavascriptInterface
        fun abrirApp(pacote: String): Boolean {
            return try {
                val i = packageManager.getLaunchIntentForPackage(pacote)
                if (i == null) false else {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i); true
                }
            } catch (e: Exception) { false }
        }

        /** Versão da CASCA. */
        @JavascriptInterface
        fun versao(): String = BuildConfig.VERSION_NAME

        // ─────────────────────────────────────────────────────────────
        // SERVIÇO DE RUA — serviço de primeiro plano que segue mandando o GPS
        // com a tela apagada ou o app minimizado.
        // ─────────────────────────────────────────────────────────────

        /** Liga o serviço de rua. */
        @JavascriptInterface
        fun ligarRua(motivo: String): Boolean {
            return try {
                // A blank motivo is replaced by the default text. The result is capped at 80
                // characters before it reaches the notification.
                ServicoDeRua.ligar(this@MainActivity, motivo.ifBlank { "Rota e radar ligados" }.take(80))
                true
            } catch (e: Exception) { false }
        }

        /** Desliga o serviço de rua. */
        @JavascriptInterface
        fun desligarRua() { try { ServicoDeRua.desligar(this@MainActivity) } catch (e: Exception) {} }

        /** Está ligado de verdade? */
        @JavascriptInterface
        fun ruaLigada(): Boolean = ServicoDeRua.ligado

        // ─────────────────────────────────────────────────────────────
        // A BOLINHA EM CIMA DE QUALQUER APP
        // ─────────────────────────────────────────────────────────────

        @JavascriptInterface
        fun temSobreposicao(): Boolean = Bolinha.pode(this@MainActivity)

        /** Manda o motorista pra tela de permissão de sobreposição do sistema. */
        @JavascriptInterface
        fun pedirSobreposicao() {
            try {
                val i = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
            } catch (e: Exception) {}
        }

        /** Acende a bolinha. `false` quer dizer que falta a permissão de sobreposição. */
        @JavascriptInterface
        fun ligarBolinha(): Boolean {
            if (!Bolinha.pode(this@MainActivity)) return false
            // JavascriptInterface calls arrive on a WebView background thread, so overlay work is
            // posted to the UI thread. true means the work was posted, not that the bubble is
            // already on screen.
            runOnUiThread { Bolinha.ligar(this@MainActivity) }
            return true
        }

        @JavascriptInterface
        fun desligarBolinha() { runOnUiThread { Bolinha.desligar(this@MainActivity) } }

        @JavascriptInterface
        fun bolinhaLigada(): Boolean = Bolinha.ligada

        // ─────────────────────────────────────────────────────────────
        // MICROFONE
        // ─────────────────────────────────────────────────────────────

        @JavascriptInterface
        fun temMicrofone(): Boolean =
            tem(Manifest.permission.RECORD_AUDIO)

        @JavascriptInterface
        fun pedirMicrofone() {
            if (!tem(Manifest.permission.RECORD_AUDIO)) {
                runOnUiThread {
                    // Posted to the UI thread for the same reason. The result arrives in
                    // onRequestPermissionsResult, which takes no action for PEDIDO_MIC.
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        PEDIDO_MIC
                    )
                }
            }
        }

        // ─────────────────────────────────────────────────────────────
        // AVISO — notificação do aparelho
        // ─────────────────────────────────────────────────────────────

        @JavascriptInterface
        fun notificar(titulo: String, texto: String, destino: String, tag: String): Boolean {
            return try {
                // Title is capped at 80 characters and text at 200. A blank tag falls back to
                // "apptmj".
                Avisos.mostrar(
                    this@MainActivity,
                    titulo.take(80), texto.take(200),
                    destino, tag.ifBlank { "apptmj" }
                ); true
            } catch (e: Exception) { false }
        }

        // ─────────────────────────────────────────────────────────────
        // VOZ — fala o texto pelo TTS do aparelho, trocando o que estiver na fila
        // ─────────────────────────────────────────────────────────────

        @JavascriptInterface
        fun falar(texto: String): Boolean {
            if (!vozPronta) return false
            return try {
                // QUEUE_FLUSH cuts off whatever is being spoken. The timestamp gives each
                // utterance its own id, and text is capped at 300 characters.
                voz?.speak(texto.take(300), TextToSpeech.QUEUE_FLUSH,
                    null, "apptmj-${System.currentTimeMillis()}")
                true
            } catch (e: Exception) { false }
        }

        @JavascriptInterface
        fun vibrar(ms: Int) {
            try {
                @Suppress("DEPRECATION")
                val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // The duration is clamped to 10..2000 ms, so 5 becomes 10 and 5000 becomes 2000.
                v.vibrate(VibrationEffect.createOneShot(ms.toLong().coerceIn(10, 2000),
                    VibrationEffect.DEFAULT_AMPLITUDE))
            } catch (e: Exception) {}
        }

        /** Se o site consegue GPS com a tela apagada. */
        @JavascriptInterface
        fun temLocalizacaoDeFundo(): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                tem(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }
}
