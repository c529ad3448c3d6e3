package com.zallavo.app;

public final class R {
	private R() {
	}

	public static final class color {
		public static int movie_all_text;
		public static int nova_background;
		public static int nova_live;
		public static int nova_movies;
		public static int nova_muted;
		public static int nova_primary;
		public static int nova_product_color;
		public static int nova_series;
		public static int nova_surface;
		public static int nova_text;

		static {
			movie_all_text = 2131034807;
			nova_background = 2131034866;
			nova_live = 2131034867;
			nova_movies = 2131034868;
			nova_muted = 2131034869;
			nova_primary = 2131034870;
			nova_product_color = 2131034871;
			nova_series = 2131034872;
			nova_surface = 2131034873;
			nova_text = 2131034874;
		}

		private color() {
		}
	}

	public static final class drawable {
		public static int action_pill;
		public static int card_focus;
		public static int category_blue_bg;
		public static int category_card;
		public static int category_danger_bg;
		public static int category_dark_bg;
		public static int category_gold_bg;
		public static int category_green_bg;
		public static int category_live_bg;
		public static int category_movies_bg;
		public static int category_purple_bg;
		public static int category_rose_bg;
		public static int category_series_bg;
		public static int control_button;
		public static int detail_panel;
		public static int home_background;
		public static int ic_aspect;
		public static int ic_audio;
		public static int ic_back;
		public static int ic_category_action;
		public static int ic_category_christmas;
		public static int ic_category_comedy;
		public static int ic_category_drama;
		public static int ic_category_fantasy;
		public static int ic_category_horror;
		public static int ic_category_kids;
		public static int ic_category_music;
		public static int ic_category_news;
		public static int ic_category_religion;
		public static int ic_category_romance;
		public static int ic_category_science;
		public static int ic_category_scifi;
		public static int ic_category_thriller;
		public static int ic_channel_down;
		public static int ic_channel_up;
		public static int ic_favorite;
		public static int ic_forward_10;
		public static int ic_live;
		public static int ic_mic;
		public static int ic_movies;
		public static int ic_nova;
		public static int ic_pause;
		public static int ic_play;
		public static int ic_replay_10;
		public static int ic_search;
		public static int ic_series;
		public static int ic_settings;
		public static int ic_subtitles;
		public static int input_background;
		public static int kpi_live;
		public static int kpi_movies;
		public static int kpi_series;
		public static int letter_badge;
		public static int live_channel_row;
		public static int live_logo_background;
		public static int movie_all_button;
		public static int movie_card_overlay;
		public static int nova_tv_banner;
		public static int player_seek_progress;
		public static int player_seek_thumb;
		public static int primary_button;

		static {
			action_pill = 2131165303;
			card_focus = 2131165314;
			category_blue_bg = 2131165315;
			category_card = 2131165316;
			category_danger_bg = 2131165317;
			category_dark_bg = 2131165318;
			category_gold_bg = 2131165319;
			category_green_bg = 2131165320;
			category_live_bg = 2131165321;
			category_movies_bg = 2131165322;
			category_purple_bg = 2131165323;
			category_rose_bg = 2131165324;
			category_series_bg = 2131165325;
			control_button = 2131165326;
			detail_panel = 2131165332;
			home_background = 2131165333;
			ic_aspect = 2131165335;
			ic_audio = 2131165336;
			ic_back = 2131165337;
			ic_category_action = 2131165344;
			ic_category_christmas = 2131165345;
			ic_category_comedy = 2131165346;
			ic_category_drama = 2131165347;
			ic_category_fantasy = 2131165348;
			ic_category_horror = 2131165349;
			ic_category_kids = 2131165350;
			ic_category_music = 2131165351;
			ic_category_news = 2131165352;
			ic_category_religion = 2131165353;
			ic_category_romance = 2131165354;
			ic_category_science = 2131165355;
			ic_category_scifi = 2131165356;
			ic_category_thriller = 2131165357;
			ic_channel_down = 2131165358;
			ic_channel_up = 2131165359;
			ic_favorite = 2131165362;
			ic_forward_10 = 2131165363;
			ic_live = 2131165365;
			ic_mic = 2131165369;
			ic_movies = 2131165370;
			ic_nova = 2131165375;
			ic_pause = 2131165376;
			ic_play = 2131165377;
			ic_replay_10 = 2131165378;
			ic_search = 2131165379;
			ic_series = 2131165381;
			ic_settings = 2131165382;
			ic_subtitles = 2131165383;
			input_background = 2131165385;
			kpi_live = 2131165386;
			kpi_movies = 2131165387;
			kpi_series = 2131165388;
			letter_badge = 2131165389;
			live_channel_row = 2131165390;
			live_logo_background = 2131165391;
			movie_all_button = 2131165413;
			movie_card_overlay = 2131165414;
			nova_tv_banner = 2131165466;
			player_seek_progress = 2131165467;
			player_seek_thumb = 2131165468;
			primary_button = 2131165469;
		}

