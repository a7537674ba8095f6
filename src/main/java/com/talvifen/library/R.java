package com.talvifen.library;

public final class R {
    private R() {}

    public static final class anim {
        public static final int ebei_actionsheet_dialog_in = 2130771980;
        public static final int ebei_actionsheet_dialog_out = 2130771981;
        public static final int ebei_update_loading_progressbar_anim = 2130771986;

        private anim() {}
    }

    public static final class attr {
        public static final int border_color = 2130968631;
        public static final int border_thickness = 2130968632;
        public static final int civ_border_color = 2130968656;
        public static final int civ_border_overlay = 2130968657;
        public static final int civ_border_width = 2130968658;
        public static final int civ_circle_background_color = 2130968659;
        public static final int civ_fill_color = 2130968660;
        public static final int font = 2130968703;
        public static final int fontProviderAuthority = 2130968705;
        public static final int fontProviderCerts = 2130968706;
        public static final int fontProviderFetchStrategy = 2130968707;
        public static final int fontProviderFetchTimeout = 2130968708;
        public static final int fontProviderPackage = 2130968709;
        public static final int fontProviderQuery = 2130968710;
        public static final int fontStyle = 2130968711;
        public static final int fontWeight = 2130968712;
        public static final int item_dividerVisible = 2130968728;
        public static final int item_footerVisible = 2130968729;
        public static final int item_group = 2130968730;
        public static final int item_headerVisible = 2130968731;
        public static final int item_style = 2130968732;
        public static final int item_title = 2130968733;
        public static final int leftImg = 2130968744;
        public static final int leftImgOnly = 2130968745;
        public static final int leftText = 2130968746;
        public static final int leftTextOnly = 2130968747;
        public static final int leftVisible = 2130968748;
        public static final int rightImg = 2130968800;
        public static final int rightText = 2130968801;
        public static final int rightVisible = 2130968802;
        public static final int titleText = 2130968859;

        private attr() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {}
    }

