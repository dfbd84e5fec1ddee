package net.dorlavia.cutoutcamPro;

public final class R {
    public static final class anim {
        public static final int rotate = 0x7f040000;
        public static final int rotate_90 = 0x7f040001;
        public static final int slide_and_fade_in_top = 0x7f040002;
        public static final int slide_in_left = 0x7f040003;
        public static final int slide_in_right = 0x7f040004;
        public static final int slide_out_left = 0x7f040005;
        public static final int slide_out_right = 0x7f040006;
    }

    public static final class array {
        public static final int format_titles = 0x7f070000;
        public static final int quality_titles = 0x7f070001;
        public static final int quality_values = 0x7f070002;
    }

    public static final class attr {
        public static final int circleColor = 0x7f010000;
        public static final int circleRadius = 0x7f010001;
        public static final int icon = 0x7f010002;
        public static final int layout_angle = 0x7f010003;
    }

    public static final class color {
        public static final int black = 0x7f080000;
        public static final int blue_dark_gray = 0x7f080001;
        public static final int button_text = 0x7f080002;
        public static final int dark_gray = 0x7f080003;
        public static final int dialog_background = 0x7f080004;
        public static final int light_gray = 0x7f080005;
        public static final int magenta = 0x7f080006;
        public static final int very_light_gray = 0x7f080007;
        public static final int white = 0x7f080008;
    }

    public static final class dimen {
        public static final int activity_label_text_size = 0x7f090000;
        public static final int bubble_text_padding = 0x7f090001;
        public static final int content_padding = 0x7f090002;
        public static final int content_padding_half = 0x7f090003;
        public static final int control_panel_button_margin = 0x7f090004;
        public static final int cutout_pointer_radius1 = 0x7f090005;
        public static final int cutout_pointer_radius2 = 0x7f090006;
        public static final int dialog_bubble_width = 0x7f090007;
        public static final int dialog_circle_radius = 0x7f090008;
        public static final int dialog_text_size = 0x7f090009;
        public static final int grid_border_size = 0x7f09000a;
        public static final int menu_padding_left = 0x7f09000b;
        public static final int path_manager_snap_tolerance = 0x7f09000c;
        public static final int path_point_radius = 0x7f09000d;
        public static final int path_point_radius_selected = 0x7f09000e;
    }

    public static final class drawable {
        public static final int add = 0x7f020000;
        public static final int add_image_camera = 0x7f020001;
        public static final int add_image_clipboard = 0x7f020002;
        public static final int add_layer = 0x7f020003;
        public static final int az_subtle = 0x7f020004;
        public static final int background_bright = 0x7f020005;
        public static final int button_background = 0x7f020006;
        public static final int camera = 0x7f020007;
        public static final int cancel = 0x7f020008;
        public static final int check = 0x7f020009;
        public static final int copy_icon = 0x7f02000a;
        public static final int cutout = 0x7f02000b;
        public static final int debut_dark = 0x7f02000c;
        public static final int effects = 0x7f02000d;
        public static final int facebook = 0x7f02000e;
        public static final int facebook_background = 0x7f02000f;
        public static final int flip = 0x7f020010;
        public static final int gallery = 0x7f020011;
        public static final int hand = 0x7f020012;
        public static final int help = 0x7f020013;
        public static final int ic_empty = 0x7f020014;
        public static final int ic_error = 0x7f020015;
        public static final int ic_launcher = 0x7f020016;
        public static final int ic_stub = 0x7f020017;
        public static final int icon = 0x7f020018;
        public static final int instructions_cutout1 = 0x7f020019;
        public static final int instructions_cutout2 = 0x7f02001a;
        public static final int instructions_edit_paths = 0x7f02001b;
        public static final int instructions_multiple_paths = 0x7f02001c;
        public static final int instructions_pro = 0x7f02001d;
        public static final int instructions_save = 0x7f02001e;
        public static final int instructions_shoot = 0x7f02001f;
        public static final int instructions_undo = 0x7f020020;
        public static final int instructions_zoom = 0x7f020021;
        public static final int invert = 0x7f020022;
        public static final int left = 0x7f020023;
        public static final int load = 0x7f020024;
        public static final int load_shape = 0x7f020025;
        public static final int logo = 0x7f020026;
        public static final int menu = 0x7f020027;
        public static final int move = 0x7f020028;
        public static final int overscroll_edge = 0x7f020029;
        public static final int overscroll_glow = 0x7f02002a;
        public static final int paper = 0x7f02002b;
        public static final int pro_batch = 0x7f02002c;
        public static final int right = 0x7f02002d;
        public static final int rotate = 0x7f02002e;
        public static final int save = 0x7f02002f;
        public static final int save_shape = 0x7f020030;
        public static final int scale = 0x7f020031;
        public static final int scale_knob = 0x7f020032;
        public static final int settings = 0x7f020033;
        public static final int shadow_navigationbar = 0x7f020034;
        public static final int spinner = 0x7f020035;
        public static final int subtract = 0x7f020036;
        public static final int switch_camera = 0x7f020037;
        public static final int switch_layers = 0x7f020038;
        public static final int trash = 0x7f020039;
        public static final int tune_brightness = 0x7f02003a;
        public static final int undo = 0x7f02003b;
    }

