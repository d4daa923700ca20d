package com.ixravio.android.ux;

public final class R
{
   private R()
   {
   }

   public static final class color
   {
      public static int BackgroundActive = 2131099648;
      public static int BackgroundActiveDark = 2131099649;
      public static int BackgroundAttention = 2131099650;
      public static int BackgroundDemo = 2131099651;
      public static int BackgroundDemoDeceased = 2131099652;
      public static int BackgroundNotification_Alert = 2131099653;
      public static int BackgroundNotification_Connected = 2131099654;
      public static int BackgroundNotification_Information = 2131099655;
      public static int BackgroundNotification_LostConnectivity = 2131099656;
      public static int BackgroundNotification_Unknown = 2131099657;
      public static int BackgroundNotification_Warning = 2131099658;
      public static int BackgroundPINMask = 2131099659;
      public static int BackgroundPrimary = 2131099660;
      public static int BackgroundProgressPrimary = 2131099661;
      public static int BackgroundProgressSecondary = 2131099662;
      public static int BackgroundSecondary = 2131099663;
      public static int BackgroundSelected = 2131099664;
      public static int BackgroundSeparator = 2131099665;
      public static int BackgroundTertiary = 2131099666;
      public static int CircleIndicatorFillColor = 2131099667;
      public static int CircleIndicatorPageColor = 2131099668;
      public static int ContentActive = 2131099669;
      public static int ContentAttention = 2131099670;
      public static int ContentPlaceholder = 2131099671;
      public static int ContentPrimary = 2131099672;
      public static int ContentPrimaryReverse = 2131099673;
      public static int ContentSecondary = 2131099674;
      public static int ContentTertiary = 2131099675;
      public static int ContentUnknown = 2131099676;
      public static int DomainBlue = 2131099677;
      public static int DomainBlueDark = 2131099678;
      public static int DomainBlueLight = 2131099679;
      public static int DomainGreen = 2131099680;
      public static int DomainGreenDark = 2131099681;
      public static int DomainGreenLight = 2131099682;
      public static int DomainPurple = 2131099683;
      public static int DomainPurpleDark = 2131099684;
      public static int DomainPurpleLight = 2131099685;
      public static int StatusAbnormal = 2131099686;
      public static int StatusBlue = 2131099687;
      public static int StatusCritical = 2131099688;
      public static int StatusDarkGrey = 2131099689;
      public static int StatusGreen = 2131099690;
      public static int StatusGrey = 2131099691;
      public static int StatusHigh = 2131099692;
      public static int StatusLightBlue = 2131099693;
      public static int StatusLightGrey = 2131099694;
      public static int StatusLow = 2131099695;
      public static int StatusOrange = 2131099696;
      public static int StatusRed = 2131099697;
      public static int SwipeToRefresh1 = 2131099698;
      public static int SwipeToRefresh2 = 2131099699;
      public static int SwipeToRefresh3 = 2131099700;
      public static int ThemeAccent = 2131099701;
      public static int ThemePrimary = 2131099702;
      public static int blue10 = 2131099737;
      public static int blue100 = 2131099738;
      public static int blue20 = 2131099739;
      public static int blue30 = 2131099740;
      public static int blue40 = 2131099741;
      public static int blue50 = 2131099742;
      public static int blue60 = 2131099743;
      public static int blue70 = 2131099744;
      public static int blue80 = 2131099745;
      public static int blue90 = 2131099746;
      public static int clinicalAbnormal = 2131099762;
      public static int clinicalCritical = 2131099763;
      public static int clinicalHigh = 2131099764;
      public static int clinicalLow = 2131099765;
      public static int dark = 2131099777;
      public static int green10 = 2131099786;
      public static int green100 = 2131099787;
      public static int green20 = 2131099788;
      public static int green30 = 2131099789;
      public static int green40 = 2131099790;
      public static int green50 = 2131099791;
      public static int green60 = 2131099792;
      public static int green70 = 2131099793;
      public static int green80 = 2131099794;
      public static int green90 = 2131099795;
      public static int grey10 = 2131099796;
      public static int grey100 = 2131099797;
      public static int grey15 = 2131099798;
      public static int grey20 = 2131099799;
      public static int grey25 = 2131099800;
      public static int grey30 = 2131099801;
      public static int grey35 = 2131099802;
      public static int grey40 = 2131099803;
      public static int grey45 = 2131099804;
      public static int grey5 = 2131099805;
      public static int grey50 = 2131099806;
      public static int grey55 = 2131099807;
      public static int grey60 = 2131099808;
      public static int grey65 = 2131099809;
      public static int grey70 = 2131099810;
      public static int grey75 = 2131099811;
      public static int grey80 = 2131099812;
      public static int grey85 = 2131099813;
      public static int grey90 = 2131099814;
      public static int grey95 = 2131099815;
      public static int orange10 = 2131099833;
      public static int orange100 = 2131099834;
      public static int orange20 = 2131099835;
      public static int orange30 = 2131099836;
      public static int orange40 = 2131099837;
      public static int orange50 = 2131099838;
      public static int orange60 = 2131099839;
      public static int orange70 = 2131099840;
      public static int orange80 = 2131099841;
      public static int orange90 = 2131099842;
      public static int purple10 = 2131099852;
      public static int purple100 = 2131099853;
      public static int purple20 = 2131099854;
      public static int purple30 = 2131099855;
      public static int purple40 = 2131099856;
      public static int purple50 = 2131099857;
      public static int purple60 = 2131099858;
      public static int purple70 = 2131099859;
      public static int purple80 = 2131099860;
      public static int purple90 = 2131099861;
      public static int red10 = 2131099862;
      public static int red100 = 2131099863;
      public static int red20 = 2131099864;
      public static int red30 = 2131099865;
      public static int red40 = 2131099866;
      public static int red50 = 2131099867;
      public static int red60 = 2131099868;
      public static int red70 = 2131099869;
      public static int red80 = 2131099870;
      public static int red90 = 2131099871;
      public static int requiredFields = 2131099872;
      public static int white = 2131099887;
      public static int yellow10 = 2131099888;
      public static int yellow100 = 2131099889;
      public static int yellow20 = 2131099890;
      public static int yellow30 = 2131099891;
      public static int yellow40 = 2131099892;
      public static int yellow50 = 2131099893;
      public static int yellow60 = 2131099894;
      public static int yellow70 = 2131099895;
      public static int yellow80 = 2131099896;
      public static int yellow90 = 2131099897;

