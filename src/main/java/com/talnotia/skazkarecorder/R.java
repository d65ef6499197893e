package com.talnotia.skazkarecorder;

public final class R {
  private R() {}
  public static final class drawable {
    public static int ic_notification = 0x7f040000;
    public static int ic_recorder = 0x7f040001;
    private drawable() {}
  }
  public static final class string {
    public static int tile_name = 0x7f08000a;
    private string() {}
  }
  public static final class style {
    public static int AppTheme = 0x7f090000;
    private style() {}
  }
}
