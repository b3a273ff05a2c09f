package app.util;

import app.data.AccountInfo;

/**
 * The tick size of a price: the broker's spread table (506) once set, else the standard table of
 * the Hong Kong exchange.
 */
public final class PriceStep {

    // lower price, upper price, tick size
    private static final double[][] HK_SPREADS = {
            {0.01, 0.25, 0.001}, {0.25, 0.5, 0.005}, {0.5, 10, 0.01}, {10, 20, 0.02},
            {20, 100, 0.05}, {100, 200, 0.1}, {200, 500, 0.2}, {500, 1000, 0.5},
            {1000, 2000, 1}, {2000, 5000, 2}, {5000, 9995, 5}
    };

    private static PriceStep instance;

    private volatile double[][] spreads = HK_SPREADS;

    public static synchronized PriceStep getInstance() {
        if (instance == null) {
            instance = new PriceStep();
        }
        return instance;
    }

    /**
     * Takes the bands of the spread table that the login received; a table without bands (or
     * null) restores the standard table.
     */
    public void setSpreadTable(AccountInfo table) {
        int count = table == null ? 0 : table.getSpreadCount();
        if (count == 0) {
            spreads = HK_SPREADS;
            return;
        }
        double[][] bands = new double[count][];
        for (int i = 0; i < count; i++) {
            bands[i] = table.getSpread(i);
        }
        spreads = bands;
    }

    /**
     * @param down True for the step to the next lower price (the order modify screen walks down with
     *           true): the band in which the price ends, so that a price on a band's lower edge
     *           steps down by the tick of the band below; 0 at or below the table's lowest price,
     *           which has no lower price. False for the next higher price: the band in which the
     *           price starts.
     * @param symbol Not needed: every product of the exchange shares the one table.
     */
    public double getTickSize(boolean down, String symbol, double price) {
        double[][] bands = spreads;
        for (double[] band : bands) {
            if (down ? price > band[0] && price <= band[1] : price >= band[0] && price < band[1]) {
                return band[2];
            }
        }
        if (price <= bands[0][0]) {
            return down ? 0 : bands[0][2];
        }
        return bands[bands.length - 1][2];
    }
}
