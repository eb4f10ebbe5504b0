package ir.sellator.appnew;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int bg_offline_card = 2130837504;
        public static int bg_retry = 2130837505;
        public static int ic_launcher_foreground = 2130837506;
        public static int sellator_app_icon_master = 2130837507;
        public static int sellator_logo = 2130837508;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131034112;
        public static int ic_launcher_round = 2131034113;
    }

    public static final class layout {
        private layout() { }
        public static int activity_downloads = 2130968576;
        public static int activity_main = 2130968577;
    }

    public static final class id {
        private id() { }
        public static int downloadsAdmSwitch = 2130903040;
        public static int downloadsBack = 2130903041;
        public static int downloadsCleanup = 2130903042;
        public static int downloadsEmpty = 2130903043;
        public static int downloadsList = 2130903044;
        public static int downloadsProgress = 2130903045;
        public static int downloadsRefresh = 2130903046;
        public static int downloadsRoot = 2130903047;
        public static int downloadsSummary = 2130903048;
        public static int downloadsWifiSwitch = 2130903049;
        public static int fullScreenContainer = 2130903050;
        public static int notFoundHomeButton = 2130903051;
        public static int notFoundPanel = 2130903052;
        public static int notFoundRetryButton = 2130903053;
        public static int offlinePanel = 2130903054;
        public static int pageProgress = 2130903055;
        public static int retryButton = 2130903056;
        public static int rootContainer = 2130903057;
        public static int splashMessage = 2130903058;
        public static int splashOverlay = 2130903059;
        public static int webView = 2130903060;
    }

    public static final class color {
        private color() { }
        public static int ic_launcher_background = 2130771968;
        public static int kf_accent = 2130771969;
        public static int kf_bg = 2130771970;
        public static int kf_border = 2130771971;
        public static int kf_muted = 2130771972;
        public static int kf_surface = 2130771973;
        public static int kf_surface_2 = 2130771974;
        public static int kf_text = 2130771975;
        public static int kf_text_2 = 2130771976;
    }

    public static final class style {
        private style() { }
        public static int Theme_SellaTor = 2131099648;
    }
}
