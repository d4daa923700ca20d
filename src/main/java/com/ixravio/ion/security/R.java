package com.ixravio.ion.security;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_android_gms_fonts_certs = 2130903041;

    public static int com_google_android_gms_fonts_certs_dev = 2130903042;

    public static int com_google_android_gms_fonts_certs_prod = 2130903043;

    public static int preloaded_fonts = 2130903049;
  }

  public static final class dimen {
    private dimen() {}

    public static int pin_error_padding_btn_visible = 2131165316;

    public static int pin_normal_padding_btn_visible = 2131165317;

    public static int pin_padding_btn_invisible = 2131165318;
  }

  public static final class drawable {
    private drawable() {}

    public static int access_code_drop_shadow = 2131230799;

    public static int biometric_wizard_button = 2131230806;

    public static int emergency_button_desc = 2131230851;

    public static int emergency_button_enabled = 2131230852;

    public static int emergency_button_pressed = 2131230853;

    public static int ic_action_new = 2131230865;

    public static int nc_phone = 2131230946;

    public static int pin_blank_block_transition = 2131230961;

    public static int pin_layout_block = 2131230962;

    public static int pin_layout_dash = 2131230963;

    public static int tenant_list_background = 2131230973;

    public static int tenant_multi_user = 2131230974;

    public static int user_profile = 2131230978;
  }

  public static final class font {
    private font() {}

    public static int roboto = 2131296256;

    public static int roboto_medium = 2131296257;
  }

  public static final class id {
    private id() {}

    public static int PinMessageTextArea = 2131361797;

    public static int banner_bar = 2131361890;

    public static int banner_image = 2131361891;

    public static int biometric_information = 2131361897;

    public static int biometric_skip_menu = 2131361898;

    public static int biometric_unable_message = 2131361899;

    public static int biometric_unlock_switch = 2131361900;

    public static int biometric_unlock_switch_setting = 2131361901;

    public static int biometrics_section_footer = 2131361902;

    public static int biometrics_text_view = 2131361903;

    public static int btnDoNotHaveCode = 2131361915;

    public static int btnSubmit = 2131361916;

    public static int btn_change_pin = 2131361917;

    public static int btn_create_pin = 2131361918;

    public static int btn_pin_service_unavailable = 2131361919;

    public static int btn_pin_wizard = 2131361920;

    public static int btn_remove_pin = 2131361921;

    public static int button_layout = 2131361923;

    public static int editTextAccessCode = 2131361985;

    public static int emergency_call_pin_button = 2131361989;

    public static int errorDetailTextView = 2131361992;

    public static int errorImageView = 2131361993;

    public static int errorTextMessageView = 2131361994;

    public static int gettingStartedBody = 2131362009;

    public static int gettingStartedHeader = 2131362010;

    public static int getting_started_button_enter = 2131362011;

    public static int imageFrame = 2131362033;

    public static int inter_continue_button = 2131362037;

    public static int inter_domain = 2131362038;

    public static int inter_emergency_call_button = 2131362039;

    public static int inter_full_name = 2131362040;

    public static int inter_username = 2131362041;

    public static int ionSettingsListView = 2131362043;

    public static int loginWebView = 2131362059;

    public static int login_frame_content = 2131362060;

    public static int login_info_banner = 2131362061;

    public static int logoutButton = 2131362062;

    public static int logout_cancel_button = 2131362063;

    public static int logout_continue_button = 2131362064;

    public static int logout_domain = 2131362065;

    public static int logout_remind_switch = 2131362066;

    public static int menu_emergency_call = 2131362072;

    public static int menu_item_about_app = 2131362073;

    public static int menu_item_add_location = 2131362074;

    public static int menu_item_change_location = 2131362075;

    public static int menu_item_logout = 2131362076;

    public static int menu_item_refresh = 2131362077;

    public static int menu_item_switch_app = 2131362078;

    public static int menu_session_end_item_login = 2131362079;

    public static int pin_cancel_button = 2131362111;

    public static int pin_content_layout = 2131362112;

    public static int pin_continue_button = 2131362113;

    public static int pin_entry_area = 2131362114;

    public static int pin_entry_field = 2131362115;

    public static int pin_entry_fragment = 2131362116;

    public static int pin_error_message_area = 2131362117;

    public static int pin_message_text_area = 2131362118;

    public static int pin_name_display = 2131362119;

    public static int pin_remind_switch = 2131362120;

    public static int pin_remove_button = 2131362121;

    public static int pin_tenant_display = 2131362122;

    public static int prodBanner = 2131362128;

    public static int removeFingerprintButton = 2131362137;

    public static int retryButton = 2131362139;

    public static int sharedTenantImage = 2131362168;

    public static int tenantInitial = 2131362217;

    public static int tenantList = 2131362218;

    public static int tenant_domain_name_full = 2131362219;

    public static int tenant_domain_name_pretty = 2131362220;

    public static int tenant_idsp_description = 2131362221;

    public static int tenant_name = 2131362222;

    public static int titleTextView = 2131362236;

    public static int txtAccessCode = 2131362250;

    public static int use_biometrics_button = 2131362255;

    public static int vw_change_pin_footer = 2131362264;

    public static int vw_create_pin_footer = 2131362265;

    public static int vw_pin_service_unavailable_footer = 2131362266;

    public static int vw_remove_pin_footer = 2131362267;

    public static int vw_security_settings = 2131362268;
  }

  public static final class layout {
    private layout() {}

    public static int access_code_activity_screen = 2131558428;

    public static int activity_biometric_authentication = 2131558430;

    public static int activity_biometric_create_wizard = 2131558431;

    public static int activity_getting_started = 2131558432;

    public static int activity_locked_interstitial = 2131558434;

    public static int activity_login_screen = 2131558435;

    public static int activity_manage_security_settings = 2131558436;

    public static int activity_pin_create_wizard = 2131558438;

    public static int activity_session_ended = 2131558439;

    public static int activity_settings = 2131558440;

    public static int activity_tenant_management = 2131558441;

    public static int dialog_logout_action_inter = 2131558447;

    public static int fragment_pin_entry = 2131558452;

    public static int home_activity_screen = 2131558453;

    public static int pin_activity_screen = 2131558474;

    public static int pin_wizard_remove_pin = 2131558475;

    public static int tenant_group = 2131558498;

    public static int tenant_selection_view = 2131558499;

    public static int webview_error = 2131558500;

    public static int webview_loading = 2131558501;
  }

  public static final class menu {
    private menu() {}

    public static int access_code = 2131623936;

    public static int biometric_skip_menu = 2131623937;

    public static int getting_started = 2131623938;

    public static int login = 2131623939;

    public static int main = 2131623940;

    public static int pin = 2131623941;

    public static int sso_interstitial_menu = 2131623942;

    public static int sso_session_end_menu = 2131623943;

    public static int tenant_selection_menu = 2131623944;
  }

  public static final class plurals {
    private plurals() {}

    public static int version_expiring_body = 2131755009;

    public static int version_expiring_body_unsaved = 2131755010;
  }

  public static final class string {
    private string() {}

    public static int about_app_menu_item = 2131886111;

    public static int access_code = 2131886114;

    public static int access_code_0_transaction_invalid = 2131886115;

    public static int access_code_1_transaction_missing_fields = 2131886116;

    public static int access_code_2_authentication = 2131886117;

    public static int access_code_3_authorization = 2131886118;

    public static int access_code_already_claimed_message = 2131886119;

    public static int access_code_error = 2131886120;

    public static int access_code_expired_message = 2131886121;

    public static int access_code_intended_for_another_user_message = 2131886122;

    public static int access_code_nonexistent_device = 2131886123;

    public static int access_code_nonprod = 2131886124;

    public static int access_code_not_valid_message = 2131886125;

    public static int access_code_revoked_message = 2131886126;

    public static int access_code_unsupported_region = 2131886127;

    public static int access_deprovision_error_message = 2131886128;

    public static int access_deprovision_error_unauthorized = 2131886129;

    public static int access_deprovisioned_in_app_or_unlock_message = 2131886130;

    public static int access_deprovisioned_ok = 2131886131;

    public static int access_deprovisioned_on_badge_select_message = 2131886132;

    public static int access_deprovisioned_title = 2131886133;

    public static int action_log = 2131886137;

    public static int action_log_read = 2131886138;

    public static int action_settings = 2131886143;

    public static int application_authorization_body = 2131886153;

    public static int application_authorization_title = 2131886154;

    public static int badge_screen_title = 2131886157;

    public static int biometric_bar = 2131886158;

    public static int biometric_create_button = 2131886159;

    public static int biometric_create_help_message = 2131886160;

    public static int biometric_created_title = 2131886161;

    public static int biometric_device_cannot_support_message = 2131886162;

    public static int biometric_done_button = 2131886163;

    public static int biometric_prompt_button_unlock = 2131886164;

    public static int biometric_prompt_title_unlock = 2131886165;

    public static int biometric_setup_create_biometric_message = 2131886166;

    public static int biometric_setup_skip_button_text = 2131886167;

    public static int biometric_setup_title = 2131886168;

    public static int biometric_success_message = 2131886169;

    public static int biometric_unlock = 2131886170;

    public static int biometric_unlock_title = 2131886171;

    public static int button_title_no_access_code = 2131886174;

    public static int button_title_submit_access_code = 2131886175;

    public static int emergency_call = 2131886222;

    public static int enable_federal_description = 2131886223;

    public static int enable_federal_title = 2131886224;

    public static int full_name = 2131886239;

    public static int getting_started_about_app_menu_item = 2131886244;

    public static int getting_started_activity_title = 2131886245;

    public static int getting_started_body = 2131886246;

    public static int getting_started_button_enter = 2131886247;

    public static int getting_started_heading = 2131886248;

    public static int inter_cancel_button = 2131886256;

    public static int inter_continue_button = 2131886257;

    public static int inter_logout_button = 2131886258;

    public static int inter_logout_text = 2131886259;

    public static int inter_logout_title = 2131886260;

    public static int inter_logout_with_space = 2131886261;

    public static int inter_reminder = 2131886262;

    public static int lock_session_option = 2131886264;

    public static int login_dialog_no_tenant_title = 2131886265;

    public static int login_info_inactivity = 2131886266;

    public static int login_info_locked = 2131886267;

    public static int login_notification_icon_content_desc = 2131886268;

    public static int login_progress_connecting_to_app_server = 2131886269;

    public static int login_progress_connecting_to_app_server_delayed = 2131886270;

    public static int login_progress_connecting_to_domain = 2131886271;

    public static int login_progress_connecting_to_domain_delayed = 2131886272;

    public static int login_progress_finishing_delay = 2131886273;

    public static int login_progress_finishing_starting_session = 2131886274;

    public static int login_progress_starting_login = 2131886275;

    public static int login_screen_logout_dialog_message_format = 2131886276;

    public static int login_screen_logout_dialog_message_no_user_format = 2131886277;

    public static int login_screen_logout_dialog_title = 2131886278;

    public static int login_title_select_change_location = 2131886279;

    public static int more_information_button = 2131886288;

    public static int pin_bar = 2131886300;

    public static int pin_change_activity_title = 2131886301;

    public static int pin_change_title = 2131886302;

    public static int pin_changed_title = 2131886303;

    public static int pin_confirm_change_pin = 2131886304;

    public static int pin_confirm_pin = 2131886305;

    public static int pin_created_title = 2131886306;

    public static int pin_does_not_match = 2131886307;

    public static int pin_done_button = 2131886308;

    public static int pin_duration_exceeded = 2131886309;

    public static int pin_duration_exceeded_title = 2131886310;

    public static int pin_enter_current_pin = 2131886311;

    public static int pin_incorrect_pin_entered = 2131886312;

    public static int pin_maximum_attempts_exceeded = 2131886313;

    public static int pin_name_display_format = 2131886314;

    public static int pin_obvious_pin_continue_button = 2131886315;

    public static int pin_obvious_pin_message = 2131886316;

    public static int pin_obvious_pin_title = 2131886317;

    public static int pin_remind_off = 2131886318;

    public static int pin_remind_on = 2131886319;

    public static int pin_remove_message = 2131886320;

    public static int pin_remove_title = 2131886321;

    public static int pin_service_unavailable_button_text = 2131886322;

    public static int pin_setup_cancel_button_text = 2131886323;

    public static int pin_setup_change_pin_header = 2131886324;

    public static int pin_setup_create_button_text = 2131886325;

    public static int pin_setup_create_pin_header = 2131886326;

    public static int pin_setup_create_pin_message = 2131886327;

    public static int pin_setup_remind_me_text = 2131886328;

    public static int pin_setup_remove_button_text = 2131886329;

    public static int pin_setup_remove_pin_header = 2131886330;

    public static int pin_setup_remove_pin_message = 2131886331;

    public static int pin_setup_title = 2131886332;

    public static int pin_success_change_message = 2131886333;

    public static int pin_success_message = 2131886334;

    public static int pin_tenant_example = 2131886335;

    public static int pin_too_many_attempts_title = 2131886336;

    public static int pin_unlock_activity_title = 2131886337;

    public static int pin_username_example = 2131886338;

    public static int pin_wizard_title = 2131886339;

    public static int progress_init_message = 2131886341;

    public static int provisioning_error_message = 2131886343;

    public static int provisioning_error_title = 2131886344;

    public static int reauthentication_title = 2131886345;

    public static int refresh_web_view = 2131886346;

    public static int sd_card_not_available = 2131886348;

    public static int security_settings_title = 2131886352;

    public static int server_error_message_invalid_sso_configuration = 2131886359;

    public static int server_error_message_invalid_token = 2131886360;

    public static int server_error_title_invalid_token = 2131886362;

    public static int session_end_login = 2131886363;

    public static int session_ended = 2131886364;

    public static int session_locked_title = 2131886365;

    public static int sso_inquiry_error_message = 2131886366;

    public static int sso_inquiry_title = 2131886367;

    public static int switch_to_nonprod_app_menu_item = 2131886370;

    public static int switch_to_prod_app_menu_item = 2131886371;

    public static int tenant_add_location = 2131886375;

    public static int tenant_delete_keep = 2131886376;

    public static int tenant_delete_message = 2131886377;

    public static int tenant_delete_remove = 2131886378;

    public static int tenant_delete_successful = 2131886379;

    public static int tenant_delete_title = 2131886380;

    public static int tenant_domain_name_full_example = 2131886381;

    public static int tenant_domain_name_pretty_example = 2131886382;

    public static int tenant_idsp_description_example = 2131886383;

    public static int tenant_initial = 2131886384;

    public static int tenant_multi_user_content_description = 2131886385;

    public static int tenant_name_shared = 2131886386;

    public static int tenant_nonproduction = 2131886387;

    public static int tenant_production = 2131886388;

    public static int title_activity_access_code = 2131886392;

    public static int version_expired_body = 2131886399;

    public static int version_expired_body_unsaved = 2131886400;

    public static int version_expired_title = 2131886401;

    public static int version_later_button_label = 2131886402;

    public static int version_update_button_label = 2131886403;
  }

  public static final class style {
    private style() {}

    public static int IxravioListItem = 2131951798;

    public static int GettingStartedGuideWrapper = 2131951816;

    public static int GettingStartedGuide_Body = 2131951814;

    public static int GettingStartedGuide_Heading = 2131951815;

    public static int GettingStartedTheme = 2131951817;

    public static int PinNumberStyle = 2131951832;

    public static int PinScreenStyle = 2131951833;

    public static int PinWizardButtonStyle = 2131951834;

    public static int PinWizardButtonStyle_Cancel = 2131951835;

    public static int PinWizardButtonStyle_EmergencyCall = 2131951836;

    public static int PinWizardDialogStyle = 2131951837;

    public static int PinWizardDialogStyle_Switch = 2131951838;

    public static int PinWizardDialogStyle_TextArea_Message = 2131951839;

    public static int PinWizardDialogStyle_TextArea_Title = 2131951840;

    public static int PinWizardLayoutStyle = 2131951841;
  }

  public static final class xml {
    private xml() {}

    public static int app_restrictions = 2132082688;

    public static int base_url_preference = 2132082689;
  }
}
