package androidx.viewpager;

public final class R {
	private R() {
	}

	public static final class attr {
		public static int alpha;
		public static int font;
		public static int fontProviderAuthority;
		public static int fontProviderCerts;
		public static int fontProviderFetchStrategy;
		public static int fontProviderFetchTimeout;
		public static int fontProviderPackage;
		public static int fontProviderQuery;
		public static int fontStyle;
		public static int fontVariationSettings;
		public static int fontWeight;
		public static int ttcIndex;

		static {
			alpha = 2130903084;
			font = 2130903521;
			fontProviderAuthority = 2130903523;
			fontProviderCerts = 2130903524;
			fontProviderFetchStrategy = 2130903526;
			fontProviderFetchTimeout = 2130903527;
			fontProviderPackage = 2130903528;
			fontProviderQuery = 2130903529;
			fontStyle = 2130903531;
			fontVariationSettings = 2130903532;
			fontWeight = 2130903533;
			ttcIndex = 2130904173;
		}

		private attr() {
		}
	}

	public static final class color {
		public static int notification_action_color_filter;
		public static int notification_icon_bg_color;
		public static int ripple_material_light;
		public static int secondary_text_default_material_light;

		static {
			notification_action_color_filter = 2131034863;
			notification_icon_bg_color = 2131034864;
			ripple_material_light = 2131034884;
			secondary_text_default_material_light = 2131034886;
		}

		private color() {
		}
	}

	public static final class dimen {
		public static int compat_button_inset_horizontal_material;
		public static int compat_button_inset_vertical_material;
		public static int compat_button_padding_horizontal_material;
		public static int compat_button_padding_vertical_material;
		public static int compat_control_corner_material;
		public static int compat_notification_large_icon_max_height;
		public static int compat_notification_large_icon_max_width;
		public static int notification_action_icon_size;
		public static int notification_action_text_size;
		public static int notification_big_circle_margin;
		public static int notification_content_margin_start;
		public static int notification_large_icon_height;
		public static int notification_large_icon_width;
		public static int notification_main_column_padding_top;
		public static int notification_media_narrow_margin;
		public static int notification_right_icon_size;
		public static int notification_right_side_padding_top;
		public static int notification_small_icon_background_padding;
		public static int notification_small_icon_size_as_large;
		public static int notification_subtext_size;
		public static int notification_top_pad;
		public static int notification_top_pad_large_text;

		static {
			compat_button_inset_horizontal_material = 2131099734;
			compat_button_inset_vertical_material = 2131099735;
			compat_button_padding_horizontal_material = 2131099736;
			compat_button_padding_vertical_material = 2131099737;
			compat_control_corner_material = 2131099738;
			compat_notification_large_icon_max_height = 2131099739;
			compat_notification_large_icon_max_width = 2131099740;
			notification_action_icon_size = 2131100428;
			notification_action_text_size = 2131100429;
			notification_big_circle_margin = 2131100430;
			notification_content_margin_start = 2131100431;
			notification_large_icon_height = 2131100432;
			notification_large_icon_width = 2131100433;
			notification_main_column_padding_top = 2131100434;
			notification_media_narrow_margin = 2131100435;
			notification_right_icon_size = 2131100436;
			notification_right_side_padding_top = 2131100437;
			notification_small_icon_background_padding = 2131100438;
			notification_small_icon_size_as_large = 2131100439;
			notification_subtext_size = 2131100440;
			notification_top_pad = 2131100441;
			notification_top_pad_large_text = 2131100442;
		}

		private dimen() {
		}
	}

	public static final class drawable {
		public static int notification_action_background;
		public static int notification_bg;
		public static int notification_bg_low;
		public static int notification_bg_low_normal;
		public static int notification_bg_low_pressed;
		public static int notification_bg_normal;
		public static int notification_bg_normal_pressed;
		public static int notification_icon_background;
		public static int notification_template_icon_bg;
		public static int notification_template_icon_low_bg;
		public static int notification_tile_bg;
		public static int notify_panel_notification_icon_bg;