		private drawable() {
		}
	}

	public static final class id {
		public static int aspectButton;
		public static int audioButton;
		public static int audioLanguageSpinner;
		public static int autoPlaySwitch;
		public static int backButton;
		public static int categoryCard;
		public static int categoryIcon;
		public static int categoryList;
		public static int categoryName;
		public static int categoryType;
		public static int channelName;
		public static int contentList;
		public static int contentMeta;
		public static int contentName;
		public static int contentPoster;
		public static int continueBanner;
		public static int currentLetter;
		public static int currentTime;
		public static int doSearchButton;
		public static int emptyText;
		public static int epgText;
		public static int episodeSpinner;
		public static int errorText;
		public static int favoriteButton;
		public static int favoritesButton;
		public static int forwardButton;
		public static int hubSubtitle;
		public static int hubTitle;
		public static int itemFavorite;
		public static int itemImage;
		public static int itemMeta;
		public static int itemName;
		public static int lastChannelButton;
		public static int liveButton;
		public static int loginButton;
		public static int loginSettingsButton;
		public static int logoutButton;
		public static int media3View;
		public static int movieCover;
		public static int movieImage;
		public static int movieMeta;
		public static int movieName;
		public static int moviePlot;
		public static int movieRail;
		public static int movieRows;
		public static int movieTitle;
		public static int moviesButton;
		public static int nextEpisodeText;
		public static int parentalButton;
		public static int parentalStatus;
		public static int passwordInput;
		public static int playButton;
		public static int playEpisodeButton;
		public static int playPauseButton;
		public static int playerControls;
		public static int playerError;
		public static int playerProgress;
		public static int playerRoot;
		public static int playerSeek;
		public static int playerTopControls;
		public static int portInput;
		public static int progress;
		public static int resultsList;
		public static int resumeProgress;
		public static int resumeText;
		public static int retryButton;
		public static int rewindButton;
		public static int rowTitle;
		public static int searchButton;
		public static int searchInput;
		public static int searchPanel;
		public static int seasonSpinner;
		public static int seekHint;
		public static int seriesButton;
		public static int seriesCover;
		public static int seriesMeta;
		public static int seriesPlot;
		public static int seriesTitle;
		public static int serverInput;
		public static int settingsButton;
		public static int showAllButton;
		public static int statusText;
		public static int subtitleButton;
		public static int subtitleText;
		public static int subtitlesSwitch;
		public static int textScaleSpinner;
		public static int titleText;
		public static int totalTime;
		public static int updateButton;
		public static int userInput;
		public static int versionLabel;
		public static int videoLayout;
		public static int voiceSearchButton;

