package com.velvonex.speedtest;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent_blue=0x7f050019;

    public static int accent_blue_dark=0x7f05001a;

    public static int accent_green=0x7f05001b;

    public static int accent_green_dark=0x7f05001c;

    public static int accent_orange=0x7f05001f;

    public static int accent_purple=0x7f050020;

    public static int accent_red=0x7f050021;

    public static int bg_main=0x7f050028;

    public static int btn_copy_bg=0x7f05002f;

    public static int btn_copy_border=0x7f050030;

    public static int btn_copy_text=0x7f050031;

    public static int btn_disabled_bg=0x7f050032;

    public static int btn_disabled_text=0x7f050033;

    public static int btn_speed_end=0x7f050034;

    public static int btn_speed_start=0x7f050035;

    public static int card_bg=0x7f05003a;

    public static int card_border=0x7f05003b;

    public static int card_inner=0x7f05003c;

    public static int focus_ring=0x7f05006d;

    public static int row_active_bg=0x7f05030c;

    public static int row_avg_bg=0x7f05030d;

    public static int sand_yellow=0x7f05030e;

    public static int tab_active_bg=0x7f050319;

    public static int tab_active_text=0x7f05031a;

    public static int tab_inactive_bg=0x7f05031b;

    public static int tab_inactive_text=0x7f05031c;

    public static int text_muted=0x7f05031d;

    public static int text_primary=0x7f05031e;

    public static int text_secondary=0x7f05031f;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner_tv=0x7f070079;

    public static int bg_badge=0x7f07007a;

    public static int bg_badge_cooldown=0x7f07007b;

    public static int bg_btn_copy=0x7f07007c;

    public static int bg_btn_icon=0x7f07007d;

    public static int bg_btn_lang_active=0x7f07007e;

    public static int bg_btn_lang_inactive=0x7f07007f;

    public static int bg_btn_speed=0x7f070080;

    public static int bg_card=0x7f070081;

    public static int bg_ip_box=0x7f070082;

    public static int bg_speed_box=0x7f070083;

    public static int bg_tab_selected=0x7f070084;

    public static int bg_tab_unselected=0x7f070085;

    public static int ic_copy=0x7f07009c;

    public static int ic_launcher=0x7f07009e;

    public static int ic_launcher_background=0x7f07009f;

    public static int ic_launcher_foreground=0x7f0700a0;

    public static int ic_launcher_round=0x7f0700a1;

    public static int ic_refresh=0x7f0700a9;

    public static int tv_banner=0x7f0700f7;
  }

  public static final class id {
    private id() {}

    public static int boxIp=0x7f080065;

    public static int btnCopyIp=0x7f080066;

    public static int btnCopyReport=0x7f080067;

    public static int btnLangEn=0x7f080068;

    public static int btnLangRu=0x7f080069;

    public static int btnRefreshIp=0x7f08006a;

    public static int btnStartTest=0x7f08006b;

    public static int btnTabAuto=0x7f08006c;

    public static int btnTabEu=0x7f08006d;

    public static int btnTabRu=0x7f08006e;

    public static int rowAvg=0x7f08017c;

    public static int rowIpv6=0x7f08017d;

    public static int rowTest1=0x7f08017e;

    public static int rowTest2=0x7f08017f;

    public static int rowTest3=0x7f080180;

    public static int tvBadge=0x7f0801f0;

    public static int tvCountryCity=0x7f0801f1;

    public static int tvDown1=0x7f0801f2;

    public static int tvDown2=0x7f0801f3;

    public static int tvDown3=0x7f0801f4;

    public static int tvDownAvg=0x7f0801f5;

    public static int tvFooterSignature=0x7f0801f6;

    public static int tvIpv6=0x7f0801f7;

    public static int tvIsp=0x7f0801f8;

    public static int tvPing1=0x7f0801f9;

    public static int tvPing2=0x7f0801fa;

    public static int tvPing3=0x7f0801fb;

    public static int tvPingAvg=0x7f0801fc;

    public static int tvProgress=0x7f0801fd;

    public static int tvPublicIp=0x7f0801fe;

    public static int tvServerSubtitle=0x7f0801ff;

    public static int tvUp1=0x7f080200;

    public static int tvUp2=0x7f080201;

    public static int tvUp3=0x7f080202;

    public static int tvUpAvg=0x7f080203;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;

    public static int ic_launcher_background=0x7f0d0001;

    public static int ic_launcher_foreground=0x7f0d0002;

    public static int ic_launcher_round=0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int allow_unknown_sources=0x7f0f001b;

    public static int app_name=0x7f0f001d;

    public static int badge_ready=0x7f0f001f;

    public static int btn_copy_report=0x7f0f0026;

    public static int btn_retry_test=0x7f0f0027;

    public static int btn_start_test=0x7f0f0028;

    public static int btn_test_again=0x7f0f0029;

    public static int checking_updates=0x7f0f0034;

    public static int copied_ip=0x7f0f0036;

    public static int copied_report=0x7f0f0037;

    public static int cycle_pause=0x7f0f0038;

    public static int desc_copy_ip=0x7f0f0039;

    public static int desc_refresh_ip=0x7f0f003a;

    public static int footer_signature=0x7f0f0040;

    public static int ip_refreshed=0x7f0f0043;

    public static int lang_switched=0x7f0f0045;

    public static int latest_version_installed=0x7f0f0046;

    public static int lbl_city=0x7f0f0047;

    public static int lbl_country=0x7f0f0048;

    public static int lbl_isp=0x7f0f0049;

    public static int lbl_public_ip=0x7f0f004a;

    public static int lbl_resolving=0x7f0f004b;

    public static int measuring_down=0x7f0f0072;

    public static int measuring_latency=0x7f0f0073;

    public static int measuring_up=0x7f0f0074;

    public static int prompt_start=0x7f0f00b8;

    public static int server_auto_desc=0x7f0f00bd;

    public static int server_auto_title=0x7f0f00be;

    public static int server_eu_desc=0x7f0f00bf;

    public static int server_eu_title=0x7f0f00c0;

    public static int server_ru_desc=0x7f0f00c1;

    public static int server_ru_title=0x7f0f00c2;

    public static int test_completed=0x7f0f00c6;

    public static int title_speed_test=0x7f0f00c7;

    public static int update_available_title=0x7f0f00c8;

    public static int update_btn_later=0x7f0f00c9;

    public static int update_btn_now=0x7f0f00ca;

    public static int update_checksum_failed=0x7f0f00cb;

    public static int update_default_notes=0x7f0f00cc;

    public static int update_download_progress=0x7f0f00cd;

    public static int update_downloading=0x7f0f00ce;

    public static int update_failed=0x7f0f00cf;
  }

  public static final class style {
    private style() {}

    public static int Theme_GinSpeedTest=0x7f100227;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f120000;
  }
}
