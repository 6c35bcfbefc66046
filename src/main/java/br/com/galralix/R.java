package br.com.galralix;

public final class R {
  private R() {}

  public static final class array {
    public static int languages = 0x7f030000;

    private array() {}
  }
  public static final class color {
    public static int accentColor = 0x7f060019;
    public static int black = 0x7f060022;
    public static int primaryColor = 0x7f0602ee;
    public static int primaryDarkColor = 0x7f0602ef;
    public static int white = 0x7f060306;

    private color() {}
  }
  public static final class drawable {
    public static int background = 0x7f08007a;
    public static int ic_launcher_background = 0x7f080092;
    public static int ic_launcher_foreground = 0x7f080093;
    public static int logo1 = 0x7f08009c;
    public static int logo2 = 0x7f08009d;

    private drawable() {}
  }
  public static final class id {
    public static int buttonClose = 0x7f090062;
    public static int buttonNewInstall = 0x7f090063;
    public static int buttonUpdateLayout = 0x7f090065;
    public static int main = 0x7f0900f4;
    public static int textView2 = 0x7f0901c4;

    private id() {}
  }
  public static final class layout {
    public static int activity_main = 0x7f0c001c;

    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
    public static int ico_theme = 0x7f0e0002;

    private mipmap() {}
  }
  public static final class string {
    public static int app_name = 0x7f10001d;
    public static int apk_version_message = 0x7f10001c;
    public static int button_accept = 0x7f100025;
    public static int button_cancel = 0x7f100026;
    public static int button_close = 0x7f100027;
    public static int close = 0x7f100033;
    public static int concluded = 0x7f100034;
    public static int error_disable_application = 0x7f100036;
    public static int install_new_button_error = 0x7f10003d;
    public static int install_new_button_message = 0x7f10003e;
    public static int install_new_update = 0x7f10003f;
    public static int select_language = 0x7f1000ae;
    public static int set_new_theme1 = 0x7f1000af;
    public static int shortcut_created_message = 0x7f1000b0;
    public static int shortcut_creation_error = 0x7f1000b1;
    public static int shortcut_name = 0x7f1000b2;
    public static int terms_of_use_message = 0x7f1000b6;
    public static int terms_of_use_title = 0x7f1000b7;
    public static int theme_updated_message = 0x7f1000b8;
    public static int update_performed = 0x7f1000b9;
    public static int version_message = 0x7f1000ba;
    public static int wallpaper_error = 0x7f1000bb;
    public static int wallpaper_load_error = 0x7f1000bc;
    public static int wallpaper_loaded = 0x7f1000bd;
    public static int wallpaper_set_error = 0x7f1000be;

    private string() {}
  }
  public static final class style {
    public static int AppTheme_New = 0x7f11000b;
    public static int Base_Theme_GalraLix = 0x7f110079;
    public static int Theme_GalraLix = 0x7f110273;

    private style() {}
  }
  public static final class xml {
    public static int backup_rules = 0x7f130000;
    public static int data_extraction_rules = 0x7f130001;

    private xml() {}
  }
}
