package com.caldeza.fihappkolchi;

public final class R {
    private R() {}

    public static final class animator {
        private animator() {}

        public static int tv_tile_focus = 0x7f020022;
    }

    public static final class color {
        private color() {}

        public static int accent = 0x7f060019;
        public static int background = 0x7f06001e;
        public static int black = 0x7f060023;
        public static int card = 0x7f06002e;
        public static int gray = 0x7f060068;
        public static int green = 0x7f060069;
        public static int nav = 0x7f0602fa;
        public static int player_button_text = 0x7f0602fe;
        public static int player_disabled = 0x7f0602ff;
        public static int player_install_accent = 0x7f060300;
        public static int player_install_secondary = 0x7f060301;
        public static int player_install_surface = 0x7f060302;
        public static int player_panel = 0x7f060303;
        public static int player_progress = 0x7f060304;
        public static int player_secondary = 0x7f060305;
        public static int player_text = 0x7f060306;
        public static int primary = 0x7f060307;
        public static int red = 0x7f060310;
        public static int stroke = 0x7f060317;
        public static int textcolor = 0x7f06031e;
        public static int tv_focus = 0x7f060321;
        public static int white = 0x7f060322;
    }

    public static final class dimen {
        private dimen() {}

        public static int quiz_option_padding_h = 0x7f07033e;
        public static int quiz_option_padding_v = 0x7f07033f;
        public static int quiz_option_spacing = 0x7f070340;
    }

    public static final class drawable {
        private drawable() {}

        public static int ad_close_button = 0x7f080078;
        public static int banner = 0x7f08007b;
        public static int btn_backgroud = 0x7f08007c;
        public static int button = 0x7f080085;
        public static int championsleague = 0x7f080086;
        public static int eplleague = 0x7f08008c;
        public static int europaleague = 0x7f08008d;
        public static int event_placeholder = 0x7f08008e;
        public static int gradient_bg = 0x7f0800e0;
        public static int ic_back = 0x7f0800e2;
        public static int ic_close = 0x7f0800eb;
        public static int ic_country = 0x7f0800ec;
        public static int ic_date = 0x7f0800ed;
        public static int ic_exo_pause = 0x7f0800ee;
        public static int ic_exo_play = 0x7f0800ef;
        public static int ic_forward = 0x7f0800f0;
        public static int ic_launcher_background = 0x7f0800f2;
        public static int ic_launcher_foreground = 0x7f0800f3;
        public static int ic_mlb = 0x7f0800f7;
        public static int ic_mute = 0x7f0800fc;
        public static int ic_nba = 0x7f0800fd;
        public static int ic_nfl = 0x7f0800fe;
        public static int ic_nhl = 0x7f0800ff;
        public static int ic_player = 0x7f080100;
        public static int ic_rewind = 0x7f080101;
        public static int ic_score = 0x7f080102;
        public static int ic_server = 0x7f080104;
        public static int ic_server_fast = 0x7f080105;
        public static int ic_server_standard = 0x7f080106;
        public static int ic_soccer = 0x7f080107;
        public static int ic_stream = 0x7f080108;
        public static int ic_tv = 0x7f080109;
        public static int ic_unmute = 0x7f08010a;
        public static int ic_view = 0x7f08010b;
        public static int icon = 0x7f08010c;
        public static int icon_backgroud = 0x7f08010d;
        public static int kora = 0x7f08010f;
        public static int player_back_button = 0x7f0801a4;
        public static int player_button = 0x7f0801a5;
        public static int player_chevron = 0x7f0801a6;
        public static int player_gradient = 0x7f0801a7;
        public static int player_install_button = 0x7f0801a8;
        public static int player_install_panel = 0x7f0801a9;
        public static int player_list_focus = 0x7f0801aa;
        public static int player_panel = 0x7f0801ab;
        public static int player_pause = 0x7f0801ac;
        public static int player_play = 0x7f0801ad;
        public static int player_previous = 0x7f0801ae;
        public static int player_top_gradient = 0x7f0801af;
        public static int rounded_button_background = 0x7f0801b0;
        public static int sp_progress = 0x7f0801b1;
        public static int splash_background = 0x7f0801b2;
        public static int splashimage = 0x7f0801b3;
        public static int tv_badge = 0x7f0801b7;
        public static int tv_ball = 0x7f0801b8;
        public static int tv_channels = 0x7f0801b9;
        public static int tv_live = 0x7f0801ba;
        public static int tv_nav = 0x7f0801bb;
        public static int tv_tables = 0x7f0801bc;
        public static int xupertvlogo = 0x7f0801bd;
    }