    public static final class color {
        public static final int ebei_actionsheet_gray = 2131099720;
        public static final int ebei_activity_bg = 2131099721;
        public static final int ebei_black = 2131099722;
        public static final int ebei_blue = 2131099723;
        public static final int ebei_common_mainui = 2131099725;
        public static final int ebei_common_yellow = 2131099726;
        public static final int ebei_dialog_btn_text = 2131099727;
        public static final int ebei_divider_gray = 2131099728;
        public static final int ebei_text_common = 2131099734;
        public static final int ebei_text_common_dark = 2131099735;
        public static final int ebei_text_common_light = 2131099736;
        public static final int ebei_text_common_tint = 2131099737;
        public static final int ebei_text_hint = 2131099738;
        public static final int ebei_text_white_selected_with_blue = 2131099741;
        public static final int ebei_text_yellow = 2131099742;
        public static final int ebei_topbar_bg = 2131099743;
        public static final int ebei_transparent = 2131099744;
        public static final int ebei_white = 2131099747;
        public static final int notification_action_color_filter = 2131099790;
        public static final int notification_icon_bg_color = 2131099791;
        public static final int notification_material_background_media_default_color = 2131099792;
        public static final int primary_text_default_material_dark = 2131099803;
        public static final int ripple_material_light = 2131099840;
        public static final int secondary_text_default_material_dark = 2131099841;
        public static final int secondary_text_default_material_light = 2131099842;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165264;
        public static final int compat_button_inset_vertical_material = 2131165265;
        public static final int compat_button_padding_horizontal_material = 2131165266;
        public static final int compat_button_padding_vertical_material = 2131165267;
        public static final int compat_control_corner_material = 2131165268;
        public static final int ebei_activity_horizontal_margin = 2131165271;
        public static final int ebei_activity_vertical_margin = 2131165272;
        public static final int ebei_button_bottom_margin = 2131165273;
        public static final int ebei_common_bigger_text_size = 2131165274;
        public static final int ebei_common_mid_text_size = 2131165275;
        public static final int ebei_common_small_text_size = 2131165276;
        public static final int ebei_common_smaller_text_size = 2131165277;
        public static final int ebei_common_text_size = 2131165278;
        public static final int ebei_common_title_size = 2131165279;
        public static final int ebei_item_common_height = 2131165280;
        public static final int ebei_picture_pull_to_refresh_footer_height = 2131165284;
        public static final int ebei_picture_pull_to_refresh_last_update_time_text_size = 2131165285;
        public static final int ebei_picture_pull_to_refresh_last_update_time_top_margin = 2131165286;
        public static final int ebei_picture_pull_to_refresh_loading_text_size = 2131165287;
        public static final int ebei_title_bar_image_size = 2131165288;
        public static final int notification_action_icon_size = 2131165299;
        public static final int notification_action_text_size = 2131165300;
        public static final int notification_big_circle_margin = 2131165301;
        public static final int notification_content_margin_start = 2131165302;
        public static final int notification_large_icon_height = 2131165303;
        public static final int notification_large_icon_width = 2131165304;
        public static final int notification_main_column_padding_top = 2131165305;
        public static final int notification_media_narrow_margin = 2131165306;
        public static final int notification_right_icon_size = 2131165307;
        public static final int notification_right_side_padding_top = 2131165308;
        public static final int notification_small_icon_background_padding = 2131165309;
        public static final int notification_small_icon_size_as_large = 2131165310;
        public static final int notification_subtext_size = 2131165311;
        public static final int notification_top_pad = 2131165312;
        public static final int notification_top_pad_large_text = 2131165313;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ebei_actionsheet_bottom_selector = 2131230903;
        public static final int ebei_actionsheet_middle_selector = 2131230904;
        public static final int ebei_actionsheet_single_selector = 2131230905;
        public static final int ebei_actionsheet_top_selector = 2131230906;
        public static final int ebei_btn_arrow_down = 2131230907;
        public static final int ebei_btn_arrow_right = 2131230908;
        public static final int ebei_btn_arrow_up = 2131230910;
        public static final int ebei_btn_back = 2131230911;
        public static final int ebei_btn_back_white = 2131230912;
        public static final int ebei_btn_delete_right = 2131230914;
        public static final int ebei_btn_list_selected = 2131230920;
        public static final int ebei_btn_number_add = 2131230925;
        public static final int ebei_btn_number_minus = 2131230926;
        public static final int ebei_checkbox_select_single = 2131230963;
        public static final int ebei_common_loading = 2131230965;
        public static final int ebei_common_loading_grey = 2131230966;
        public static final int ebei_corner_bg_blue = 2131230967;
        public static final int ebei_corner_bg_white = 2131230968;
        public static final int ebei_corner_bg_yellow = 2131230970;
        public static final int ebei_corner_blue_stroke_bg = 2131230971;
        public static final int ebei_default_ptr_rotate = 2131230973;
        public static final int ebei_dialog_btn_bg = 2131230974;
        public static final int ebei_dialog_btn_bg_left = 2131230975;
        public static final int ebei_dialog_btn_bg_left_and_right = 2131230976;
        public static final int ebei_dialog_btn_bg_left_and_right_selector = 2131230977;
        public static final int ebei_dialog_btn_bg_left_selector = 2131230978;
        public static final int ebei_dialog_btn_bg_right = 2131230979;
        public static final int ebei_dialog_btn_bg_right_selector = 2131230980;
        public static final int ebei_divider_common_grey = 2131230981;
        public static final int ebei_divider_common_mid_grey = 2131230982;
        public static final int ebei_divider_vertical_common_grey = 2131230984;
        public static final int ebei_icon_common_loading = 2131230987;
        public static final int ebei_icon_common_loading_grey = 2131230988;
        public static final int ebei_switch_close = 2131231016;
        public static final int ebei_switch_open = 2131231017;
        public static final int ebei_toast_actionsheet_bottom_normal = 2131231027;
        public static final int ebei_toast_actionsheet_bottom_pressed = 2131231028;
        public static final int ebei_toast_actionsheet_middle_normal = 2131231029;
        public static final int ebei_toast_actionsheet_middle_pressed = 2131231030;
        public static final int ebei_toast_actionsheet_single_normal = 2131231031;
        public static final int ebei_toast_actionsheet_single_pressed = 2131231032;
        public static final int ebei_toast_actionsheet_top_normal = 2131231033;
        public static final int ebei_toast_actionsheet_top_pressed = 2131231034;
        public static final int ebei_xsearch_loading = 2131231048;
        public static final int ebei_xsearch_msg_pull_arrow_down = 2131231049;
        public static final int notification_action_background = 2131231131;
        public static final int notification_bg = 2131231132;
        public static final int notification_bg_low = 2131231133;
        public static final int notification_bg_low_normal = 2131231134;
        public static final int notification_bg_low_pressed = 2131231135;
        public static final int notification_bg_normal = 2131231136;
        public static final int notification_bg_normal_pressed = 2131231137;
        public static final int notification_icon_background = 2131231138;
        public static final int notification_template_icon_bg = 2131231139;
        public static final int notification_template_icon_low_bg = 2131231140;
        public static final int notification_tile_bg = 2131231141;
        public static final int notify_panel_notification_icon_bg = 2131231142;

