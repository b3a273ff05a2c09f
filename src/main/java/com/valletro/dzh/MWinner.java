package com.valletro.dzh;

import android.app.Application;

import app.util.SettingsHelper;
import app.util.model.AccountState;
import app.util.model.AccountType;
import app.util.model.BannerManager;
import app.util.model.EnterpriseMenuItem;
import app.util.model.NewsItem;
import app.util.model.QuoteInfo;
import app.util.model.TradeSession;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The application: the state that the screens and services share while the process lives.
 */
public class MWinner extends Application {

	private AccountState accountState;
	private TradeSession tradeSession;
	private boolean loggedIn = false;

	// Quote cache of the indices bar: code -> quote, filled by QuoteCacheTask or MWinnerService.
	private final Map<String, QuoteInfo> quoteMap = Collections.synchronizedMap(new LinkedHashMap<String, QuoteInfo>());

	private List<EnterpriseMenuItem> enterpriseMenu;
	private BannerManager bannerManager = null;

	private String serverVersion = "";
	private boolean passwordChangePending = false;
	private boolean autoLoginPending = false;

	private long idleMillis = 0L;
	private long stopTime = 0L;
	private long pauseTime = 0L;

	private int adSource = 1;
	private int lastAdSource = 0;

	// -1 until LoginInitTask has reached the logon server's configuration, or LoginActivity signs
	// in there, then 0.
	private int connectionState = -1;
	private int proxyPort;

	private String loginUrl;
	private String delayQuoteUrl;
	private String hkQuoteUrl;
	private String indexQuoteUrl;

	// The screens also hand over the account type, the network type, the proxy host, the session's
	// expiry and activity, and the logon server's other addresses (session id, top 20, warrants,
	// news, search, charts, real-time pages); nothing in this build reads them, so those setters keep
	// nothing.

	public AccountState getAccountState() {
		return accountState;
	}

	public void setAccountState(AccountState accountState) {
		this.accountState = accountState;
	}

	public TradeSession getTradeSession() {
		return tradeSession;
	}

	public void setTradeSession(TradeSession tradeSession) {
		this.tradeSession = tradeSession;
	}

	public void setAccountType(AccountType accountType) {
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * The logged-in check: the session that the login ("13") stored, or null before it, after
	 * the logout ("14") and after a login elsewhere.
	 */
	public TradeSession getSession() {
		return tradeSession != null && tradeSession.isValid() ? tradeSession : null;
	}

	/**
	 * @return Whether the screens take their quotes from {@link MWinnerService} and sign out
	 *         through the logon server: true once the login's configuration or the quote login
	 *         set the connection state 0.
	 */
	public boolean isOffline() {
		return connectionState == 0;
	}

	/**
	 * @return Whether quotes are real time ("23") rather than delayed ("2"): the login ("13") gave a
	 *         subscribed account level.
	 */
	public boolean isRealTime() {
		return loggedIn;
	}

	public void setConnectionState(int connectionState) {
		this.connectionState = connectionState;
	}

	public void setNetworkType(String networkType) {
	}

	public void setProxyHost(String proxyHost) {
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public Map<String, QuoteInfo> getQuoteMap() {
		return quoteMap;
	}

	public List<EnterpriseMenuItem> getEnterpriseMenu() {
		return enterpriseMenu;
	}

	public void setEnterpriseMenu(List<EnterpriseMenuItem> enterpriseMenu) {
		this.enterpriseMenu = enterpriseMenu;
	}

	/**
	 * @return The web page items (title and url) that the trade menu lists after its own entries:
	 *         those of the enterprise menu, read in the saved language while no screen has loaded it.
	 */
	public List<NewsItem> getNewsItems() {
		if (enterpriseMenu == null) {
			enterpriseMenu = HomeActivity.readEnterpriseMenu(this, null, SettingsHelper.loadLanguageSettings(this).getLanguage());
		}
		List<NewsItem> newsItems = new Vector<NewsItem>();
		for (EnterpriseMenuItem menuItem : enterpriseMenu) {
			NewsItem news = new NewsItem();
			news.setTitle(menuItem.getTitle());
			news.setUrl(menuItem.getUrl());
			newsItems.add(news);
		}
		return newsItems;
	}

	/**
	 * @return The banner source, or null: this build shows no banners.
	 */
	public BannerManager getBannerManager() {
		return bannerManager;
	}

	public boolean isTeletextEnabled() {
		return false;
	}

	public boolean isNewsEnabled() {
		return true;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public boolean isPasswordChangePending() {
		return passwordChangePending;
	}

	public void setPasswordChangePending(boolean passwordChangePending) {
		this.passwordChangePending = passwordChangePending;
	}

	public boolean isAutoLoginPending() {
		return autoLoginPending;
	}

	public void setAutoLoginPending(boolean autoLoginPending) {
		this.autoLoginPending = autoLoginPending;
	}

	public void setSessionExpired(boolean sessionExpired) {
	}

	public void setActive(boolean active) {
	}

	public long getIdleMillis() {
		return idleMillis;
	}

	public void setIdleMillis(long idleMillis) {
		this.idleMillis = idleMillis;
	}

	/**
	 * @return When the last screen stopped while idle time counts (0 when it does not).
	 */
	public long getIdleStart() {
		return stopTime;
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	public long getLastPauseTime() {
		return pauseTime;
	}

	public void setPauseTime(long pauseTime) {
		this.pauseTime = pauseTime;
	}

	public int getAdSource() {
		return adSource;
	}

	/**
	 * @return The ad source shown last, so that the rotation alternates between the sources.
	 */
	public int getLastAdSource() {
		return lastAdSource;
	}

	public void setLastAdSource(int lastAdSource) {
		this.lastAdSource = lastAdSource;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public void setSessionIdUrl(String sessionIdUrl) {
	}

	public String getDelayQuoteUrl() {
		return delayQuoteUrl;
	}

	public void setDelayQuoteUrl(String delayQuoteUrl) {
		this.delayQuoteUrl = delayQuoteUrl;
	}

	public void setDelayTop20Url(String delayTop20Url) {
	}

	public void setDelayWarrantUrl(String delayWarrantUrl) {
	}

	public void setDelayNewsHeadlineUrl(String delayNewsHeadlineUrl) {
	}

	public void setDelayNewsContentUrl(String delayNewsContentUrl) {
	}

	public String getHkQuoteUrl() {
		return hkQuoteUrl;
	}

	public void setHkQuoteUrl(String hkQuoteUrl) {
		this.hkQuoteUrl = hkQuoteUrl;
	}

	public void setUsQuoteUrl(String usQuoteUrl) {
	}

	public void setCnQuoteUrl(String cnQuoteUrl) {
	}

	public void setNewsHeadlineUrl(String newsHeadlineUrl) {
	}

	public void setNewsContentUrl(String newsContentUrl) {
	}

	public String getIndexQuoteUrl() {
		return indexQuoteUrl;
	}

	public void setIndexQuoteUrl(String indexQuoteUrl) {
		this.indexQuoteUrl = indexQuoteUrl;
	}

	public void setSearchUrl(String searchUrl) {
	}

	public void setChartUrl(String chartUrl) {
	}

	public void setRtQuoteEnUrl(String rtQuoteEnUrl) {
	}

	public void setRtQuoteTcUrl(String rtQuoteTcUrl) {
	}

	public void setRtQuoteScUrl(String rtQuoteScUrl) {
	}
}
