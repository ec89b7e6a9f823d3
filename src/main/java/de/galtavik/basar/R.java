package de.galtavik.basar;

public final class R {
  private R() {}

  public static final class array {
    public static final int checkout_values = 2130903040;

    private array() {}
  }

  public static final class color {
    public static final int black = 2131099681;

    public static final int purple_200 = 2131100222;

    public static final int purple_500 = 2131100223;

    public static final int purple_700 = 2131100224;

    public static final int teal_200 = 2131100238;

    public static final int teal_700 = 2131100239;

    public static final int white = 2131100245;

    private color() {}
  }

  public static final class dimen {
    public static final int fab_margin = 2131165330;

    private dimen() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 2131230828;

    private drawable() {}
  }

  public static final class id {
    public static final int appBarLayout = 2131296338;

    public static final int buttonDelete = 2131296357;

    public static final int buttonExport = 2131296358;

    public static final int coordinatorLayout = 2131296396;

    public static final int include = 2131296482;

    public static final int scanBtn = 2131296617;

    public static final int spinner = 2131296656;

    public static final int textContent = 2131296699;

    private id() {}
  }

  public static final class layout {
    public static final int activity_export = 2131492892;

    public static final int activity_main = 2131492893;

    public static final int content_main = 2131492894;

    private layout() {}
  }

  public static final class menu {
    public static final int menu_main = 2131558400;

    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131623936;

    public static final int ic_launcher_foreground = 2131623937;

    public static final int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131820572;

    public static final int delete_activity = 2131820590;

    public static final int export_activity = 2131820592;

    private string() {}
  }

  public static final class style {
    public static final int Theme_Basar = 2131886579;

    public static final int Theme_Basar_AppBarOverlay = 2131886580;

    public static final int Theme_Basar_NoActionBar = 2131886581;

    public static final int Theme_Basar_PopupOverlay = 2131886582;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 2132017152;

    public static final int data_extraction_rules = 2132017153;

    private xml() {}
  }
}
