package app.util.model;

/**
 * The trading account of the login: what the user typed, what the trading server returned, and
 * the portfolio page last shown. SettingsHelper keeps the user id, the remember flag and the
 * page; the passwords live only in memory.
 */
public class AccountState {

    private String userId = "";
    private String password = "";
    private boolean rememberUser;

    private String accountCode;
    private String accountId = "";
    private String tradingServer;
    private String sessionId;
    private String loginAccount;
    private String subAccount = "";
    private String name;
    private String secondPassword;
    private String passwordOrder;

    private int page;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        if (userId == null || !userId.equals(this.userId)) {
            accountCode = null; // the account code of the last login belongs to another user id
        }
        this.userId = userId;
        refresh();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRememberUser() {
        return rememberUser;
    }

    public void setRememberUser(boolean rememberUser) {
        this.rememberUser = rememberUser;
    }

    /**
     * Takes the account code that the trading server's login returned.
     */
    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
        refresh();
    }

    /**
     * Derives the account id again: the account code of the last login, else the user id.
     */
    public void refresh() {
        String id = accountCode != null && accountCode.trim().length() > 0 ? accountCode : userId;
        accountId = id == null ? "" : id.trim().toUpperCase();
    }

    /**
     * @return The client account code (request field 0).
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * @return The account that orders are placed for: the login's account, else the account id.
     */
    public String getTradeAccountId() {
        return loginAccount != null && loginAccount.length() > 0 ? loginAccount : accountId;
    }

    public void setLoginAccount(String loginAccount) {
        this.loginAccount = loginAccount;
    }

    public void setSubAccount(String subAccount) {
        this.subAccount = subAccount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTradingServer(String tradingServer) {
        this.tradingServer = tradingServer;
    }

    /**
     * @return The id of the trading session (request field 54).
     */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return The channel that orders are entered through: the mobile channel.
     */
    public String getOrderChannel() {
        return "MB";
    }

    public String getSecondPassword() {
        return secondPassword;
    }

    /** The second password that TradingService answers the 523 challenge with. */
    public void setSecondPassword(String secondPassword) {
        this.secondPassword = secondPassword;
    }

    /**
     * @return The digits of the second password that the login asks for, or null.
     */
    public String getPasswordOrder() {
        return passwordOrder;
    }

    /**
     * @return The portfolio page last shown: 0 stocks, 1 cash.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