        private drawable() {}
    }

    public static final class id {
        public static final int HorizontalScrollView = 2131296259;
        public static final int action0 = 2131296263;
        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296274;
        public static final int action_text = 2131296280;
        public static final int actions = 2131296281;
        public static final int async = 2131296294;
        public static final int attachment_layout = 2131296295;
        public static final int blocking = 2131296309;
        public static final int btnBack = 2131296318;
        public static final int btnLeft = 2131296322;
        public static final int btn_add = 2131296331;
        public static final int btn_cancel = 2131296332;
        public static final int btn_mid = 2131296337;
        public static final int btn_minus = 2131296338;
        public static final int btn_ok = 2131296339;
        public static final int btn_right = 2131296340;
        public static final int cancel_action = 2131296342;
        public static final int chronometer = 2131296357;
        public static final int end_padder = 2131296430;
        public static final int et_number = 2131296439;
        public static final int et_value = 2131296440;
        public static final int forever = 2131296452;
        public static final int icon = 2131296464;
        public static final int icon_group = 2131296465;
        public static final int info = 2131296475;
        public static final int italic = 2131296488;
        public static final int ivTitleProgress = 2131296494;
        public static final int iv_arrow = 2131296497;
        public static final int iv_image = 2131296512;
        public static final int iv_progress = 2131296520;
        public static final int lLayout_content = 2131296523;
        public static final int left_layout = 2131296557;
        public static final int line1 = 2131296558;
        public static final int line3 = 2131296559;
        public static final int media_actions = 2131296583;
        public static final int normal = 2131296605;
        public static final int notification_background = 2131296607;
        public static final int notification_main_column = 2131296608;
        public static final int notification_main_column_container = 2131296609;
        public static final int progressbar = 2131296720;
        public static final int pull_to_load_footer_content = 2131296721;
        public static final int pull_to_load_footer_hint_textview = 2131296722;
        public static final int pull_to_load_footer_progressbar = 2131296723;
        public static final int pull_to_load_image = 2131296724;
        public static final int pull_to_refresh_header_arrow = 2131296725;
        public static final int pull_to_refresh_header_content = 2131296726;
        public static final int pull_to_refresh_header_hint_textview = 2131296727;
        public static final int pull_to_refresh_header_progressbar = 2131296728;
        public static final int pull_to_refresh_header_text = 2131296729;
        public static final int pull_to_refresh_header_time = 2131296730;
        public static final int pull_to_refresh_last_update_time_text = 2131296731;
        public static final int right_icon = 2131296753;
        public static final int right_layout = 2131296754;
        public static final int right_side = 2131296755;
        public static final int sLayout_content = 2131296758;
        public static final int status_bar_latest_event_content = 2131296801;
        public static final int text = 2131296808;
        public static final int text2 = 2131296809;
        public static final int time = 2131296814;
        public static final int title = 2131296819;
        public static final int title_layout = 2131296823;
        public static final int tvTitle = 2131296843;
        public static final int tv_button_text = 2131296851;
        public static final int tv_message = 2131296872;
        public static final int tv_message2 = 2131296873;
        public static final int tv_name = 2131296877;
        public static final int tv_progress = 2131296893;
        public static final int tv_select_value = 2131296897;
        public static final int tv_title = 2131296904;
        public static final int tv_value = 2131296908;
        public static final int txt_cancel = 2131296910;
        public static final int txt_title = 2131296911;
        public static final int view_button = 2131296945;
        public static final int view_content = 2131296947;
        public static final int view_content2 = 2131296948;
        public static final int view_custom = 2131296949;
        public static final int view_divider = 2131296951;
        public static final int view_divider_vertical = 2131296952;
        public static final int view_footer = 2131296954;
        public static final int view_header = 2131296955;
        public static final int view_list = 2131296959;
        public static final int view_number = 2131296962;
        public static final int view_parent = 2131296963;
        public static final int view_progress = 2131296965;
        public static final int view_progress2 = 2131296966;
        public static final int view_progressbar = 2131296967;
        public static final int view_right = 2131296968;
        public static final int view_select = 2131296970;
        public static final int view_title_root = 2131296972;

