package app.util.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's settings, kept by SettingsHelper: language, theme, home menu, indices bar, order
 * status list and the stored portfolio codes.
 */
public class LanguageSettings {

    private int language;
    private int themeIndex;
    private int displayMode;
    private int indices = -1;
    private boolean fastRefresh;
    private int homeTab;
    private int dataUpdateMode;
    private long lastUpdated;
    private String portfolioName = "";
    private int appMode;
    private int legacyIndex = -1;
    private final List<Integer> primaryCodes = new ArrayList<Integer>();
    private final List<Integer> secondaryCodes = new ArrayList<Integer>();
    private int versionCode = -1;
    private int launchState = -1;
    private int launchTarget;
    private int sortOrder;
    private int filter = 3;

    /**
     * @return The language: 0 English, 1 Simplified Chinese, 2 Traditional Chinese.
     */
    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    /**
     * @return The theme: 0 default, 1 dark.
     */
    public int getThemeIndex() {
        return themeIndex;
    }

    public void setThemeIndex(int themeIndex) {
        this.themeIndex = themeIndex;
    }

    /**
     * @return How the indices bar shows a quote.
     */
    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * @return The index that the indices bar shows, -1 for all.
     */
    public int getIndices() {
        return indices;
    }

    public void setIndices(int indices) {
        this.indices = indices;
    }

    /**
     * @return Whether the indices bar reloads its quotes every 25 s instead of every 10 s.
     */
    public boolean isFastRefresh() {
        return fastRefresh;
    }

    public void setFastRefresh(boolean fastRefresh) {
        this.fastRefresh = fastRefresh;
    }

    /** Sets the home menu's tab ({@link #getHomeTab()}): the options menu's settings item selects tab 3. */
    public void setMenuSelection(int menuSelection) {
        this.homeTab = menuSelection;
    }

    public int getHomeTab() {
        return homeTab;
    }

    public void setHomeTab(int homeTab) {
        this.homeTab = homeTab;
    }

    public int getDataUpdateMode() {
        return dataUpdateMode;
    }

    public void setDataUpdateMode(int dataUpdateMode) {
        this.dataUpdateMode = dataUpdateMode;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }

    /**
     * @return 2 once the settings of the former app version have been moved over, else 0.
     */
    public int getAppMode() {
        return appMode;
    }

    public void setAppMode(int appMode) {
        this.appMode = appMode;
    }

    public int getLegacyIndex() {
        return legacyIndex;
    }

    public void setLegacyIndex(int legacyIndex) {
        this.legacyIndex = legacyIndex;
    }

    /**
     * @return The stock codes of the primary portfolio, the latest added first.
     */
    public List<Integer> getPrimaryCodes() {
        return primaryCodes;
    }

    public void addPrimaryCode(int code) {
        addFirst(primaryCodes, code);
    }

    public List<Integer> getSecondaryCodes() {
        return secondaryCodes;
    }

    public void addSecondaryCode(int code) {
        addFirst(secondaryCodes, code);
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getLaunchState() {
        return launchState;
    }

    public void setLaunchState(int launchState) {
        this.launchState = launchState;
    }

    public int getLaunchTarget() {
        return launchTarget;
    }

    public void setLaunchTarget(int launchTarget) {
        this.launchTarget = launchTarget;
    }

    /**
     * @return The order status list's sort: 0 by time, 1 by status, 2 by buy/sell.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * @return The order status list's filter: 3 all, 4 queued, 5 executed.
     */
    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    // A code added again moves to the front instead of appearing twice.
    private static void addFirst(List<Integer> codes, int code) {
        codes.remove(Integer.valueOf(code));
        codes.add(0, code);
    }
}