		static {
			notification_action_background = 2131165453;
			notification_bg = 2131165454;
			notification_bg_low = 2131165455;
			notification_bg_low_normal = 2131165456;
			notification_bg_low_pressed = 2131165457;
			notification_bg_normal = 2131165458;
			notification_bg_normal_pressed = 2131165459;
			notification_icon_background = 2131165460;
			notification_template_icon_bg = 2131165462;
			notification_template_icon_low_bg = 2131165463;
			notification_tile_bg = 2131165464;
			notify_panel_notification_icon_bg = 2131165465;
		}

		private drawable() {
		}
	}

	public static final class id {
		public static int action_container;
		public static int action_divider;
		public static int action_image;
		public static int action_text;
		public static int actions;
		public static int async;
		public static int blocking;
		public static int chronometer;
		public static int forever;
		public static int icon;
		public static int icon_group;
		public static int info;
		public static int italic;
		public static int line1;
		public static int line3;
		public static int normal;
		public static int notification_background;
		public static int notification_main_column;
		public static int notification_main_column_container;
		public static int right_icon;
		public static int right_side;
		public static int tag_transition_group;
		public static int tag_unhandled_key_event_manager;
		public static int tag_unhandled_key_listeners;
		public static int text;
		public static int text2;
		public static int time;
		public static int title;

		static {
			action_container = 2131230776;
			action_divider = 2131230778;
			action_image = 2131230779;
			action_text = 2131230785;
			actions = 2131230786;
			async = 2131230798;
			blocking = 2131230811;
			chronometer = 2131230832;
			forever = 2131230922;
			icon = 2131230941;
			icon_group = 2131230942;
			info = 2131230948;
			italic = 2131230952;
			line1 = 2131230966;
			line3 = 2131230967;
			normal = 2131231056;
			notification_background = 2131231057;
			notification_main_column = 2131231058;
			notification_main_column_container = 2131231059;
			right_icon = 2131231126;
			right_side = 2131231127;
			tag_transition_group = 2131231218;
			tag_unhandled_key_event_manager = 2131231219;
			tag_unhandled_key_listeners = 2131231220;
			text = 2131231222;
			text2 = 2131231223;
			time = 2131231241;
			title = 2131231242;
		}

		private id() {
		}
	}

	public static final class integer {
		public static int status_bar_notification_info_maxnum;

		static {
			status_bar_notification_info_maxnum = 2131296323;
		}

		private integer() {
		}
	}

	public static final class layout {
		public static int notification_action;
		public static int notification_action_tombstone;
		public static int notification_template_custom_big;
		public static int notification_template_icon_group;
		public static int notification_template_part_chronometer;
		public static int notification_template_part_time;

		static {
			notification_action = 2131427442;
			notification_action_tombstone = 2131427443;
			notification_template_custom_big = 2131427450;
			notification_template_icon_group = 2131427451;
			notification_template_part_chronometer = 2131427455;
			notification_template_part_time = 2131427456;
		}

		private layout() {
		}
	}

	public static final class string {
		public static int status_bar_notification_info_overflow;

		static {
			status_bar_notification_info_overflow = 2131624103;
		}

		private string() {
		}
	}

	public static final class style {
		public static int TextAppearance_Compat_Notification;
		public static int TextAppearance_Compat_Notification_Info;
		public static int TextAppearance_Compat_Notification_Line2;
		public static int TextAppearance_Compat_Notification_Time;
		public static int TextAppearance_Compat_Notification_Title;
		public static int Widget_Compat_NotificationActionContainer;
		public static int Widget_Compat_NotificationActionText;

		static {
			TextAppearance_Compat_Notification = 2131689923;
			TextAppearance_Compat_Notification_Info = 2131689924;
			TextAppearance_Compat_Notification_Line2 = 2131689926;
			TextAppearance_Compat_Notification_Time = 2131689929;
			TextAppearance_Compat_Notification_Title = 2131689931;
			Widget_Compat_NotificationActionContainer = 2131690293;
			Widget_Compat_NotificationActionText = 2131690294;
		}

		private style() {
		}
	}