      private color()
      {
      }
   }

   public static final class dimen
   {
      public static int CardViewElevation = 2131165184;
      public static int ContentDisabledAlpha = 2131165185;
      public static int GlyphDrawablePadding = 2131165186;

      private dimen()
      {
      }
   }

   public static final class drawable
   {
      public static int edit_spinner = 2131230850;
      public static int floating_info_button_background = 2131230856;
      public static int glyph_acknowledge = 2131230857;
      public static int glyph_incorrectsettings = 2131230858;
      public static int glyph_scan_barcode = 2131230859;
      public static int ic_ab_back_mtrl_am_alpha = 2131230863;
      public static int ic_arrow_downward = 2131230871;
      public static int ic_menu_moreoverflow_mtrl_alpha = 2131230878;
      public static int icon_action_cancel = 2131230879;
      public static int icon_avatar = 2131230880;
      public static int icon_banner_connected = 2131230881;
      public static int icon_call = 2131230882;
      public static int icon_call_end = 2131230883;
      public static int icon_careteam = 2131230884;
      public static int icon_careteam_actionbar = 2131230885;
      public static int icon_chevron = 2131230886;
      public static int icon_chevron_button = 2131230887;
      public static int icon_chevron_white = 2131230888;
      public static int icon_comment_indicator_large = 2131230889;
      public static int icon_comment_indicator_small = 2131230890;
      public static int icon_contacts = 2131230891;
      public static int icon_critical_alert = 2131230892;
      public static int icon_dataerror_reverse = 2131230893;
      public static int icon_device = 2131230894;
      public static int icon_device_acknowledge = 2131230895;
      public static int icon_device_critical_alert = 2131230896;
      public static int icon_deviceassociation_actionbar = 2131230897;
      public static int icon_error_large = 2131230898;
      public static int icon_hold = 2131230899;
      public static int icon_incoming = 2131230900;
      public static int icon_keypad = 2131230901;
      public static int icon_med_admin = 2131230902;
      public static int icon_med_allergy = 2131230903;
      public static int icon_med_interaction = 2131230904;
      public static int icon_med_signed = 2131230905;
      public static int icon_medadmin_actionbar = 2131230906;
      public static int icon_missed = 2131230907;
      public static int icon_modified = 2131230908;
      public static int icon_mute = 2131230909;
      public static int icon_nc_answer = 2131230910;
      public static int icon_nc_call_missed = 2131230911;
      public static int icon_nc_connected = 2131230912;
      public static int icon_nc_decline = 2131230913;
      public static int icon_nc_disconnected = 2131230914;
      public static int icon_nc_hangup = 2131230915;
      public static int icon_nc_message_new = 2131230916;
      public static int icon_nc_retry = 2131230917;
      public static int icon_no_wifi = 2131230918;
      public static int icon_non_critical_alert = 2131230919;
      public static int icon_notification_critical = 2131230920;
      public static int icon_notification_critical_modal = 2131230921;
      public static int icon_notification_info = 2131230922;
      public static int icon_notification_nowifi = 2131230923;
      public static int icon_notification_warning = 2131230924;
      public static int icon_nowifi_large = 2131230925;
      public static int icon_nursereview = 2131230926;
      public static int icon_outgoing = 2131230927;
      public static int icon_patient_list_default = 2131230928;
      public static int icon_patientchart = 2131230929;
      public static int icon_patientchart_actionbar = 2131230930;
      public static int icon_patientlist = 2131230931;
      public static int icon_patientlist_actionbar = 2131230932;
      public static int icon_pharmacyreject = 2131230933;
      public static int icon_pharmacyverify = 2131230934;
      public static int icon_plus = 2131230935;
      public static int icon_required = 2131230936;
      public static int icon_role = 2131230937;
      public static int icon_scan_barcode = 2131230938;
      public static int icon_settings = 2131230939;
      public static int icon_site = 2131230940;
      public static int icon_speaker = 2131230941;
      public static int icon_stat = 2131230942;
      public static int icon_transfer = 2131230943;
      public static int spinner_background = 2131230966;
      public static int status_abnormal = 2131230968;
      public static int status_critical = 2131230969;
      public static int status_high = 2131230970;
      public static int status_low = 2131230971;
      public static int stu_chevrons = 2131230972;

      private drawable()
      {
      }
   }
}
