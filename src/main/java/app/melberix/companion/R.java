package app.melberix.companion;

public final class R {
  private R() {}

  public static final class color {
    public static int background=0x7f020002;
    public static int icon_background=0x7f020005;
    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_foreground=0x7f040006;
    public static int icon_heal=0x7f040018;
    public static int icon_journal=0x7f040019;
    public static int icon_settings=0x7f04001a;
    public static int portrait_happy=0x7f040014;
    public static int portrait_joyous=0x7f040015;
    public static int portrait_normal=0x7f040016;
    public static int sprite_idle=0x7f040017;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f080000;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name=0x7f090001;
    private string() {}
  }
  public static final class style {
    public static int Theme_Mimi=0x7f0a000a;
    private style() {}
  }
  public static final class xml {
    public static int file_paths=0x7f0c0000;
    private xml() {}
  }
}
