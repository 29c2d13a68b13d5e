/*
 * Builds and posts the app's notifications on two channels: a quiet one for the ongoing
 * street-service notice and a loud one for notices the site sends. canais must run before anything
 * is posted, because on Android 8 and later a notification on a channel that was never created is
 * not shown. Both builders send taps through abrir, which makes a PendingIntent that opens
 * MainActivity and, for site notices, carries the destination as the "url" extra. A notice's tag
 * sets both its slot in the notification list and its request code, so notices with different tags
 * keep separate destinations.
 */
package com.dornera.casca

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

/**
 * OS AVISOS — as notificações do aparelho.
 *
 * Dois canais: um quieto, pro serviço de rua que fica ligado, e um que toca, pros avisos
 * que o site manda. Tocar num aviso abre a casca com o destino dele ("url").
 */
object Avisos {

    private const val CANAL_RUA = "rua"
    private const val CANAL_AVISOS = "avisos"

    /** Every notice shares this id; its tag tells it apart, so the same tag replaces the last. */
    private const val ID_DO_AVISO = 2

    /**
     * Creating a channel whose id already exists does not make a second one, so calling this on
     * every start only repeats the same registration.
     */
    fun canais(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CANAL_RUA, "Serviço de rua", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(
            NotificationChannel(CANAL_AVISOS, "Avisos", NotificationManager.IMPORTANCE_HIGH))
    }

    /** A notificação fixa do serviço de rua. */
    fun daRua(ctx: Context, motivo: String): Notification =
        NotificationCompat.Builder(ctx, CANAL_RUA)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(BuildConfig.NOME_CURTO)
            .setContentText(motivo)
            .setOngoing(true)
            .setContentIntent(abrir(ctx, null, 0))
            .build()

    fun mostrar(ctx: Context, titulo: String, texto: String, destino: String, tag: String) {
        val n = NotificationCompat.Builder(ctx, CANAL_AVISOS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            // One request code a tag, so each notice keeps its own destino.
            .setContentIntent(abrir(ctx, destino, tag.hashCode()))
            .build()
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(tag, ID_DO_AVISO, n)
    }

    /**
     * A null destino adds no extra, so the activity opens without a target. FLAG_ACTIVITY_NEW_TASK
     * lets the start come from outside an activity. FLAG_UPDATE_CURRENT rewrites the extra of an
     * existing PendingIntent that has the same request code.
     */
    private fun abrir(ctx: Context, destino: String?, pedido: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (destino != null) i.putExtra("url", destino)
        return PendingIntent.getActivity(ctx, pedido, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
