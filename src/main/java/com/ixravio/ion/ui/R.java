package com.ixravio.ion.ui;

public final class R
{
    private R() {}

    public static final class anim
    {
        public static int enter = 2130771992;
        public static int exit = 2130771993;

        private anim() {}
    }

    public static final class array
    {
        public static int date_formats = 2130903046;

        private array() {}
    }

    public static final class attr
    {
        public static int extraSpacing = 2130968798;
        public static int fillColor = 2130968804;
        public static int pageColor = 2130969017;
        public static int radius = 2130969058;
        public static int strokeColor = 2130969120;
        public static int strokeWidth = 2130969121;

        private attr() {}
    }

    public static final class color
    {
        public static int ixravio_button_color = 2131099761;

        private color() {}
    }

    public static final class dimen
    {
        public static int activity_horizontal_margin = 2131165269;
        public static int activity_vertical_margin = 2131165270;
        public static int ixravio_list_item_padding_startend = 2131165273;
        public static int ixravio_list_item_padding_topbottom = 2131165274;
        public static int default_circle_indicator_extra_spacing = 2131165282;
        public static int default_circle_indicator_radius = 2131165283;
        public static int default_circle_indicator_stroke_width = 2131165284;

        private dimen() {}
    }

    public static final class drawable
    {
        public static int action_bar_menu_item_color_ixravio = 2131230800;
        public static int action_cancel = 2131230801;
        public static int action_search = 2131230802;
        public static int app_logo_default = 2131230803;
        public static int b_consult_instructions_for_use = 2131230804;
        public static int background_gradient = 2131230805;
        public static int blue_cursor = 2131230807;
        public static int box_rounded_corner_white = 2131230808;
        public static int btn_clear = 2131230813;
        public static int btn_clear_active_rect = 2131230814;
        public static int btn_clear_selected_rect = 2131230815;
        public static int btn_frame_normal = 2131230816;
        public static int btn_frame_pressed = 2131230817;
        public static int btn_green = 2131230818;
        public static int btn_green_rect = 2131230819;
        public static int btn_secondary_active_rect = 2131230824;
        public static int btn_secondary_selected_rect = 2131230825;
        public static int ixravio_btn = 2131230826;
        public static int ixravio_logo = 2131230827;
        public static int ixravio_logo_cropped = 2131230828;
        public static int ixravio_logo_ipad = 2131230829;
        public static int clear_btn_states = 2131230830;
        public static int gray_background_dark_gray_solid_border = 2131230862;
        public static int ic_action_cancel = 2131230864;
        public static int ic_action_new = 2131230865;
        public static int ic_action_search = 2131230866;
        public static int ic_ambiguous_black = 2131230867;
        public static int ic_ambiguous_blue = 2131230868;
        public static int ic_ambiguous_white = 2131230869;
        public static int img_bg_cardview_grey = 2131230944;
        public static int img_bg_cardview_white = 2131230945;
        public static int network_wifi = 2131230947;
        public static int secondary_btn_states = 2131230965;
        public static int splash_screen = 2131230967;
        public static int white_background_dark_gray_solid_border = 2131230979;

        private drawable() {}
    }

    public static final class id
    {
        public static int clearable_button = 2131361937;
        public static int clearable_edit_text = 2131361938;
        public static int connect_search_view = 2131361944;
        public static int dateLayout = 2131361955;
        public static int dateTextLabel = 2131361956;
        public static int dateTextView = 2131361957;
        public static int dst_radiobutton = 2131361980;
        public static int editTextUrl = 2131361986;
        public static int errorTextView = 2131361995;
        public static int search_view_clearable_edit_text = 2131362161;
        public static int search_view_hint_icon = 2131362162;
        public static int standard_radiobutton = 2131362191;
        public static int timeLayout = 2131362229;
        public static int timeTextLabel = 2131362230;
        public static int timeTextView = 2131362231;
        public static int timezone_radiogroup = 2131362232;
        public static int timezone_selection_layout = 2131362233;

        private id() {}
    }

    public static final class layout
    {
        public static int custom_clearable_edit_text = 2131558444;
        public static int custom_search_view = 2131558446;
        public static int fragment_date_time = 2131558450;
        public static int select_dialog_singlechoice = 2131558495;

        private layout() {}
    }

