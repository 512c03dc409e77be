package br.com.cyveza.noar;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165277;

    public static int ic_launcher_foreground = 2131165278;

    public static int ic_launcher_monochrome = 2131165279;

    public static int ic_stat_noar = 2131165280;
  }

  public static final class font {
    private font() {}

    public static int inter = 2131230720;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class plurals {
    private plurals() {}

    public static int deck_clear_desc = 2131623936;

    public static int deck_clear_q = 2131623937;

    public static int deck_clear_yes = 2131623938;

    public static int deck_count = 2131623939;

    public static int deck_filled = 2131623940;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689502;

    public static int audio = 2131689503;

    public static int audio_no_signal = 2131689504;

    public static int audio_quick = 2131689505;

    public static int block_action = 2131689506;

    public static int block_text = 2131689507;

    public static int block_title = 2131689508;

    public static int blocked_connect = 2131689509;

    public static int blocked_pw = 2131689510;

    public static int blocked_switch = 2131689511;

    public static int blocked_text = 2131689512;

    public static int blocked_title = 2131689513;

    public static int brand_menu_desc = 2131689514;

    public static int brand_sign = 2131689515;

    public static int bus_no_studio = 2131689516;

    public static int bus_pgm = 2131689517;

    public static int bus_pgm_hint = 2131689518;

    public static int bus_pvw = 2131689519;

    public static int bus_pvw_hint = 2131689520;

    public static int cancel = 2131689528;

    public static int conn_auth = 2131689531;

    public static int conn_connecting = 2131689532;

    public static int conn_engine_off = 2131689533;

    public static int conn_failed = 2131689534;

    public static int conn_latency = 2131689535;

    public static int conn_retrying = 2131689536;

    public static int conn_simulated = 2131689537;

    public static int cut = 2131689538;

    public static int db_minus_inf = 2131689539;

    public static int db_value = 2131689540;

    public static int deck_add = 2131689541;

    public static int deck_clear = 2131689542;

    public static int deck_clear_btn = 2131689543;

    public static int deck_clear_undo = 2131689544;

    public static int deck_done = 2131689545;

    public static int deck_edit = 2131689546;

    public static int deck_editing = 2131689547;

    public static int deck_empty = 2131689548;

    public static int deck_fill = 2131689549;

    public static int deck_fill_btn = 2131689550;

    public static int deck_fill_desc = 2131689551;

    public static int deck_filled_none = 2131689552;

    public static int deck_item_hide = 2131689553;

    public static int deck_item_show = 2131689554;

    public static int deck_item_toggle = 2131689555;

    public static int deck_missing = 2131689556;

    public static int deck_no_pvw = 2131689557;

    public static int deck_pos = 2131689558;

    public static int deck_scene_cut = 2131689559;

    public static int deck_scene_pvw = 2131689560;

    public static int deck_set_desc = 2131689561;

    public static int deck_sl_studio = 2131689562;

    public static int drag_desc = 2131689565;

    public static int dual = 2131689567;

    public static int dual_note = 2131689568;

    public static int ed_action = 2131689569;

    public static int ed_color = 2131689570;

    public static int ed_edit = 2131689571;

    public static int ed_hide = 2131689572;

    public static int ed_item = 2131689573;

    public static int ed_item_field = 2131689574;

    public static int ed_label = 2131689575;

    public static int ed_missing_opt = 2131689576;

    public static int ed_new = 2131689577;

    public static int ed_on_tap = 2131689578;

    public static int ed_remove = 2131689579;

    public static int ed_scene = 2131689580;

    public static int ed_scene_field = 2131689581;

    public static int ed_show = 2131689582;

    public static int ed_target = 2131689583;

    public static int ed_to_pgm = 2131689584;

    public static int ed_to_pvw = 2131689585;

    public static int ed_toggle = 2131689586;

    public static int ed_v1 = 2131689587;

    public static int engine_obs = 2131689588;

    public static int engine_streamlabs = 2131689589;

    public static int err_busy = 2131689590;

    public static int err_engine_not_ready = 2131689591;

    public static int err_internal = 2131689592;

    public static int err_no_confirm = 2131689593;

    public static int err_no_preview = 2131689594;

    public static int err_offline = 2131689595;

    public static int err_program_unknown = 2131689596;

    public static int err_scene_not_found = 2131689597;

    public static int err_source_not_found = 2131689598;

    public static int err_timeout = 2131689599;

    public static int err_unsupported = 2131689600;

    public static int err_wrong_password = 2131689601;

    public static int failed_kicked_text = 2131689602;

    public static int failed_kicked_title = 2131689603;

    public static int failed_server_text = 2131689604;

    public static int failed_server_title = 2131689605;

    public static int failed_version_text = 2131689606;

    public static int failed_version_title = 2131689607;

    public static int fps_1 = 2131689608;

    public static int fps_2 = 2131689609;

    public static int fps_5 = 2131689610;

    public static int fps_n = 2131689611;

    public static int fresh = 2131689612;

    public static int fresh_last = 2131689613;

    public static int haptics = 2131689614;

    public static int haptics_desc = 2131689615;

    public static int hold_desc = 2131689616;

    public static int hold_toast = 2131689617;

    public static int hue_amber = 2131689618;

    public static int hue_blue = 2131689619;

    public static int hue_cyan = 2131689620;

    public static int hue_graphite = 2131689621;

    public static int hue_pink = 2131689622;

    public static int kind_browser = 2131689625;

    public static int kind_desktop = 2131689626;

    public static int kind_media = 2131689627;

    public static int kind_mic = 2131689628;

    public static int kind_other = 2131689629;

    public static int lang_de = 2131689630;

    public static int lang_en = 2131689631;

    public static int lang_es = 2131689632;

    public static int lang_fr = 2131689633;

    public static int lang_it = 2131689634;

    public static int lang_ja = 2131689635;

    public static int lang_ko = 2131689636;

    public static int lang_note_fallback = 2131689637;

    public static int lang_note_full = 2131689638;

    public static int lang_pt = 2131689639;

    public static int lang_ru = 2131689640;

    public static int lang_system = 2131689641;

    public static int lang_zh = 2131689642;

    public static int live_end = 2131689643;

    public static int live_label = 2131689644;

    public static int live_off = 2131689645;

    public static int live_onair = 2131689646;

    public static int live_start = 2131689647;

    public static int menu_connect = 2131689714;

    public static int menu_connected = 2131689715;

    public static int menu_pair = 2131689716;

    public static int menu_pair_sub = 2131689717;

    public static int menu_pcs = 2131689718;

    public static int menu_settings = 2131689719;

    public static int menu_settings_sub = 2131689720;

    public static int menu_usb = 2131689721;

    public static int menu_usb_sub = 2131689722;

    public static int mesa_quick = 2131689723;

    public static int mesa_quick_desc = 2131689724;

    public static int mesa_scenes = 2131689725;

    public static int mesa_scenes_desc = 2131689726;

    public static int mesa_scenes_desc_studio = 2131689727;

    public static int mesa_thumbs = 2131689728;

    public static int mixer_desc = 2131689729;

    public static int mixer_no_meters = 2131689730;

    public static int mixer_note_meters = 2131689731;

    public static int mixer_note_nometers = 2131689732;

    public static int mixer_quick_tag = 2131689733;

    public static int mixer_sources = 2131689734;

    public static int move_down = 2131689735;

    public static int move_up = 2131689736;

    public static int mute = 2131689737;

    public static int mute_desc = 2131689738;

    public static int muted = 2131689739;

    public static int notice_engine_off = 2131689742;

    public static int notice_engine_off_text = 2131689743;

    public static int notice_lost = 2131689744;

    public static int notice_retry = 2131689745;

    public static int ob_address = 2131689746;

    public static int ob_back = 2131689747;

    public static int ob_choose = 2131689748;

    public static int ob_close = 2131689749;

    public static int ob_code = 2131689750;

    public static int ob_code_text = 2131689751;

    public static int ob_code_title = 2131689752;

    public static int ob_continue = 2131689753;

    public static int ob_err_address = 2131689754;

    public static int ob_err_code = 2131689755;

    public static int ob_err_code_text = 2131689756;

    public static int ob_err_expired = 2131689757;

    public static int ob_err_expired_text = 2131689758;

    public static int ob_err_unreachable = 2131689759;

    public static int ob_err_unreachable_text = 2131689760;

    public static int ob_help_1 = 2131689761;

    public static int ob_help_2 = 2131689762;

    public static int ob_help_3 = 2131689763;

    public static int ob_help_title = 2131689764;

    public static int ob_install_text = 2131689765;

    public static int ob_install_title = 2131689766;

    public static int ob_none = 2131689767;

    public static int ob_pair = 2131689768;

    public static int ob_paired = 2131689769;

    public static int ob_port = 2131689770;

    public static int ob_search = 2131689771;

    public static int ob_step_pair = 2131689772;

    public static int ob_type_address = 2131689773;

    public static int orientation = 2131689774;

    public static int orientation_desc = 2131689775;

    public static int out_reconnecting = 2131689776;

    public static int out_starting = 2131689777;

    public static int out_stopping = 2131689778;

    public static int pair_again = 2131689779;

    public static int pc_engine_obs = 2131689780;

    public static int pc_engine_sl = 2131689781;

    public static int pc_engine_title = 2131689782;

    public static int pc_engine_who = 2131689783;

    public static int pc_forget = 2131689784;

    public static int pc_forget_q = 2131689785;

    public static int pc_forget_yes = 2131689786;

    public static int pc_forgotten = 2131689787;

    public static int pc_hide = 2131689788;

    public static int pc_name = 2131689789;

    public static int pc_pw = 2131689790;

    public static int pc_pw_desc = 2131689791;

    public static int pc_pw_send = 2131689792;

    public static int pc_pw_sent = 2131689793;

    public static int pc_show = 2131689794;

    public static int pcs_desc = 2131689795;

    public static int pcs_edit = 2131689796;

    public static int pcs_pair = 2131689797;

    public static int pcs_usb_note = 2131689798;

    public static int qs_count = 2131689799;

    public static int qs_done = 2131689800;

    public static int qs_lead = 2131689801;

    public static int qs_quick_count = 2131689802;

    public static int qs_skip = 2131689803;

    public static int qs_title = 2131689804;

    public static int quick_full = 2131689805;

    public static int quick_in = 2131689806;

    public static int rec_label = 2131689809;

    public static int rec_pause = 2131689810;

    public static int rec_paused = 2131689811;

    public static int rec_resume = 2131689812;

    public static int rec_start = 2131689813;

    public static int rec_stop = 2131689814;

    public static int rec_stopped = 2131689815;

    public static int rejected_text = 2131689816;

    public static int rejected_title = 2131689817;

    public static int rejected_version_text = 2131689818;

    public static int rejected_version_title = 2131689819;

    public static int retry = 2131689820;

    public static int save = 2131689821;

    public static int scene_nested = 2131689822;

    public static int screen_enable_studio = 2131689823;

    public static int screen_frozen = 2131689824;

    public static int screen_no_thumbs = 2131689825;

    public static int screen_on = 2131689826;

    public static int screen_on_desc = 2131689827;

    public static int screen_studio_off = 2131689828;

    public static int screen_studio_off_text = 2131689829;

    public static int set_back = 2131689832;

    public static int set_pcs = 2131689833;

    public static int set_saved = 2131689834;

    public static int set_tablet = 2131689835;

    public static int set_title = 2131689836;

    public static int set_where = 2131689837;

    public static int show_in_mesa = 2131689838;

    public static int show_in_mixer = 2131689839;

    public static int st_missing = 2131689841;

    public static int st_on = 2131689842;

    public static int st_pgm = 2131689843;

    public static int st_pvw = 2131689844;

    public static int st_unavail = 2131689845;

    public static int studio = 2131689850;

    public static int tab_deck = 2131689853;

    public static int tab_mesa = 2131689854;

    public static int tab_mixer = 2131689855;

    public static int tablet_desc = 2131689856;

    public static int tablet_lang = 2131689857;

    public static int tablet_touch = 2131689858;

    public static int tag_v1 = 2131689859;

    public static int take = 2131689860;

    public static int ticks = 2131689862;

    public static int ticks_desc = 2131689863;

    public static int ticks_off = 2131689864;

    public static int toast_missing = 2131689865;

    public static int toast_new_scene = 2131689866;

    public static int toast_no_pvw = 2131689867;

    public static int toast_sl_studio = 2131689868;

    public static int transition_meta = 2131689871;

    public static int transitioning = 2131689872;

    public static int unmute_desc = 2131689873;

    public static int vol_desc = 2131689874;
  }

  public static final class style {
    private style() {}

    public static int Theme_NoAr = 2131755278;
  }

  public static final class xml {
    private xml() {}

    public static int _generated_res_locale_config = 2131886080;

    public static int network_security_config = 2131886081;
  }
}
