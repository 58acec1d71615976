package com.priteren.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f06006f;
    public static int splashscreen_background = 0x7f0603ba;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icon = 0x7f080077;
    public static int assets_launchgrowthmemories = 0x7f080078;
    public static int assets_watermarkticket = 0x7f080079;
    public static int ic_launcher_background = 0x7f0800eb;
    public static int launch_brand_icon = 0x7f0800f9;
    public static int launch_growth_memories = 0x7f0800fa;
    public static int launch_system_icon = 0x7f0800fb;
    public static int rn_edit_text_material = 0x7f080195;
    public static int splashscreen_logo = 0x7f080196;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0047;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_background = 0x7f100001;
    public static int ic_launcher_foreground = 0x7f100002;
    public static int ic_launcher_monochrome = 0x7f100003;
    public static int ic_launcher_round = 0x7f100004;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f120000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001d;
    public static int expo_system_ui_user_interface_style = 0x7f1300a0;
    public static int react_native_dev_server_ip = 0x7f130139;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f14027f;
  }
}
