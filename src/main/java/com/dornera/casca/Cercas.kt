/*
 * Turns each stop into an Android proximity alert with a 100 m radius that never expires, and
 * keeps every alert's PendingIntent in armadas so that limpar can remove them all. When the system
 * reports that a fence was entered, Chegada calls the page's GPS.naCerca through Ponte and posts a
 * notice that opens the stop's destino; leaving a fence is ignored. definir and limpar both lock
 * armadas, so request codes and the list stay in step across threads.
 */
package com.dornera.casca

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

import org.json.JSONObject

/**
 * AS CERCAS — o aviso de chegada na parada.
 *
 * Cada parada vira um alerta de proximidade do Android. Ao entrar na cerca, a página fica
 * sabendo (GPS.naCerca, guardado pela Ponte se ainda não há página) e o motorista recebe
 * um aviso que abre o destino.
 */
object Cercas {

    private const val RAIO_EM_METROS = 100f

    private val armadas = mutableListOf<PendingIntent>()

    /** Without location permission, addProximityAlert throws SecurityException. */
    @SuppressLint("MissingPermission")
    fun definir(ctx: Context, lat: Double, lng: Double, rotulo: String, destino: String) {
        val app = ctx.applicationContext
        val i = Intent(app, Chegada::class.java).putExtra("rotulo", rotulo).putExtra("destino", destino)
        // The request code is the list size, so fences get 0, 1, 2 and so on. The intents differ
        // only in their extras, so a shared code would let FLAG_UPDATE_CURRENT overwrite an
        // earlier fence's rotulo and destino. After limpar the count starts again at 0.
        synchronized(armadas) {
            // Mutable: the system adds KEY_PROXIMITY_ENTERING to the intent it sends.
            val pi = PendingIntent.getBroadcast(app, armadas.size, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            (app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).addProximityAlert(lat, lng, RAIO_EM_METROS, -1, pi)
            armadas += pi
        }
    }

    fun limpar(ctx: Context) {
        val lm = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        synchronized(armadas) {
            armadas.forEach { lm.removeProximityAlert(it); it.cancel() }
            armadas.clear()
        }
    }

    /** Recebe o alerta do sistema. Sair da cerca não faz nada. */
    class Chegada : BroadcastReceiver() {
        override fun onReceive(ctx: Context, i: Intent) {
            if (!i.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) return
            val rotulo = i.getStringExtra("rotulo") ?: "a parada"
            val destino = i.getStringExtra("destino") ?: ""
            val j = JSONObject().put("rotulo", rotulo).put("destino", destino)
            // The JSONObject's text is used as a JS object literal. The typeof check and the
            // try/catch keep a page that lacks GPS.naCerca from throwing.
            Ponte.rodarOuGuardar("try{if(typeof GPS!=='undefined'&&GPS.naCerca)GPS.naCerca($j)}catch(_){}")
            // Every arrival uses the tag "cerca", so a new arrival replaces the previous arrival
            // notice.
            Avisos.mostrar(ctx, "Chegou na parada", rotulo, destino, "cerca")
        }
    }
}
