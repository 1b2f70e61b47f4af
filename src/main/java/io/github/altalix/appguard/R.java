package io.github.altalix.appguard;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the resource data
 * in this module. It should not be modified by hand.
 */
public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int xposed_scope = 2130771968;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130903044;

    public static int window_background = 2130903049;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131034118;

    public static int ic_notification = 2131034119;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;

    public static int xposed_description = 2131361881;
  }

  public static final class style {
    private style() {}

    public static int Theme_AppGuard = 2131427337;
  }
}
