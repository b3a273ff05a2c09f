package app.util.model;

import java.util.Map;

/**
 * The quote server's session: the credentials of its login ("13") and what the login returned.
 */
public class TradeSession {

    // login
    private String userId;
    private String passwordHash;

    // reply of "13"
    private String valid = "";
    private String mid;
    private String sid;
    private String pg;
    private int loginCheckInterval;
    private int streamUpdateInterval;
    private int socketTimeout;
    private String timestamp;
    private String errorCode = "";
    private int accountLevel;
    private int futureFlag;
    private boolean tenD;
    private String email;

    // from the trading login
    private String serviceType;
    private Map<String, String> attributes;

    private int primaryStatus;
    private int secondaryStatus;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return The key that the login sends with the user id: the MD5 of the password.
     */
    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    /**
     * @return "1" for a valid login, "0" for a refused one, "" before any.
     */
    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return "1".equals(valid);
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * @return The session id ("SID") that later requests of the session carry.
     */
    public String getSessionId() {
        return sid;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public void setLoginCheckInterval(int loginCheckInterval) {
        this.loginCheckInterval = loginCheckInterval;
    }

    public void setStreamUpdateInterval(int streamUpdateInterval) {
        this.streamUpdateInterval = streamUpdateInterval;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setAccountLevel(int accountLevel) {
        this.accountLevel = accountLevel;
    }

    /**
     * @return The account level of the login ("AL"): 0 none, 1 a free (delayed quote) user, 4 an
     *         expired one; any other level is a subscribed user.
     */
    public int getLoginStatus() {
        return accountLevel;
    }

    public void setFutureFlag(int futureFlag) {
        this.futureFlag = futureFlag;
    }

    /**
     * @return 1 for an account that may see futures ("Future" of the login), else 0.
     */
    public int getAccountType() {
        return futureFlag;
    }

    public void setTenD(boolean tenD) {
        this.tenD = tenD;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * @return 1 when the session may request the primary market's symbol details ("57").
     */
    public int getPrimaryStatus() {
        return primaryStatus;
    }

    /**
     * @return 1 when the session may request the secondary market's symbol details ("57").
     */
    public int getSecondaryStatus() {
        return secondaryStatus;
    }
}