    public static final class id {
        public static final int activity_webview_btn_close = 0x7f0a0007;
        public static final int activity_webview_container = 0x7f0a0006;
        public static final int bFacebookConnect = 0x7f0a0016;
        public static final int bLogin = 0x7f0a0019;
        public static final int bRegister = 0x7f0a0033;
        public static final int bShare = 0x7f0a003a;
        public static final int cbFacebookConnect = 0x7f0a0039;
        public static final int content_frame = 0x7f0a0003;
        public static final int dialog_shape_actions_bt_cancel = 0x7f0a000a;
        public static final int dialog_shape_actions_bt_delete = 0x7f0a0008;
        public static final int dialog_shape_actions_bt_export_to_svg = 0x7f0a0009;
        public static final int fragment_container = 0x7f0a0000;
        public static final int fragment_shape_list_tb_get_more_shapes = 0x7f0a000c;
        public static final int fragment_shape_list_tv_not_loaded = 0x7f0a000b;
        public static final int fragment_shape_list_view = 0x7f0a000d;
        public static final int fragment_web_view_wv = 0x7f0a000e;
        public static final int header = 0x7f0a0015;
        public static final int info_layout = 0x7f0a001f;
        public static final int item_grid_shape_rl1 = 0x7f0a000f;
        public static final int item_grid_shape_rl2 = 0x7f0a0011;
        public static final int item_grid_shape_rl3 = 0x7f0a0013;
        public static final int item_grid_shape_sv1 = 0x7f0a0010;
        public static final int item_grid_shape_sv2 = 0x7f0a0012;
        public static final int item_grid_shape_sv3 = 0x7f0a0014;
        public static final int ivPreview = 0x7f0a0036;
        public static final int iv_navigationbar_shadow = 0x7f0a0004;
        public static final int layout = 0x7f0a001b;
        public static final int linearLayout1 = 0x7f0a0035;
        public static final int link_to_login = 0x7f0a0034;
        public static final int link_to_register = 0x7f0a001a;
        public static final int menu_layout = 0x7f0a0021;
        public static final int overlay_layout = 0x7f0a001d;
        public static final int page_frame = 0x7f0a0002;
        public static final int popup_dialog_import_image__rl_layout = 0x7f0a0025;
        public static final int popup_dialog_import_image_btn_camera = 0x7f0a002b;
        public static final int popup_dialog_import_image_btn_clipboard = 0x7f0a0027;
        public static final int popup_dialog_import_image_btn_gallery = 0x7f0a0029;
        public static final int popup_dialog_import_image_rl_container = 0x7f0a0026;
        public static final int popup_dialog_import_image_tb_camera = 0x7f0a002c;
        public static final int popup_dialog_import_image_tb_clipboard = 0x7f0a0028;
        public static final int popup_dialog_import_image_tb_gallery = 0x7f0a002a;
        public static final int popup_dialog_tb_icon = 0x7f0a003d;
        public static final int popup_dialog_tb_minus = 0x7f0a003f;
        public static final int popup_dialog_tb_no = 0x7f0a0024;
        public static final int popup_dialog_tb_plus = 0x7f0a003e;
        public static final int popup_dialog_tb_value = 0x7f0a0022;
        public static final int popup_dialog_tb_yes = 0x7f0a0023;
        public static final int popup_help_hv_pointer = 0x7f0a0030;
        public static final int popup_help_tb_close = 0x7f0a002f;
        public static final int popup_help_tb_message_left = 0x7f0a002d;
        public static final int popup_help_tb_message_right = 0x7f0a002e;
        public static final int popup_progressbar_iv = 0x7f0a0031;
        public static final int preview_layout = 0x7f0a001c;
        public static final int progress_bar = 0x7f0a0005;
        public static final int tag_shape = 0x7f0a0001;
        public static final int tbEmail = 0x7f0a0032;
        public static final int tbPassword = 0x7f0a0018;
        public static final int tbTitle = 0x7f0a0037;
        public static final int tbUsername = 0x7f0a0017;
        public static final int textView1 = 0x7f0a0038;
        public static final int top_layout = 0x7f0a001e;
        public static final int txtShare = 0x7f0a003b;
        public static final int view_control_rl_container = 0x7f0a003c;
        public static final int webView1 = 0x7f0a0040;
        public static final int zoom_mode_enabled = 0x7f0a0020;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int activity_webview = 0x7f030001;
        public static final int dialog_shape_actions = 0x7f030002;
        public static final int fragment_shape_list = 0x7f030003;
        public static final int fragment_web_view = 0x7f030004;
        public static final int item_grid_shape_3 = 0x7f030005;
        public static final int login = 0x7f030006;
        public static final int main = 0x7f030007;
        public static final int popup_dialog = 0x7f030008;
        public static final int popup_dialog_import_image = 0x7f030009;
        public static final int popup_help = 0x7f03000a;
        public static final int popup_progressbar = 0x7f03000b;
        public static final int register = 0x7f03000c;
        public static final int share = 0x7f03000d;
        public static final int view_control_blend_mode = 0x7f03000e;
        public static final int view_control_brightness = 0x7f03000f;
        public static final int webview = 0x7f030010;
    }