		static {
			aspectButton = 2131230797;
			audioButton = 2131230799;
			audioLanguageSpinner = 2131230800;
			autoPlaySwitch = 2131230805;
			backButton = 2131230806;
			categoryCard = 2131230817;
			categoryIcon = 2131230818;
			categoryList = 2131230819;
			categoryName = 2131230820;
			categoryType = 2131230821;
			channelName = 2131230829;
			contentList = 2131230844;
			contentMeta = 2131230845;
			contentName = 2131230846;
			contentPoster = 2131230848;
			continueBanner = 2131230850;
			currentLetter = 2131230855;
			currentTime = 2131230856;
			doSearchButton = 2131230878;
			emptyText = 2131230894;
			epgText = 2131230900;
			episodeSpinner = 2131230901;
			errorText = 2131230902;
			favoriteButton = 2131230908;
			favoritesButton = 2131230909;
			forwardButton = 2131230923;
			hubSubtitle = 2131230939;
			hubTitle = 2131230940;
			itemFavorite = 2131230953;
			itemImage = 2131230954;
			itemMeta = 2131230955;
			itemName = 2131230956;
			lastChannelButton = 2131230961;
			liveButton = 2131230971;
			loginButton = 2131230972;
			loginSettingsButton = 2131230973;
			logoutButton = 2131230974;
			media3View = 2131231000;
			movieCover = 2131231012;
			movieImage = 2131231013;
			movieMeta = 2131231014;
			movieName = 2131231015;
			moviePlot = 2131231016;
			movieRail = 2131231017;
			movieRows = 2131231018;
			movieTitle = 2131231019;
			moviesButton = 2131231020;
			nextEpisodeText = 2131231053;
			parentalButton = 2131231084;
			parentalStatus = 2131231085;
			passwordInput = 2131231086;
			playButton = 2131231093;
			playEpisodeButton = 2131231094;
			playPauseButton = 2131231095;
			playerControls = 2131231096;
			playerError = 2131231097;
			playerProgress = 2131231098;
			playerRoot = 2131231099;
			playerSeek = 2131231100;
			playerTopControls = 2131231101;
			portInput = 2131231104;
			progress = 2131231108;
			resultsList = 2131231118;
			resumeProgress = 2131231119;
			resumeText = 2131231120;
			retryButton = 2131231121;
			rewindButton = 2131231123;
			rowTitle = 2131231129;
			searchButton = 2131231141;
			searchInput = 2131231142;
			searchPanel = 2131231143;
			seasonSpinner = 2131231154;
			seekHint = 2131231155;
			seriesButton = 2131231159;
			seriesCover = 2131231160;
			seriesMeta = 2131231161;
			seriesPlot = 2131231162;
			seriesTitle = 2131231163;
			serverInput = 2131231164;
			settingsButton = 2131231165;
			showAllButton = 2131231167;
			statusText = 2131231195;
			subtitleButton = 2131231201;
			subtitleText = 2131231202;
			subtitlesSwitch = 2131231203;
			textScaleSpinner = 2131231225;
			titleText = 2131231244;
			totalTime = 2131231249;
			updateButton = 2131231266;
			userInput = 2131231268;
			versionLabel = 2131231269;
			videoLayout = 2131231270;
			voiceSearchButton = 2131231278;
		}

		private id() {
		}
	}

	public static final class layout {
		public static int activity_catalog;
		public static int activity_content;
		public static int activity_home;
		public static int activity_library;
		public static int activity_login;
		public static int activity_movie_detail;
		public static int activity_movie_hub;
		public static int activity_player;
		public static int activity_series_detail;
		public static int activity_settings;
		public static int item_category;
		public static int item_content;
		public static int item_library_result;
		public static int item_live_channel;
		public static int item_movie_grid;
		public static int item_movie_landscape;
		public static int item_movie_row;
		public static int spinner_item;

		static {
			activity_catalog = 2131427356;
			activity_content = 2131427357;
			activity_home = 2131427358;
			activity_library = 2131427359;
			activity_login = 2131427360;
			activity_movie_detail = 2131427361;
			activity_movie_hub = 2131427362;
			activity_player = 2131427363;
			activity_series_detail = 2131427364;
			activity_settings = 2131427365;
			item_category = 2131427384;
			item_content = 2131427385;
			item_library_result = 2131427386;
			item_live_channel = 2131427387;
			item_movie_grid = 2131427388;
			item_movie_landscape = 2131427389;
			item_movie_row = 2131427390;
			spinner_item = 2131427461;
		}

		private layout() {
		}
	}

	public static final class style {
		public static int Theme_ZallaVo;

		static {
			Theme_ZallaVo = 2131690105;
		}

		private style() {
		}
	}

	public static final class xml {
		public static int file_paths;
		public static int network_security_config;

		static {
			file_paths = 2131820544;
			network_security_config = 2131820545;
		}

		private xml() {
		}
	}
}
