package app;

/**
 * The account record of a login (500, 524).
 */
public interface LoginResult extends QueryRequest {

    String getAccountId();

    String getMdpUserId();

    char[] getMdfPassword();

    String getSessionId();

    String getTradeTypes();

    String getClientName();

    String getClientType();

    String getBaseCurrency();

    String getDefaultCurrency();

    String getLanguage();

    String getBranchCode();

    String getBranchId();

    String getBrokerCode();

    String getEmail();

    String getContactEmail();

    String getPhone();

    String getAccountType();

    /**
     * @return The second step the login asks for: E, S or T a one-time password by email, SMS or
     * software token, P digits of the second password, A a change of the second password; else
     * none.
     */
    String getAuthMethod();

    String getTradingServer();

    String getOtpPrefix();

    /**
     * @return Pairs of F (from the first) or L (from the last) and a digit position of the second
     * password.
     */
    String getPasswordOrder();

    String getRegistrationFlag();

    /**
     * @return The registration's expiry date, yyyy-MM-dd.
     */
    String getRegistrationExpiry();

    String getPasswordReminder();

    String getPasswordReminderOption();

    /**
     * @return The two-factor step of a trading-service login: -1 registration, 2 email, 3 SMS,
     * 4 and on further kinds; null when none.
     */
    String getTypeId();

    /**
     * @return Where the two-factor code was sent.
     */
    String getMessage();

    String getStatus();

    String getTimer();

    String getServiceType();

    /**
     * @return The session's attributes as name=value pairs separated by semicolons.
     */
    String getAttributeData();
}
