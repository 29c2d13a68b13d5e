/*
 * Launches the shell once under Robolectric as a manual check, then prints the URL the WebView
 * loaded and the permissions requested at startup. Without -Durl the property is null, so
 * abrirCasca adds no "url" extra.
 */
package com.dornera.casca

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A partida: abre a casca como o lançador abriria, com o extra "url" de -Durl, e mostra o
 * endereço que a WebView carregou e as permissões do primeiro pedido.
 * Not named like a test, so the test command skips it: `mvn -q test -Dtest=Abrir -Durl=viagem/12`.
 */
@RunWith(RobolectricTestRunner::class)
class Abrir {
    @Test
    fun abrir() {
        val tela = abrirCasca(System.getProperty("url"))
        println("Carregou: " + shadowOf(tela.teia).lastLoadedUrl)
        println("Pediu: " + shadowOf(tela).lastRequestedPermission.requestedPermissions.joinToString())
    }
}