    public static final class raw {
        public static final int ormlite_config = 0x7f060000;
    }

    public static final class string {
        public static final int activity_edit_layer_label = 0x7f0b0000;
        public static final int activity_name_licenses = 0x7f0b0001;
        public static final int activity_name_preferences = 0x7f0b0002;
        public static final int app_name = 0x7f0b0003;
        public static final int back = 0x7f0b0004;
        public static final int cancel = 0x7f0b0005;
        public static final int delete = 0x7f0b0006;
        public static final int dialog_ask_for_like = 0x7f0b0007;
        public static final int dialog_ask_for_like_no = 0x7f0b0008;
        public static final int dialog_ask_for_like_yes = 0x7f0b0009;
        public static final int dialog_ask_for_vote_later = 0x7f0b000a;
        public static final int dialog_clear_composition_and_start_tutorial = 0x7f0b000b;
        public static final int dialog_clear_composition_ok = 0x7f0b000c;
        public static final int dialog_import_image_from_camera = 0x7f0b000d;
        public static final int dialog_import_image_from_clipboard = 0x7f0b000e;
        public static final int dialog_import_image_from_gallery = 0x7f0b000f;
        public static final int dialog_import_image_title = 0x7f0b0010;
        public static final int dialog_really_quit = 0x7f0b0011;
        public static final int dialog_shape_options_title = 0x7f0b0012;
        public static final int dialog_stop_tutorial = 0x7f0b0013;
        public static final int dialog_title_feedback = 0x7f0b0014;
        public static final int dialog_want_to_create_new_image = 0x7f0b0015;
        public static final int dialog_want_to_share = 0x7f0b0016;
        public static final int dialog_want_to_show_tutorial = 0x7f0b0017;
        public static final int export_to_svg = 0x7f0b0018;
        public static final int feature_copy_area = 0x7f0b0019;
        public static final int feature_editing_paths = 0x7f0b001a;
        public static final int feature_loading_images = 0x7f0b001b;
        public static final int feature_pro_shapes = 0x7f0b001c;
        public static final int feature_saving_shapes = 0x7f0b001d;
        public static final int feature_tune_blend_mode = 0x7f0b001e;
        public static final int feature_tune_brightness = 0x7f0b001f;
        public static final int flurry_ali_key = 0x7f0b0020;
        public static final int get_more_shapes = 0x7f0b0021;
        public static final int message_error_occured = 0x7f0b0022;
        public static final int message_shape_saved = 0x7f0b0023;
        public static final int no = 0x7f0b0024;
        public static final int ok = 0x7f0b0025;
        public static final int only_in_pro = 0x7f0b0026;
        public static final int region_copied_to_clipboard = 0x7f0b0027;
        public static final int shape_was_deleted = 0x7f0b0028;
        public static final int shape_was_exported = 0x7f0b0029;
        public static final int tutorial_after_shoot = 0x7f0b002a;
        public static final int tutorial_cool = 0x7f0b002b;
        public static final int tutorial_cut_out_again1 = 0x7f0b002c;
        public static final int tutorial_cut_out_again2 = 0x7f0b002d;
        public static final int tutorial_cut_out_again3 = 0x7f0b002e;
        public static final int tutorial_cut_out_polygon1 = 0x7f0b002f;
        public static final int tutorial_cut_out_polygon2 = 0x7f0b0030;
        public static final int tutorial_invert_selection = 0x7f0b0031;
        public static final int tutorial_load_predefined_shape = 0x7f0b0032;
        public static final int tutorial_now_draw_a_closed_path = 0x7f0b0033;
        public static final int tutorial_save_image1 = 0x7f0b0034;
        public static final int tutorial_save_image2 = 0x7f0b0035;
        public static final int tutorial_shoot_a_photo = 0x7f0b0036;
        public static final int tutorial_shoot_a_photo_again = 0x7f0b0037;
        public static final int tutorial_undo1 = 0x7f0b0038;
        public static final int tutorial_undo2 = 0x7f0b0039;
        public static final int tutorial_welcome1 = 0x7f0b003a;
        public static final int tutorial_welcome2 = 0x7f0b003b;
        public static final int tutorial_welcome3 = 0x7f0b003c;
        public static final int tutorial_welcome4 = 0x7f0b003d;
        public static final int tutorial_welcome5 = 0x7f0b003e;
        public static final int yes = 0x7f0b003f;
    }

