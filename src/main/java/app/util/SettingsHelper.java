/*
 * Keeps the app's settings and remembered login in one private shared preferences file, each value
 * under a fixed string key. loadLanguageSettings and saveLanguageSettings move the whole
 * LanguageSettings model at once, while the single-field savers rewrite one key each, so a key
 * name must be spelt the same in the loader and in every saver that writes it. The code lists are
 * stored as comma-joined text and parsed back by readCodes. Every write ends in apply, so it
 * reaches the in-memory preferences at once and the file later.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.model.AccountState;
import app.util.model.AccountType;
import app.util.model.LanguageSettings;
import app.util.model.TradeSession;

import java.util.List;

/**
 * Loads and saves the settings and the remembered login in the app's shared preferences.
 */
public final class SettingsHelper {

    /**
     * File name of the preferences; changing it leaves settings saved under the old name unread.
     */
    private static final String PREFERENCES = "settings";

    private SettingsHelper() {
    }

    /**
     * Starts from a new LanguageSettings and passes each of its getters as the default, so a key
     * that was never saved keeps the model's own default rather than zero or false.
     */
    public static LanguageSettings loadLanguageSettings(Context context) {
        SharedPreferences preferences = preferences(context);
        LanguageSettings settings = new LanguageSettings();
        settings.setLanguage(preferences.getInt("language", settings.getLanguage()));
        settings.setThemeIndex(preferences.getInt("theme", settings.getThemeIndex()));
        settings.setDisplayMode(preferences.getInt("display_mode", settings.getDisplayMode()));
        settings.setIndices(preferences.getInt("indices", settings.getIndices()));
        settings.setFastRefresh(preferences.getBoolean("fast_refresh", settings.isFastRefresh()));
        settings.setHomeTab(preferences.getInt("home_tab", settings.getHomeTab()));
        settings.setDataUpdateMode(preferences.getInt("data_update_mode", settings.getDataUpdateMode()));
        settings.setLastUpdated(preferences.getLong("last_updated", settings.getLastUpdated()));
        settings.setPortfolioName(preferences.getString("portfolio_name", settings.getPortfolioName()));
        settings.setAppMode(preferences.getInt("app_mode", settings.getAppMode()));
        settings.setLegacyIndex(preferences.getInt("legacy_index", settings.getLegacyIndex()));
        // The code lists are filled in place in the lists the settings already hold; an absent key
        // reads as the empty string, which gives empty lists.
        readCodes(preferences.getString("primary_codes", ""), settings.getPrimaryCodes());
        readCodes(preferences.getString("secondary_codes", ""), settings.getSecondaryCodes());
        settings.setVersionCode(preferences.getInt("version_code", settings.getVersionCode()));
        settings.setLaunchState(preferences.getInt("launch_state", settings.getLaunchState()));
        settings.setLaunchTarget(preferences.getInt("launch_target", settings.getLaunchTarget()));
        settings.setSortOrder(preferences.getInt("sort_order", settings.getSortOrder()));
        settings.setFilter(preferences.getInt("filter", settings.getFilter()));
        return settings;
    }

    /**
     * All fields go into one editor and are applied together; the keys must stay those that
     * loadLanguageSettings reads. The code lists are joined with commas, so codes 5 and 700 are
     * stored as "5,700".
     */
    public static void saveLanguageSettings(Context context, LanguageSettings settings) {
        preferences(context).edit()
                .putInt("language", settings.getLanguage())
                .putInt("theme", settings.getThemeIndex())
                .putInt("display_mode", settings.getDisplayMode())
                .putInt("indices", settings.getIndices())
                .putBoolean("fast_refresh", settings.isFastRefresh())
                .putInt("home_tab", settings.getHomeTab())
                .putInt("data_update_mode", settings.getDataUpdateMode())
                .putLong("last_updated", settings.getLastUpdated())
                .putString("portfolio_name", settings.getPortfolioName())
                .putInt("app_mode", settings.getAppMode())
                .putInt("legacy_index", settings.getLegacyIndex())
                .putString("primary_codes", TextUtils.join(",", settings.getPrimaryCodes()))
                .putString("secondary_codes", TextUtils.join(",", settings.getSecondaryCodes()))
                .putInt("version_code", settings.getVersionCode())
                .putInt("launch_state", settings.getLaunchState())
                .putInt("launch_target", settings.getLaunchTarget())
                .putInt("sort_order", settings.getSortOrder())
                .putInt("filter", settings.getFilter())
                .apply();
    }

    /**
     * @return The index that the indices bar shows, -1 for all.
     */
    public static int loadIndicesMode(Context context) {
        // Reads the same "indices" key as loadLanguageSettings, but falls back to -1 (all indices)
        // when it has never been saved.
        return preferences(context).getInt("indices", -1);
    }

