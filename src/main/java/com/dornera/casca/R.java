package com.dornera.casca;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    /** Nome longo do app. */
    public static int nome_do_app = 2131296282;
  }

  public static final class style {
    private style() {}

    public static int Theme_Casca = 2131361797;
  }

  public static final class mipmap {
    private mipmap() {}

    /** Ícone do app. */
    public static int ic_launcher = 2131230720;
  }
}