    public static final class style {
        public static final int AppTheme = 0x7f0c0000;
        public static final int DialogActionButtonText = 0x7f0c0001;
        public static final int MenuShadowText = 0x7f0c0002;
        public static final int ShadowText = 0x7f0c0003;
        public static final int ShadowTitle = 0x7f0c0004;
        public static final int ShapeViewThumb = 0x7f0c0005;
        public static final int Title = 0x7f0c0006;
        public static final int buttontext = 0x7f0c0007;
    }

    public static final class styleable {
        public static final int BubbleText_circleColor = 0;
        public static final int[] BubbleText = {
                0x7f010000
        };
        public static final int IconButton_android_textColor = 0;
        public static final int IconButton_circleColor = 1;
        public static final int IconButton_circleRadius = 2;
        public static final int IconButton_icon = 3;
        public static final int[] IconButton = {
                0x01010098, 0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int RotateLayout_Layout_layout_angle = 0;
        public static final int[] RotateLayout_Layout = {
                0x7f010003
        };
        public static final int TextButton_android_textSize = 0;
        public static final int TextButton_android_textColor = 1;
        public static final int TextButton_android_text = 2;
        public static final int TextButton_circleColor = 3;
        public static final int TextButton_circleRadius = 4;
        public static final int TextButton_icon = 5;
        public static final int[] TextButton = {
                0x01010095, 0x01010098, 0x0101014f, 0x7f010000, 0x7f010001, 0x7f010002
        };
    }

    public static final class xml {
        public static final int preferences = 0x7f050000;
        public static final int styles = 0x7f050001;
    }
}