    public static final class string
    {
        public static int action_delete = 2131886135;
        public static int action_search = 2131886142;
        public static int contact_list_search_hint = 2131886203;
        public static int datepicker_invalid_futuredate = 2131886206;
        public static int datepicker_invalid_futuretime = 2131886207;
        public static int datetimepicker_date = 2131886209;
        public static int datetimepicker_dateformat = 2131886210;
        public static int datetimepicker_dialogtitle = 2131886211;
        public static int datetimepicker_time = 2131886212;
        public static int select_timezone_back = 2131886353;
        public static int select_timezone_daylight = 2131886354;
        public static int select_timezone_next = 2131886355;
        public static int select_timezone_standard = 2131886356;
        public static int select_timezone_text = 2131886357;

        private string() {}
    }

    public static final class style
    {
        public static int AlertDialogCustom = 2131951624;
        public static int CardStyle = 2131951787;
        public static int IxravioActionBar = 2131951788;
        public static int IxravioActionBarTitleText = 2131951789;
        public static int IxravioAlertDialogTheme = 2131951790;
        public static int IxravioButton = 2131951791;
        public static int IxravioButton_Clear = 2131951792;
        public static int IxravioButton_FullWidth = 2131951793;
        public static int IxravioButton_Secondary = 2131951794;
        public static int IxravioDialogTheme = 2131951795;
        public static int IxravioDrawerArrowToggle = 2131951796;
        public static int IxravioDropDownItemTextStyle = 2131951797;
        public static int IxravioListItem = 2131951798;
        public static int IxravioListItem_rtl = 2131951799;
        public static int IxravioListView = 2131951800;
        public static int IxravioListViewText = 2131951801;
        public static int IxravioListViewText_Primary = 2131951802;
        public static int IxravioListViewText_Secondary = 2131951803;
        public static int IxravioListViewText_Tertiary = 2131951804;
        public static int IxravioRadioIndicator = 2131951805;
        public static int IxravioText = 2131951806;
        public static int IxravioText_Inverse = 2131951807;
        public static int IxravioTextViewSpinner = 2131951808;
        public static int IxravioTheme = 2131951809;
        public static int IxravioThemeBase = 2131951810;
        public static int IxravioThemeNoActionBar = 2131951811;
        public static int IxravioToolbar = 2131951812;
        public static int DialogNoAnimation = 2131951813;
        public static int Header = 2131951818;
        public static int Header_Medium = 2131951819;
        public static int Header_Small = 2131951820;
        public static int Label = 2131951821;
        public static int Label_Large = 2131951822;
        public static int Label_Medium = 2131951823;
        public static int Label_Medium_Bold = 2131951824;
        public static int Label_Small = 2131951825;
        public static int Label_Small_Bold = 2131951826;
        public static int TextView = 2131951961;
        public static int TextViewWrapped = 2131951972;
        public static int TextView_Default = 2131951962;
        public static int TextView_Default_Bold = 2131951963;
        public static int TextView_Default_BoldItalics = 2131951964;
        public static int TextView_Default_Italics = 2131951965;
        public static int TextView_Large = 2131951966;
        public static int TextView_Large_Bold = 2131951967;
        public static int TextView_Large_BoldItalics = 2131951968;
        public static int TextView_Large_Italics = 2131951969;
        public static int TextView_Small = 2131951970;
        public static int TextView_Small_Bold = 2131951971;
        public static int ToolbarTheme = 2131952004;
        public static int TransparentTheme = 2131952005;

        private style() {}
    }

    public static final class styleable
    {
        public static int[] CirclePageIndicator;

        public static int CirclePageIndicator_android_background = 0;
        public static int CirclePageIndicator_extraSpacing = 1;
        public static int CirclePageIndicator_fillColor = 2;
        public static int CirclePageIndicator_pageColor = 3;
        public static int CirclePageIndicator_radius = 4;
        public static int CirclePageIndicator_strokeColor = 5;
        public static int CirclePageIndicator_strokeWidth = 6;

        static
        {
            CirclePageIndicator = new int[] { android.R.attr.background, R.attr.extraSpacing, R.attr.fillColor, R.attr.pageColor, R.attr.radius, R.attr.strokeColor, R.attr.strokeWidth };
        }

        private styleable() {}
    }
}
