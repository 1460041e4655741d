package com.talbemex.dms.helpers.camerahelper;

public final class R {
    public static final class attr {
        public static final int font = 2130903321;
        public static final int fontWeight = 2130903331;
        public static final int fontStyle = 2130903329;
        public static final int fontProviderAuthority = 2130903323;
        public static final int fontProviderPackage = 2130903327;
        public static final int fontProviderQuery = 2130903328;
        public static final int fontProviderCerts = 2130903324;
        public static final int fontProviderFetchStrategy = 2130903325;
        public static final int fontProviderFetchTimeout = 2130903326;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
    }
    public static final class color {
        public static final int notification_action_color_filter = 2131034221;
        public static final int notification_icon_bg_color = 2131034222;
        public static final int ripple_material_light = 2131034233;
        public static final int secondary_text_default_material_light = 2131034235;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099729;
        public static final int compat_button_inset_vertical_material = 2131099730;
        public static final int compat_button_padding_horizontal_material = 2131099731;
        public static final int compat_button_padding_vertical_material = 2131099732;
        public static final int compat_control_corner_material = 2131099733;
        public static final int notification_action_icon_size = 2131099843;
        public static final int notification_action_text_size = 2131099844;
        public static final int notification_big_circle_margin = 2131099845;
        public static final int notification_content_margin_start = 2131099846;
        public static final int notification_large_icon_height = 2131099847;
        public static final int notification_large_icon_width = 2131099848;
        public static final int notification_main_column_padding_top = 2131099849;
        public static final int notification_media_narrow_margin = 2131099850;
        public static final int notification_right_icon_size = 2131099851;
        public static final int notification_right_side_padding_top = 2131099852;
        public static final int notification_small_icon_background_padding = 2131099853;
        public static final int notification_small_icon_size_as_large = 2131099854;
        public static final int notification_subtext_size = 2131099855;
        public static final int notification_top_pad = 2131099856;
        public static final int notification_top_pad_large_text = 2131099857;
    }
    public static final class drawable {
        public static final int notification_action_background = 2131165547;
        public static final int notification_bg = 2131165548;
        public static final int notification_bg_low = 2131165549;
        public static final int notification_bg_low_normal = 2131165550;
        public static final int notification_bg_low_pressed = 2131165551;
        public static final int notification_bg_normal = 2131165552;
        public static final int notification_bg_normal_pressed = 2131165553;
        public static final int notification_icon_background = 2131165554;
        public static final int notification_template_icon_bg = 2131165555;
        public static final int notification_template_icon_low_bg = 2131165556;
        public static final int notification_tile_bg = 2131165557;
        public static final int notify_panel_notification_icon_bg = 2131165558;
    }
    public static final class id {
        public static final int action_container = 2131230776;
        public static final int action_divider = 2131230778;
        public static final int action_image = 2131230780;
        public static final int action_text = 2131230788;
        public static final int actions = 2131230789;
        public static final int async = 2131230802;
        public static final int blocking = 2131230811;
        public static final int chronometer = 2131230873;
        public static final int forever = 2131230937;
        public static final int icon = 2131230966;
        public static final int icon_group = 2131230967;
        public static final int info = 2131230992;
        public static final int italic = 2131230995;
        public static final int line1 = 2131231004;
        public static final int line3 = 2131231005;
        public static final int normal = 2131231043;
        public static final int notification_background = 2131231044;
        public static final int notification_main_column = 2131231045;
        public static final int notification_main_column_container = 2131231046;
        public static final int right_icon = 2131231074;
        public static final int right_side = 2131231075;
        public static final int tag_transition_group = 2131231156;
        public static final int text = 2131231164;
        public static final int text2 = 2131231165;
        public static final int time = 2131231223;
        public static final int title = 2131231225;
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296271;
    }
    public static final class layout {
        public static final int notification_action = 2131427377;
        public static final int notification_action_tombstone = 2131427378;
        public static final int notification_template_custom_big = 2131427385;
        public static final int notification_template_icon_group = 2131427386;
        public static final int notification_template_part_chronometer = 2131427390;
        public static final int notification_template_part_time = 2131427391;
    }
    public static final class string {
        public static final int error_camera_text_already_open = 2131689578;
        public static final int error_camera_text_configuration_failed = 2131689579;
        public static final int error_camera_text_disconnected = 2131689580;
        public static final int error_camera_text_io_error = 2131689581;
        public static final int error_camera_text_no_camera = 2131689582;
        public static final int error_camera_text_no_full_support = 2131689583;
        public static final int error_camera_text_permission_error = 2131689584;
        public static final int error_camera_text_unknown = 2131689585;
        public static final int error_camera_title_already_open = 2131689586;
        public static final int error_camera_title_configuration_failed = 2131689587;
        public static final int error_camera_title_disconnected = 2131689588;
        public static final int error_camera_title_io_error = 2131689589;
        public static final int error_camera_title_no_camera = 2131689590;
        public static final int error_camera_title_no_full_support = 2131689591;
        public static final int error_camera_title_permission_error = 2131689592;
        public static final int error_camera_title_unknown = 2131689593;
        public static final int status_bar_notification_info_overflow = 2131689780;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755287;
        public static final int TextAppearance_Compat_Notification_Info = 2131755288;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755290;
        public static final int TextAppearance_Compat_Notification_Time = 2131755293;
        public static final int TextAppearance_Compat_Notification_Title = 2131755295;
        public static final int Widget_Compat_NotificationActionContainer = 2131755466;
        public static final int Widget_Compat_NotificationActionText = 2131755467;
    }
    public static final class styleable {
        public static final int[] FontFamily = {
            2130903323, 2130903324, 2130903325, 2130903326,
            2130903327, 2130903328
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130903321, 2130903329, 2130903330,
            2130903331, 2130903703
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
    }
}