    public static final class font {
        public static int amazon_ember_medium = 0x7f090000;
        public static int amazon_ember_regular = 0x7f090001;
        public static int black = 0x7f090002;
        public static int bold = 0x7f090003;
        public static int extrabold = 0x7f090004;
        public static int extralight = 0x7f090005;
        public static int light = 0x7f090006;
        public static int medium = 0x7f090007;
        public static int regular = 0x7f090008;
        public static int semibold = 0x7f09000a;
        private font() {}
    }

    public static final class id {
        private id() {}

        public static int AdLabel = 0x7f0a0001;
        public static int AwayBadge = 0x7f0a0002;
        public static int BlurredVideo = 0x7f0a0005;
        public static int Close = 0x7f0a0007;
        public static int CloseAd = 0x7f0a0008;
        public static int CompetitionName = 0x7f0a0009;
        public static int ControlPanel = 0x7f0a000a;
        public static int Controls = 0x7f0a000b;
        public static int CountryFlag = 0x7f0a000c;
        public static int CountryName = 0x7f0a000d;
        public static int Draws = 0x7f0a000e;
        public static int Duration = 0x7f0a000f;
        public static int EndShade = 0x7f0a0010;
        public static int EventTime = 0x7f0a0011;
        public static int EventTitle = 0x7f0a0012;
        public static int Events = 0x7f0a0013;
        public static int Feedback = 0x7f0a0015;
        public static int FeedbackDetail = 0x7f0a0016;
        public static int FeedbackTitle = 0x7f0a0017;
        public static int Fixtures = 0x7f0a0018;
        public static int Form = 0x7f0a0019;
        public static int Forward = 0x7f0a001a;
        public static int GA = 0x7f0a001b;
        public static int GD = 0x7f0a001c;
        public static int GF = 0x7f0a001d;
        public static int HomeBadge = 0x7f0a001e;
        public static int HomeEmpty = 0x7f0a001f;
        public static int ImageInterstitial = 0x7f0a0020;
        public static int LeagueTitle = 0x7f0a0021;
        public static int LiveBadge = 0x7f0a0022;
        public static int LiveMatches = 0x7f0a0023;
        public static int Loading = 0x7f0a0024;
        public static int LoadingVideo = 0x7f0a0025;
        public static int Losses = 0x7f0a0026;
        public static int Next = 0x7f0a0029;
        public static int NoFixturesText = 0x7f0a002a;
        public static int PlayPause = 0x7f0a002b;
        public static int PlaybackActions = 0x7f0a002c;
        public static int PlaybackMode = 0x7f0a002d;
        public static int PlaybackPanel = 0x7f0a002e;
        public static int Played = 0x7f0a002f;
        public static int Player = 0x7f0a0030;
        public static int PlayerFooterShade = 0x7f0a0031;
        public static int PlayerHeaderShade = 0x7f0a0032;
        public static int Points = 0x7f0a0033;
        public static int Position = 0x7f0a0034;
        public static int Poster = 0x7f0a0035;
        public static int Previous = 0x7f0a0036;
        public static int QRCode = 0x7f0a0037;
        public static int QRCodeCard = 0x7f0a0038;
        public static int QrCaption = 0x7f0a0039;
        public static int Refresh = 0x7f0a003a;
        public static int RemainingTime = 0x7f0a003b;
        public static int RequiredPlayerDismiss = 0x7f0a003c;
        public static int RequiredPlayerIcon = 0x7f0a003d;
        public static int RequiredPlayerInstall = 0x7f0a003e;
        public static int RequiredPlayerName = 0x7f0a003f;
        public static int RequiredPlayerTitle = 0x7f0a0040;
        public static int Retry = 0x7f0a0041;
        public static int Rewind = 0x7f0a0042;
        public static int ScreenTitle = 0x7f0a0048;
        public static int Search = 0x7f0a0049;
        public static int SearchKeyboard = 0x7f0a004a;
        public static int SearchMessage = 0x7f0a004b;
        public static int SearchPanel = 0x7f0a004c;
        public static int SearchQuery = 0x7f0a004d;
        public static int SeekControls = 0x7f0a004e;
        public static int ServerList = 0x7f0a004f;
        public static int ServerName = 0x7f0a0050;
        public static int StandingsRecyclerView = 0x7f0a0051;
        public static int StartupProgress = 0x7f0a0052;
        public static int StartupRetry = 0x7f0a0053;
        public static int StartupStatus = 0x7f0a0054;
        public static int Status = 0x7f0a0055;
        public static int Streams = 0x7f0a0056;
        public static int Tables = 0x7f0a0059;
        public static int TablesList = 0x7f0a005a;
        public static int TeamArtwork = 0x7f0a005b;
        public static int TeamLogo = 0x7f0a005c;
        public static int TeamName = 0x7f0a005d;
        public static int Timeline = 0x7f0a005e;
        public static int Timer = 0x7f0a005f;
        public static int Title = 0x7f0a0060;
        public static int TvChannels = 0x7f0a0061;
        public static int Wins = 0x7f0a0062;
        public static int bc = 0x7f0a00b1;
        public static int main = 0x7f0a0186;
        public static int player_view = 0x7f0a01f7;
        public static int update = 0x7f0a027f;
    }

