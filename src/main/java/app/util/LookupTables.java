package app.util;

/**
 * Fixed tables indexed by a setting: the language (0 English, 1 Simplified Chinese, 2
 * Traditional Chinese) or the theme (0 default, 1 dark).
 */
public final class LookupTables {

    /** The language as the servers name it (request field 2 and 25, upper-cased). */
    public static final String[] languageCodes = {"en", "sc", "tc"};

    /** The prefix of a screen's page name, by language. */
    public static final String[] layoutNames = {"en_", "sc_", "tc_"};

    // Code tables of the quote screens; this build ships none, so their look-ups give index 0.
    public static final int[][] codeGroups = {};
    public static final int[] codeList = {};
    public static final int[] codeTable = {};

    /** The news source of a news alert. */
    public static final String[] newsSourceCodes = {"0"};

    // Ads are stand-ins: no banner (id 0) and a rotation that only hides the ad view (2).
    public static final int[] bannerIdsPrimary = {0, 0, 0};
    public static final int[] bannerIdsSecondary = {0, 0, 0};
    public static final int[][] rotationOrderPrimary = {{2}};
    public static final int[][] rotationOrderSecondary = {{2}};

    // Home menu icons, by theme.
    public static final int[] TELETEXT_ICONS = icons(android.R.drawable.ic_menu_agenda);
    public static final int[] HK_QUOTE_ICONS = icons(android.R.drawable.ic_menu_view);
    public static final int[] STOCK_CHART_ICONS = icons(android.R.drawable.ic_menu_gallery);
    public static final int[] LATEST_SEARCH_ICONS = icons(android.R.drawable.ic_menu_recent_history);
    public static final int[] MY_PORTFOLIO_ICONS = icons(android.R.drawable.ic_menu_myplaces);
    public static final int[] HK_TOP_ICONS = icons(android.R.drawable.ic_menu_sort_by_size);
    public static final int[] INDEX_CONSTITUENTS_ICONS = icons(android.R.drawable.ic_menu_sort_alphabetically);
    public static final int[] INDUSTRY_CONSTITUENTS_ICONS = icons(android.R.drawable.ic_menu_manage);
    public static final int[] ETF_ICONS = icons(android.R.drawable.ic_menu_slideshow);
    public static final int[] FOREX_ICONS = icons(android.R.drawable.ic_menu_rotate);
    public static final int[] STOCKS_FINDER_ICONS = icons(android.R.drawable.ic_menu_search);
    public static final int[] INDICES_ICONS = icons(android.R.drawable.ic_menu_compass);
    public static final int[] NEWS_ICONS = icons(android.R.drawable.ic_menu_info_details);
    public static final int[] DIVIDEND_HISTORY_ICONS = icons(android.R.drawable.ic_menu_today);
    public static final int[] BASIC_FUNDAMENTALS_ICONS = icons(android.R.drawable.ic_menu_help);
    public static final int[] WEEK_HIGH_LOW_ICONS = icons(android.R.drawable.ic_menu_week);
    public static final int[] INDUSTRY_TOP_TEN_ICONS = icons(android.R.drawable.ic_menu_upload);
    public static final int[] LANGUAGE_ICONS = icons(android.R.drawable.ic_menu_preferences);
    public static final int[] DISCLAIMER_ICONS = icons(android.R.drawable.ic_menu_info_details);
    public static final int[] PORTFOLIO_NAME_ICONS = icons(android.R.drawable.ic_menu_edit);
    public static final int[] CHANGE_PASSWORD_ICONS = icons(android.R.drawable.ic_lock_lock);

    private LookupTables() {
    }

    // One icon serves both themes.
    private static int[] icons(int icon) {
        return new int[] {icon, icon};
    }
}