    /**
     * Each single-field saver below opens its own editor and applies only its own key, leaving the
     * other saved settings as they are.
     */
    public static void saveLanguage(Context context, LanguageSettings settings) {
        putInt(context, "language", settings.getLanguage());
    }

    public static void saveHomeTab(Context context, LanguageSettings settings) {
        putInt(context, "home_tab", settings.getHomeTab());
    }

    public static void saveDataUpdateMode(Context context, LanguageSettings settings) {
        putInt(context, "data_update_mode", settings.getDataUpdateMode());
    }

    public static void saveLastUpdated(Context context, LanguageSettings settings) {
        preferences(context).edit().putLong("last_updated", settings.getLastUpdated()).apply();
    }

    public static void savePortfolioName(Context context, LanguageSettings settings) {
        preferences(context).edit().putString("portfolio_name", settings.getPortfolioName()).apply();
    }

    public static void saveAppMode(Context context, LanguageSettings settings) {
        putInt(context, "app_mode", settings.getAppMode());
    }

    public static void saveLegacyIndex(Context context, LanguageSettings settings) {
        putInt(context, "legacy_index", settings.getLegacyIndex());
    }

    public static void savePrimaryCodes(Context context, LanguageSettings settings) {
        preferences(context).edit().putString("primary_codes", TextUtils.join(",", settings.getPrimaryCodes())).apply();
    }

    public static void saveSecondaryCodes(Context context, LanguageSettings settings) {
        preferences(context).edit().putString("secondary_codes", TextUtils.join(",", settings.getSecondaryCodes())).apply();
    }

    public static void saveVersionCode(Context context, LanguageSettings settings) {
        putInt(context, "version_code", settings.getVersionCode());
    }

    public static void saveLaunchState(Context context, LanguageSettings settings) {
        putInt(context, "launch_state", settings.getLaunchState());
    }

    public static void saveLaunchTarget(Context context, LanguageSettings settings) {
        putInt(context, "launch_target", settings.getLaunchTarget());
    }

    public static void saveSortOrder(Context context, LanguageSettings settings) {
        putInt(context, "sort_order", settings.getSortOrder());
    }

    public static void saveFilter(Context context, LanguageSettings settings) {
        putInt(context, "filter", settings.getFilter());
    }

    /**
     * @return A new quote session: the session is not kept between runs of the app.
     */
    public static TradeSession loadTradeSession(Context context) {
        // The context is not read; the returned session holds whatever a new TradeSession starts
        // with.
        return new TradeSession();
    }

    /**
     * @return The account state with the remembered user id, remember flag and portfolio page.
     */
    public static AccountState loadAccountState(Context context) {
        // Without saved values the state has no remembered user, an empty user id and page 0.
        SharedPreferences preferences = preferences(context);
        AccountState state = new AccountState();
        state.setRememberUser(preferences.getBoolean("remember_user", false));
        state.setUserId(preferences.getString("user_id", ""));
        state.setPage(preferences.getInt("portfolio_page", 0));
        return state;
    }

    /**
     * Keeps the user id (when it is to be remembered), the remember flag and the portfolio page;
     * never a password.
     */
    public static void saveAccountState(Context context, AccountState state) {
        // When remembering is off the stored user id is overwritten with the empty string, so an
        // id remembered earlier does not come back at the next load.
        preferences(context).edit()
                .putBoolean("remember_user", state.isRememberUser())
                .putString("user_id", state.isRememberUser() ? state.getUserId() : "")
                .putInt("portfolio_page", state.getPage())
                .apply();
    }

    /**
     * Type and group ids are each written alone, under keys apart from those of the account state.
     */
    public static void saveTypeId(Context context, AccountType type) {
        preferences(context).edit().putString("account_type_id", type.getTypeId()).apply();
    }

    public static void saveGroupId(Context context, AccountType type) {
        preferences(context).edit().putString("account_group_id", type.getGroupId()).apply();
    }

    /**
     * MODE_PRIVATE keeps the file to this app; each call asks the context again, which hands back
     * the same shared instance for the same name.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Shared by the int savers: one editor, one key, applied asynchronously.
     */
    private static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Clears first so that loading replaces rather than appends to the lists; empty tokens are
     * skipped, so "" gives no codes and "5,,700" gives 5 and 700. A token that is not a whole
     * number makes Integer.valueOf throw NumberFormatException, which loadLanguageSettings does
     * not catch.
     */
    private static void readCodes(String text, List<Integer> codes) {
        codes.clear();
        for (String code : text.split(",")) {
            if (code.length() > 0) {
                codes.add(Integer.valueOf(code));
            }
        }
    }
}
