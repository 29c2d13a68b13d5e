/*
 * A foreground service that keeps streaming GPS fixes into the page. onStartCommand builds the
 * notification from Avisos.daRua, promotes the service to foreground and registers location
 * updates once. Each fix becomes a JSON object passed to the page's GPS.daCasca through
 * Ponte.rodarJs. The companion's ligar and desligar start and stop it, and its ligado flag is what
 * the bridge reports to the page.
 */
package com.dornera.casca

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.Looper

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import org.json.JSONObject

/**
 * A rua — serviço de primeiro plano de localização.
 *
 * O serviço só pede posições ao GPS e manda cada uma pro JavaScript da página
 * (GPS.daCasca). O resto mora na página.
 */
class ServicoDeRua : Service() {

    private var fused: FusedLocationProviderClient? = null
    /**
     * Guards against registering the callback twice, since every ligar call delivers another
     * onStartCommand.
     */
    private var ouvindo = false

    /**
     * Runs on the main looper. Only the batch's last fix is sent, with vel and rumo as JSON null
     * when absent. rodarJs does not queue, so fixes arriving with no WebView bound are dropped.
     */
    private val aoChegarPosicao = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            val l = r.lastLocation ?: return
            val j = JSONObject()
                .put("lat", l.latitude)
                .put("lng", l.longitude)
                .put("prec", l.accuracy.toDouble())
                .put("vel", if (l.hasSpeed()) l.speed.toDouble() else JSONObject.NULL)
                .put("rumo", if (l.hasBearing()) l.bearing.toDouble() else JSONObject.NULL)
                .put("em", l.time)
            // UMA linha. JSON é válido como expressão JS.
            Ponte.rodarJs("try{if(typeof GPS!=='undefined'&&GPS.daCasca)GPS.daCasca($j)}catch(_){}")
        }
    }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        // A sticky restart can deliver a null intent, so the default text is used.
        val motivo = i?.getStringExtra("motivo") ?: "Rota e radar ligados"
        val n: Notification = Avisos.daRua(this, motivo)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // O microfone só entra no tipo do serviço se a permissão já foi dada.
            val tipo = when {
                // Microphone joins the type only on Android 11+ with RECORD_AUDIO granted;
                // otherwise only location is used.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && tem(Manifest.permission.RECORD_AUDIO) ->
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            }
            // Tries the combined type first, then location alone. If both fail, the service stops
            // and returns START_NOT_STICKY so the system does not revive it.
            try {
                startForeground(1, n, tipo)
            } catch (_: Exception) {
                // Se o sistema barrar, tenta só com localização.
                try {
                    startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
                } catch (_: Exception) {
                    stopSelf(); return START_NOT_STICKY
                }
            }
        } else {
            @Suppress("DEPRECATION") startForeground(1, n)
        }

        if (!ouvindo) pedirPosicoes()
        // Set even when pedirPosicoes returned early for lack of location permission.
        ligado = true
        // START_STICKY: se o SISTEMA matar por pressão de memória, ele levanta sozinho.
        return START_STICKY
    }

    private fun tem(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    private fun pedirPosicoes() {
        if (!tem(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !tem(Manifest.permission.ACCESS_COARSE_LOCATION)) return
        // High accuracy, asking every 2000 ms but accepting fixes as often as every 1000 ms.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L)
            .setMinUpdateIntervalMillis(1000L)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            fused?.requestLocationUpdates(req, aoChegarPosicao, Looper.getMainLooper())
            // If permission was revoked after the check, ouvindo stays false so a later start
            // command retries.
            ouvindo = true
        } catch (e: SecurityException) { ouvindo = false }
    }

    override fun onDestroy() {
        try { fused?.removeLocationUpdates(aoChegarPosicao) } catch (e: Exception) {}
        ouvindo = false
        ligado = false
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile because the page's bridge reads it off the main thread.
         */
        @Volatile var ligado = false

        fun ligar(c: Context, motivo: String) {
            val i = Intent(c, ServicoDeRua::class.java).putExtra("motivo", motivo)
            // The system expects startForeground soon after this call, which onStartCommand does
            // first.
            ContextCompat.startForegroundService(c, i)
        }
        fun desligar(c: Context) { c.stopService(Intent(c, ServicoDeRua::class.java)) }
    }

    override fun onBind(i: Intent?): IBinder? = null
}