        private id() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361794;
        public static final int status_bar_notification_info_maxnum = 2131361796;

        private integer() {}
    }

    public static final class layout {
        public static final int ebei_pull_to_load_footer = 2131427438;
        public static final int ebei_pull_to_refresh_header = 2131427439;
        public static final int ebei_toast_view_actionsheet = 2131427440;
        public static final int ebei_view_common_item = 2131427443;
        public static final int ebei_view_common_title_bar = 2131427444;
        public static final int ebei_view_list_text_with_check = 2131427449;
        public static final int ebei_view_message_dialog = 2131427453;
        public static final int ebei_view_number_variate = 2131427454;
        public static final int notification_action = 2131427471;
        public static final int notification_action_tombstone = 2131427472;
        public static final int notification_media_action = 2131427473;
        public static final int notification_media_cancel_action = 2131427474;
        public static final int notification_template_big_media = 2131427475;
        public static final int notification_template_big_media_custom = 2131427476;
        public static final int notification_template_big_media_narrow = 2131427477;
        public static final int notification_template_big_media_narrow_custom = 2131427478;
        public static final int notification_template_custom_big = 2131427479;
        public static final int notification_template_icon_group = 2131427480;
        public static final int notification_template_lines_media = 2131427481;
        public static final int notification_template_media = 2131427482;
        public static final int notification_template_media_custom = 2131427483;
        public static final int notification_template_part_chronometer = 2131427484;
        public static final int notification_template_part_time = 2131427485;

        private layout() {}
    }

    public static final class string {
        public static final int activity_cannot_start = 2131623969;
        public static final int ebei_activity_cannot_start = 2131624007;
        public static final int ebei_app_name = 2131624009;
        public static final int ebei_back = 2131624010;
        public static final int ebei_cancel = 2131624013;
        public static final int ebei_common_item_style_default = 2131624017;
        public static final int ebei_common_item_style_edit = 2131624018;
        public static final int ebei_common_item_style_number = 2131624019;
        public static final int ebei_common_item_style_select = 2131624020;
        public static final int ebei_common_item_style_select_single = 2131624021;
        public static final int ebei_content_description = 2131624023;
        public static final int ebei_input_hint = 2131624040;
        public static final int ebei_input_hint_x = 2131624041;
        public static final int ebei_network_disconnect = 2131624059;
        public static final int ebei_ok = 2131624068;
        public static final int ebei_options = 2131624072;
        public static final int ebei_options_item = 2131624073;
        public static final int ebei_pull_to_refresh_header_hint_loading = 2131624080;
        public static final int ebei_pull_to_refresh_header_hint_normal = 2131624081;
        public static final int ebei_pull_to_refresh_header_hint_normal2 = 2131624082;
        public static final int ebei_pull_to_refresh_header_hint_ready = 2131624083;
        public static final int ebei_pull_to_refresh_header_last_time = 2131624084;
        public static final int ebei_pull_to_refresh_refreshing_label = 2131624085;
        public static final int ebei_pull_to_refresh_to_end = 2131624086;
        public static final int ebei_pushmsg_center_load_more_ongoing_text = 2131624087;
        public static final int ebei_pushmsg_center_no_more_msg = 2131624088;
        public static final int ebei_pushmsg_center_pull_down_text = 2131624089;
        public static final int ebei_pushmsg_center_pull_down_update_time = 2131624090;
        public static final int status_bar_notification_info_overflow = 2131624504;

