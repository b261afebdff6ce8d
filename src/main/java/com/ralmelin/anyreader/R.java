package com.ralmelin.anyreader;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050070;

    public static int splash_background = 0x7f05030e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700b3;

    public static int ic_launcher_foreground = 0x7f0700b4;

    public static int ic_launcher_monochrome = 0x7f0700b5;

    public static int ic_splash_logo = 0x7f0700be;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f100020;
  }

  public static final class style {
    private style() {}

    public static int Theme_AnyReader = 0x7f110216;

    public static int Theme_AnyReader_Splash = 0x7f110217;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;
  }
}
