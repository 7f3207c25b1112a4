package com.lorrafen.pixel.art.build.resources;

public final class R {
  public static final class drawable {
    public static final int ic_launcher = 2130837693;
    public static final int ic_launcher_large = 2130837694;
  }

  public static final class integer {
    public static final int google_play_services_version = 2131296265;
  }

  public static final class string {
    public static final int app_name = 2131361861;
  }

  public static final class style {
    public static final int Theme = 2131427626;
    public static final int Theme_AppCompat = 2131427627;
    public static final int Theme_AppCompat_Dialog = 2131427629;
    public static final int Theme_AppCompat_NoActionBar = 2131427641;
    public static final int UnityThemeSelector = 2131427659;
  }
}