    public static final class layout {
        private layout() {}

        public static int activity_channels = 0x7f0d001c;
        public static int activity_home = 0x7f0d001d;
        public static int activity_interstitial_ad_activity = 0x7f0d001e;
        public static int activity_main = 0x7f0d001f;
        public static int activity_match_player = 0x7f0d0020;
        public static int activity_server_one_events = 0x7f0d0021;
        public static int activity_server_picker = 0x7f0d0022;
        public static int activity_standings = 0x7f0d0023;
        public static int activity_table_selection = 0x7f0d0024;
        public static int activity_update = 0x7f0d0025;
        public static int dialog_required_player = 0x7f0d0036;
        public static int item_channel = 0x7f0d0043;
        public static int item_channel_search_key = 0x7f0d0044;
        public static int item_event_section = 0x7f0d0045;
        public static int item_server = 0x7f0d0046;
        public static int item_server_one_event = 0x7f0d0047;
        public static int item_standing_team = 0x7f0d0048;
        public static int item_table_selection = 0x7f0d0049;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
        public static int app_server_link = 0x7f11001d;
        public static int channel_search = 0x7f11002c;
        public static int channel_search_clear = 0x7f11002d;
        public static int channel_search_close = 0x7f11002e;
        public static int channel_search_count = 0x7f11002f;
        public static int channel_search_delete = 0x7f110030;
        public static int channel_search_empty = 0x7f110031;
        public static int channel_search_hint = 0x7f110032;
        public static int channel_search_prompt = 0x7f110033;
        public static int channel_search_space = 0x7f110034;
        public static int country_fixtures = 0x7f110039;
        public static int exit_action = 0x7f11004e;
        public static int exit_message = 0x7f11004f;
        public static int exit_title = 0x7f110050;
        public static int external_player_check = 0x7f110086;
        public static int external_player_data_error = 0x7f110087;
        public static int external_player_default_name = 0x7f110088;
        public static int external_player_disabled = 0x7f110089;
        public static int external_player_dismiss = 0x7f11008a;
        public static int external_player_install = 0x7f11008b;
        public static int external_player_install_hint = 0x7f11008c;
        public static int external_player_install_message = 0x7f11008d;
        public static int external_player_install_title = 0x7f11008e;
        public static int external_player_invalid = 0x7f11008f;
        public static int external_player_missing = 0x7f110090;
        public static int external_player_mode = 0x7f110091;
        public static int external_player_opening = 0x7f110092;
        public static int external_player_required = 0x7f110093;
        public static int external_player_store_unavailable = 0x7f110094;
        public static int external_player_unsupported = 0x7f110095;
        public static int fixture_details = 0x7f110098;
        public static int fixture_teams = 0x7f110099;
        public static int fixtures_browse = 0x7f11009a;
        public static int fixtures_title = 0x7f11009b;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Cdnlivecode = 0x7f120059;
        public static int CustomProgressDialog = 0x7f120123;
        public static int PlayerButton = 0x7f120166;
        public static int PlayerStreamDialog = 0x7f120167;
        public static int Theme_Cdnlivecode = 0x7f12024a;
        public static int TvAction = 0x7f120310;
        public static int TvBack = 0x7f120311;
        public static int TvBody = 0x7f120312;
        public static int TvButton = 0x7f120313;
        public static int TvScreen = 0x7f120314;
        public static int TvTile = 0x7f120315;
        public static int TvTitle = 0x7f120316;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
    }
}
