package com.dormevo.aireader;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f06004a;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f08007b;
    public static int ic_launcher_foreground=0x7f08007c;
    public static int splash=0x7f0800dd;
    private drawable() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0c001c;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_background=0x7f0d0001;
    public static int ic_launcher_foreground=0x7f0d0002;
    public static int ic_launcher_round=0x7f0d0003;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0f001e;
    public static int title_activity_main=0x7f0f0078;
    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f100005;
    public static int AppTheme_NoActionBar=0x7f100006;
    public static int AppTheme_NoActionBarLaunch=0x7f100007;
    private style() {}
  }

  public static final class xml {
    public static int config=0x7f120001;
    public static int data_extraction_rules=0x7f120002;
    public static int file_paths=0x7f120003;
    public static int network_security_config=0x7f120005;
    private xml() {}
  }
}
