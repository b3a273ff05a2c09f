package app.util.model;

/**
 * The cash of one currency (508), as formatted text.
 */
public class CurrencyItem {

    private String currency;
    private String balance;
    private String availableBalance;

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    public String getBalance() { return balance; }
    public void setBalance(String balance) { this.balance = balance; }

    /** Null when the reply gave no available balance. */
    public String getAvailableBalance() { return availableBalance; }
    public void setAvailableBalance(String availableBalance) { this.availableBalance = availableBalance; }
}
