package com.ixravio.android.orion;

public final class R {
  private R() {
  }

  public static final class id {
    private id() {
    }

    public static int content_frame = 0x7f0a009c;
    public static int drawer_layout = 0x7f0a00bb;
    public static int left_drawer = 0x7f0a0102;
    public static int mainWebView = 0x7f0a0114;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_navbar = 0x7f0d0025;
  }

  public static final class string {
    private string() {
    }

    public static int action_lock = 0x7f120038;
    public static int action_patient_list = 0x7f12003b;
    public static int action_patient_search = 0x7f12003c;
    public static int action_schedule = 0x7f12003d;
    public static int action_settings = 0x7f12003f;
    public static int drawer_close = 0x7f12008b;
    public static int drawer_open = 0x7f12008c;
  }
}
