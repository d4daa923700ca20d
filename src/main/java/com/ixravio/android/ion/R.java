package com.ixravio.android.ion;

public final class R {
  private R() {
  }

  public static final class dimen {
    private dimen() {
    }

    public static int about_app_label_margin = 0x7f070054;
  }

  public static final class id {
    private id() {
    }

    public static int abtapp_btn_acknowledgements = 0x7f0a000b;
    public static int abtapp_btn_eIFU = 0x7f0a000c;
    public static int abtapp_btn_license = 0x7f0a000d;
    public static int abtapp_btn_patents = 0x7f0a000e;
    public static int abtapp_txvw_app_name = 0x7f0a000f;
    public static int abtapp_txvw_builddate_val = 0x7f0a0010;
    public static int abtapp_txvw_device_id_val = 0x7f0a0011;
    public static int abtapp_txvw_telemetry_id_val = 0x7f0a0012;
    public static int abtapp_txvw_version_val = 0x7f0a0013;
    public static int abtapp_vw_eIFU = 0x7f0a0014;
    public static int ala_txvw = 0x7f0a0051;
    public static int errorDetailTextView = 0x7f0a00c8;
    public static int errorImageView = 0x7f0a00c9;
    public static int errorTextMessageView = 0x7f0a00ca;
    public static int permissionExplanation = 0x7f0a013a;
    public static int permissionHeader = 0x7f0a013b;
    public static int permissionList = 0x7f0a013c;
    public static int permission_container = 0x7f0a013d;
    public static int permissionsGlyph = 0x7f0a013e;
    public static int progressBar = 0x7f0a0151;
    public static int progressText = 0x7f0a0152;
    public static int retryButton = 0x7f0a015b;
    public static int settingsButton = 0x7f0a0177;
    public static int textNotConnected = 0x7f0a01b1;
    public static int toast_layout_not_connected = 0x7f0a01be;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_about_app = 0x7f0d001d;
    public static int activity_legal_docs = 0x7f0d0021;
    public static int fragment_error = 0x7f0d0033;
    public static int not_connected_toast = 0x7f0d0039;
    public static int permissions_screen = 0x7f0d0049;
    public static int progress_with_text = 0x7f0d005c;
  }

  public static final class plurals {
    private plurals() {
    }

    public static int permissions_explanation = 0x7f100000;
  }

  public static final class string {
    private string() {
    }

    public static int about_app_activity_title = 0x7f12001b;
    public static int about_app_build_date_time = 0x7f12001c;
    public static int about_app_device = 0x7f12001d;
    public static int about_app_legal = 0x7f12001e;
    public static int about_app_telemetry = 0x7f120020;
    public static int about_app_version = 0x7f120021;
    public static int acknowledgements = 0x7f120036;
    public static int application_session_id_reset_body = 0x7f12004b;
    public static int application_session_id_reset_title = 0x7f12004c;
    public static int close = 0x7f120067;
    public static int detail_network_error_message = 0x7f12008a;
    public static int eIFU = 0x7f12008d;
    public static int error_retry = 0x7f120091;
    public static int license_agreement = 0x7f1200b7;
    public static int logout = 0x7f1200c8;
    public static int network_error_message = 0x7f1200d1;
    public static int network_error_title = 0x7f1200d2;
    public static int patents = 0x7f1200d7;
    public static int permissions_button_text = 0x7f1200d8;
    public static int permissions_header = 0x7f1200d9;
    public static int permissions_image_content_description = 0x7f1200da;
    public static int permissions_title = 0x7f1200db;
    public static int retry = 0x7f12010b;
    public static int server_error_message = 0x7f120116;
    public static int server_error_not_connected = 0x7f120119;
    public static int system_chrome_detail = 0x7f120124;
    public static int system_error_detail = 0x7f120125;
    public static int system_error_message = 0x7f120126;
    public static int wifi_content_description = 0x7f120147;
  }

  public static final class style {
    private style() {
    }

    public static int AboutAppTheme = 0x7f130004;
    public static int AboutAppTheme_HorizontalLine = 0x7f130005;
    public static int AboutApp_Heading = 0x7f130000;
    public static int AboutApp_Label = 0x7f130001;
    public static int AboutApp_Label_Clickable = 0x7f130002;
    public static int AboutApp_Value = 0x7f130003;
    public static int BackgroundLightTheme = 0x7f13000d;
    public static int LegalDocsTheme = 0x7f1300d3;
    public static int LogoutIntersticialLayoutStyle = 0x7f1300d4;
    public static int PermissionsTheme = 0x7f1300d6;
    public static int PermissionsTheme_Outer = 0x7f1300d7;
    public static int Permissions_Heading = 0x7f1300d5;
    public static int WrappedTextView = 0x7f1301d2;
  }
}
