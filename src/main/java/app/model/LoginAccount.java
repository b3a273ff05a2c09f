/*
 * Wraps the reply to a login request as typed getters over a single record. Most getters read row
 * 0 directly, but getLastLogin and getExpiry read the current row, so the two agree only while the
 * cursor is on row 0. Values are normalized on read in different ways: some getters turn null into
 * an empty string, others turn an empty string into null, and two columns are parsed into Calendar
 * values by ResponseBase.convertValue with a date pattern.
 */
package app.model;

import app.LoginResult;

import java.io.PrintStream;
import java.util.Calendar;

final class LoginAccount extends ResponseBase implements LoginResult {

    public LoginAccount() {
        super(23);
    }

    @Override
    public String getLanguage() {
        return (String) super.getValue(0, 14);
    }

    @Override
    public String getBranchCode() {
        return (String) super.getValue(0, 15);
    }

    /**
     * getBranchCode and getBranchId both read column 15, so they always return the same value.
     */
    @Override
    public String getBranchId() {
        return (String) super.getValue(0, 15);
    }

    @Override
    public final String getAccountId() {
        return (String) super.getValue(0, 0);
    }

    @Override
    public String getBaseCurrency() {
        return (String) super.getValue(0, 13);
    }

    /**
     * Reads the same column 13 as getBaseCurrency, so the two always return the same value.
     */
    @Override
    public String getDefaultCurrency() {
        return (String) super.getValue(0, 13);
    }

    @Override
    public String getClientName() {
        return (String) super.getValue(0, 10);
    }

    @Override
    public char[] getMdfPassword() {
        // Returns a new char array, and a missing value yields an empty array rather than null, so
        // String.valueOf(char[]) in printTo, which throws on null, prints an empty string instead.
        String str = (String) super.getValue(0, 5);
        return str != null ? str.toCharArray() : new char[0];
    }

    public Calendar getLastLogin() {
        // This pattern includes time down to the second, while getExpiry parses column 20 with a
        // date-only pattern.
        String tf = "yyyy-MM-dd HH:mm:ss";
        return (Calendar) super.convertValue(super.getCurrentRow(), 2, Calendar.class, tf);
    }

    public Calendar getExpiry() {
        String tf = "yyyy-MM-dd";
        // Column 20 is also returned unparsed, as text, by getRegistrationExpiry.
        return (Calendar) super.convertValue(super.getCurrentRow(), 20, Calendar.class, tf);
    }

    public String getTradeTypeSupport() {
        String str = (String) super.getValue(0, 7);
        // Null becomes an empty string, so getTradeTypes and printTo never receive null from this
        // getter.
        return str != null ? str : "";
    }

    @Override
    public String getTradeTypes() {
        return getTradeTypeSupport();
    }

    @Override
    public String getAccountType() {
        return (String) super.getValue(0, 19);
    }

    @Override
    public String getEmail() {
        return (String) super.getValue(0, 17);
    }

    @Override
    public String getSessionId() {
        String str = (String) super.getValue(0, 6);
        return str != null ? str : "";
    }

    @Override
    public String getBrokerCode() {
        return (String) super.getValue(0, 16);
    }

    /**
     * Reads column 17, the same as getEmail, so the two always agree.
     */
    @Override
    public String getContactEmail() {
        return (String) super.getValue(0, 17);
    }

    @Override
    public String getPhone() {
        return (String) super.getValue(0, 18);
    }

    @Override
    public String getClientType() {
        return (String) super.getValue(0, 11);
    }

    @Override
    public String getMdpUserId() {
        return (String) super.getValue(0, 4);
    }

    @Override
    public String getAuthMethod() {
        return (String) super.getValue(0, 1);
    }

    @Override
    public String getTradingServer() {
        return (String) super.getValue(0, 3);
    }

    @Override
    public String getOtpPrefix() {
        String str = (String) super.getValue(0, 8);
        return str != null ? str : "";
    }

    @Override
    public String getPasswordOrder() {
        String str = (String) super.getValue(0, 9);
        return str != null ? str : "";
    }

    @Override
    public String getRegistrationFlag() {
        return (String) super.getValue(0, 12);
    }

    @Override
    public String getRegistrationExpiry() {
        return (String) super.getValue(0, 20);
    }

    @Override
    public String getPasswordReminder() {
        String str = (String) super.getValue(0, 21);
        // Unlike the getters that map null to an empty string, this one maps an empty string to
        // null, so a caller only needs to test for null.
        return str == null || str.isEmpty() ? null : str;
    }

    @Override
    public String getPasswordReminderOption() {
        return (String) super.getValue(0, 22);
    }

    @Override
    public String getTypeId() {
        String str = (String) super.getValue(0, 23);
        return str == null || str.isEmpty() ? null : str;
    }

    @Override
    public String getMessage() {
        return (String) super.getValue(0, 24);
    }

    @Override
    public String getStatus() {
        return (String) super.getValue(0, 25);
    }

    @Override
    public String getTimer() {
        return (String) super.getValue(0, 26);
    }

    @Override
    public String getServiceType() {
        return (String) super.getValue(0, 27);
    }

    @Override
    public String getAttributeData() {
        String str = (String) super.getValue(0, 28);
        // Null maps to an empty string here, whereas getTypeId above maps an empty string to null.
        return str != null ? str : "";
    }

    @Override
    public void printTo(PrintStream writer) {
        if (writer != null) {
            writer.println("Account ID : " + getAccountId());
            writer.println("MDPUser ID : " + getMdpUserId());
            writer.println("MDFPassword: " + String.valueOf(getMdfPassword()));
            // Each date is fetched once into a local, so the null check and the printed value come
            // from the same conversion.
            Calendar expiry = getExpiry();
            writer.println("Expiry     : " + (expiry != null ? expiry.getTime() : ""));
            Calendar lastLogin = getLastLogin();
            writer.println("LastLogin  : " + (lastLogin != null ? lastLogin.getTime() : ""));
            writer.println("SessionID  : " + getSessionId());
            writer.println("TradeTypeSupport  : " + getTradeTypeSupport());
            writer.println();
        }
    }
}
