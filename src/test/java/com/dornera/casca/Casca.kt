/*
 * Test helpers that launch MainActivity through its full create-start-resume setup and then reach
 * into it. teia assumes the WebView is the first child of the content view, and ponte fetches the
 * registered JavaScript interface from that WebView's shadow.
 */
package com.dornera.casca

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Abre a MainActivity como o lançador abriria, com o extra "url" quando dado. */
fun abrirCasca(url: String? = null): MainActivity {
    val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    if (url != null) i.putExtra("url", url)
    return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
}

val MainActivity.teia: WebView
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** O objeto que o site enxerga como "CascaAndroid". */
val MainActivity.ponte: MainActivity.PonteDaCasca
    get() = shadowOf(teia).getJavascriptInterface("CascaAndroid") as MainActivity.PonteDaCasca
