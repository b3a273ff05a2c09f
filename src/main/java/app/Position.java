package app;

/**
 * The positions of an account (509), one row per holding.
 */
public interface Position extends QueryRequest {

    String getExchangeCode();

    String getSymbol();

    String getName();

    long getQuantity();

    /**
     * @param type 0 the market price, 1 the average price.
     */
    float getPrice(int type);
}
