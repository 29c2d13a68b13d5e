package com.dornera.casca

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * A PONTE — a ligação entre a casca e o site.
 *
 * A casca manda JavaScript pra página na thread principal. Se a página ainda não
 * existe, o que foi mandado por rodarOuGuardar fica numa FILA e roda quando a
 * WebView é ligada.
 */
object Ponte {

    @Volatile private var teia: WeakReference<WebView>? = null
    private val principal = Handler(Looper.getMainLooper())
    private val guardados = mutableListOf<String>()

    fun ligar(w: WebView) {
        teia = WeakReference(w)
        // Drena a fila: tudo que aconteceu enquanto a página não existia, ela agora fica sabendo.
        principal.post {
            // The queue is copied and cleared under the lock, then run outside it, so
            // rodarOuGuardar is never blocked while JS executes.
            val fila = synchronized(guardados) { ArrayList(guardados).also { guardados.clear() } }
            fila.forEach { rodarAgora(it) }
        }
    }

    fun desligar() { teia = null }

    fun viva(): Boolean = teia?.get() != null

    fun rodarJs(js: String) {
        // Never queued: if no page is alive, the script is dropped.
        principal.post { rodarAgora(js) }
    }

    /** Manda se a página estiver viva, guarda (até 20) se não. */
    fun rodarOuGuardar(js: String) {
        principal.post {
            if (!rodarAgora(js)) {
                // Beyond 20 pending scripts, new ones are discarded.
                synchronized(guardados) { if (guardados.size < 20) guardados += js }
            }
        }
    }

    private fun rodarAgora(js: String): Boolean {
        // Held weakly so this singleton does not keep the Activity's WebView alive after it is
        // gone.
        val w = teia?.get() ?: return false
        return try { w.evaluateJavascript(js, null); true } catch (e: Exception) { false }
    }
}