        private string() {}
    }

    public static final class style {
        public static final int EbeiActionSheetDialogAnimation = 2131689639;
        public static final int EbeiActionSheetDialogStyle = 2131689640;
        public static final int EbeiCustomDialog = 2131689644;
        public static final int EbeiCustomDimDialog = 2131689645;
        public static final int EbeiCustomDimFullDialog = 2131689646;
        public static final int EbeiCustomFullDialog = 2131689647;
        public static final int TextAppearance_Compat_Notification = 2131689778;
        public static final int TextAppearance_Compat_Notification_Info = 2131689779;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689780;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689781;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689782;
        public static final int TextAppearance_Compat_Notification_Media = 2131689783;
        public static final int TextAppearance_Compat_Notification_Time = 2131689784;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689785;
        public static final int TextAppearance_Compat_Notification_Title = 2131689786;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689787;
        public static final int Widget_Compat_NotificationActionContainer = 2131689891;
        public static final int Widget_Compat_NotificationActionText = 2131689892;

        private style() {}
    }

    public static final class styleable {
        public static final int[] CircleImageView = {0x7f040050, 0x7f040051, 0x7f040052, 0x7f040053, 0x7f040054};
        public static final int CircleImageView_civ_border_color = 0;
        public static final int CircleImageView_civ_border_overlay = 1;
        public static final int CircleImageView_civ_border_width = 2;
        public static final int CircleImageView_civ_circle_background_color = 3;
        public static final int CircleImageView_civ_fill_color = 4;
        public static final int[] EbeiCommonItemView = {0x7f040098, 0x7f040099, 0x7f04009a, 0x7f04009b, 0x7f04009c, 0x7f04009d};
        public static final int EbeiCommonItemView_item_dividerVisible = 0;
        public static final int EbeiCommonItemView_item_footerVisible = 1;
        public static final int EbeiCommonItemView_item_group = 2;
        public static final int EbeiCommonItemView_item_headerVisible = 3;
        public static final int EbeiCommonItemView_item_style = 4;
        public static final int EbeiCommonItemView_item_title = 5;
        public static final int[] EbeiTopbar = {0x7f0400a8, 0x7f0400a9, 0x7f0400aa, 0x7f0400ab, 0x7f0400ac, 0x7f0400e0, 0x7f0400e1, 0x7f0400e2, 0x7f04011b};
        public static final int EbeiTopbar_leftImg = 0;
        public static final int EbeiTopbar_leftImgOnly = 1;
        public static final int EbeiTopbar_leftText = 2;
        public static final int EbeiTopbar_leftTextOnly = 3;
        public static final int EbeiTopbar_leftVisible = 4;
        public static final int EbeiTopbar_rightImg = 5;
        public static final int EbeiTopbar_rightText = 6;
        public static final int EbeiTopbar_rightVisible = 7;
        public static final int EbeiTopbar_titleText = 8;
        public static final int[] FontFamily = {0x7f040081, 0x7f040082, 0x7f040083, 0x7f040084, 0x7f040085, 0x7f040086};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamilyFont = {0x7f04007f, 0x7f040087, 0x7f040088};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] RoundPercentImage = {0x7f040037, 0x7f040038};
        public static final int RoundPercentImage_border_color = 0;
        public static final int RoundPercentImage_border_thickness = 1;

        private styleable() {}
    }
}
