package app.model;

import app.data.AccountInfo;

/**
 * The spread table (506): one record whose columns are price bands, each written as the lower
 * price, the upper price and the tick size separated by tabs.
 */
final class SpreadTable extends ResponseBase implements AccountInfo {

    public SpreadTable() {
        super(0);
    }

    @Override
    public int getSpreadCount() {
        int count = 0;
        while (super.getValue(0, count) != null) {
            count++;
        }
        return count;
    }

    @Override
    public double[] getSpread(int index) {
        String[] parts = ((String) super.getValue(0, index)).trim().split("\t");
        return new double[] {
                Double.parseDouble(parts[0].trim()),
                Double.parseDouble(parts[1].trim()),
                Double.parseDouble(parts[2].trim())
        };
    }
}
