package com.ixdatec.standbystatus;

public final class R {

  private R() {}

  public static final class color {

    public static int ic_splash_screen_background = 2131099763;

    public static int magic_hour_blue = 2131100082;

    public static int white = 2131100272;

    private color() {}
  }

  public static final class drawable {

    public static int ic_action_name = 2131230847;

    public static int ic_launcher_background = 2131230859;

    public static int ic_stat_name = 2131230872;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230903;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230904;

    public static int notification_icon = 2131230912;

    public static int src_assets_images_ecobee_thermostat = 2131230925;

    public static int src_assets_images_service_opportunities = 2131230926;

    public static int src_modules_hsb_assets_connectivityaccessorycellulardevice = 2131230927;

    public static int src_modules_hsb_assets_device_types = 2131230928;

    public static int src_modules_hsb_assets_ethernetdevice = 2131230929;

    public static int src_modules_hsb_assets_generator = 2131230930;

    public static int src_modules_hsb_assets_ltecellulardevice = 2131230931;

    public static int src_modules_hsb_assets_onboardwifidevice = 2131230932;

    public static int src_modules_tank_assets_tankmonitor = 2131230933;

    public static int src_modules_thermostat_assets_ecobee = 2131230934;

    private drawable() {}
  }

  public static final class font {

    public static int mobilelink = 2131296256;

    public static int prism_icons = 2131296257;

    public static int roboto = 2131296258;

    public static int roboto_bold = 2131296259;

    public static int roboto_bolditalic = 2131296260;

    public static int roboto_italic = 2131296261;

    public static int roboto_medium = 2131296262;

    public static int roboto_mediumitalic = 2131296263;

    public static int roboto_regular = 2131296264;

    private font() {}
  }

  public static final class integer {

    public static int react_native_dev_server_port = 2131427381;

    private integer() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_background = 2131623937;

    public static int ic_launcher_foreground = 2131623938;

    public static int ic_launcher_monochrome = 2131623939;

    public static int ic_launcher_round = 2131623940;

    public static int ic_splash_screen = 2131623941;

    public static int ic_splash_screen_foreground = 2131623942;

    public static int ic_splash_screen_round = 2131623943;

    private mipmap() {}
  }

  public static final class string {

    public static int app_name = 2131820577;

    public static int default_notification_channel_id = 2131820656;

    public static int default_web_client_id = 2131820658;

    public static int firebase_database_url = 2131820679;

    public static int gcm_defaultSenderId = 2131820680;

    public static int google_api_key = 2131820684;

    public static int google_app_id = 2131820685;

    public static int google_crash_reporting_api_key = 2131820686;

    public static int google_storage_bucket = 2131820687;

    public static int project_id = 2131820799;

    private string() {}
  }

  public static final class style {

    public static int Theme_AppTheme = 2131886635;

    public static int Theme_MyApp_Starting = 2131886724;

    private style() {}
  }

  public static final class xml {

    public static int data_extraction_rules = 2132017153;

    public static int network_security_config = 2132017156;

    public static int network_security_config_debug = 2132017157;

    private xml() {}
  }
}
