package com.dornera.casca;

/**
 * Constantes geradas em tempo de build para o flavor deste app.
 */
public final class BuildConfig {
  public BuildConfig() {}

  public static final String APPLICATION_ID = "com.dornera.entregas";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String FLAVOR = "dornera";

  public static final String NOME_CURTO = "DorneRa";

  public static final String SIGLA = "apptmj";

  /** URL da página do app (sem hash). */
  public static final String URL_DO_APP = "https://webapp-shell.example/app/index.html";

  public static final int VERSION_CODE = 7;

  public static final String VERSION_NAME = "apptmj-casca-2026-09-02.7";
}