	public static final class styleable {
		public static int ColorStateListItem_alpha;
		public static int ColorStateListItem_android_alpha;
		public static int ColorStateListItem_android_color;
		public static int ColorStateListItem_android_lStar;
		public static int ColorStateListItem_lStar;
		public static int FontFamilyFont_android_font;
		public static int FontFamilyFont_android_fontStyle;
		public static int FontFamilyFont_android_fontVariationSettings;
		public static int FontFamilyFont_android_fontWeight;
		public static int FontFamilyFont_android_ttcIndex;
		public static int FontFamilyFont_font;
		public static int FontFamilyFont_fontStyle;
		public static int FontFamilyFont_fontVariationSettings;
		public static int FontFamilyFont_fontWeight;
		public static int FontFamilyFont_ttcIndex;
		public static int FontFamily_fontProviderAuthority;
		public static int FontFamily_fontProviderCerts;
		public static int FontFamily_fontProviderFallbackQuery;
		public static int FontFamily_fontProviderFetchStrategy;
		public static int FontFamily_fontProviderFetchTimeout;
		public static int FontFamily_fontProviderPackage;
		public static int FontFamily_fontProviderQuery;
		public static int FontFamily_fontProviderSystemFontFamily;
		public static int GradientColorItem_android_color;
		public static int GradientColorItem_android_offset;
		public static int GradientColor_android_centerColor;
		public static int GradientColor_android_centerX;
		public static int GradientColor_android_centerY;
		public static int GradientColor_android_endColor;
		public static int GradientColor_android_endX;
		public static int GradientColor_android_endY;
		public static int GradientColor_android_gradientRadius;
		public static int GradientColor_android_startColor;
		public static int GradientColor_android_startX;
		public static int GradientColor_android_startY;
		public static int GradientColor_android_tileMode;
		public static int GradientColor_android_type;
		public static int[] ColorStateListItem;
		public static int[] FontFamily;
		public static int[] FontFamilyFont;
		public static int[] GradientColor;
		public static int[] GradientColorItem;
		static {
			GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171,
					16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
			GradientColor_android_startColor = 0;
			GradientColor_android_endColor = 1;
			GradientColor_android_type = 2;
			GradientColor_android_centerX = 3;
			GradientColor_android_centerY = 4;
			GradientColor_android_gradientRadius = 5;
			GradientColor_android_tileMode = 6;
			GradientColor_android_centerColor = 7;
			GradientColor_android_startX = 8;
			GradientColor_android_startY = 9;
			GradientColor_android_endX = 10;
			GradientColor_android_endY = 11;
			GradientColorItem = new int[] { 16843173, 16844052 };
			GradientColorItem_android_color = 0;
			GradientColorItem_android_offset = 1;
			ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130903084, 2130903620};
			ColorStateListItem_android_color = 0;
			ColorStateListItem_android_alpha = 1;
			ColorStateListItem_android_lStar = 2;
			ColorStateListItem_alpha = 3;
			ColorStateListItem_lStar = 4;
			FontFamily = new int[] { 2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528,
					2130903529, 2130903530};
			FontFamily_fontProviderAuthority = 0;
			FontFamily_fontProviderCerts = 1;
			FontFamily_fontProviderFallbackQuery = 2;
			FontFamily_fontProviderFetchStrategy = 3;
			FontFamily_fontProviderFetchTimeout = 4;
			FontFamily_fontProviderPackage = 5;
			FontFamily_fontProviderQuery = 6;
			FontFamily_fontProviderSystemFontFamily = 7;
			FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903521,
					2130903531, 2130903532, 2130903533, 2130904173};
			FontFamilyFont_android_font = 0;
			FontFamilyFont_android_fontWeight = 1;
			FontFamilyFont_android_fontStyle = 2;
			FontFamilyFont_android_ttcIndex = 3;
			FontFamilyFont_android_fontVariationSettings = 4;
			FontFamilyFont_font = 5;
			FontFamilyFont_fontStyle = 6;
			FontFamilyFont_fontVariationSettings = 7;
			FontFamilyFont_fontWeight = 8;
			FontFamilyFont_ttcIndex = 9;
		}

		private styleable() {
		}
	}
}
