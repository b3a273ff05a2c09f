/*
 * Reads trade rows at the ResponseBase cursor, with the price as a float, the quantity as a long,
 * the charge as a double and the time parsed as a Calendar. OrderEnquiry.getTrades builds one from
 * a nested table via setRows, and ResponseFactory also creates one directly for code 517.
 */
package app.model;

import app.TradeList;

import java.io.PrintStream;
import java.util.Calendar;

final class TradeEnquiry extends ResponseBase implements TradeList {

	public double getCharge() {
		return super.getDouble(getCurrentRow(), 5);
	}

	public String getTradeId() {
		return (String) super.getValue(getCurrentRow(), 1);
	}

	@Override
	public long getQuantity() {
		return super.getLong(getCurrentRow(), 3);
	}

	@Override
	public float getPrice() {
		return super.getFloat(getCurrentRow(), 2);
	}

	public Calendar getTimestamp() {
		// The pattern expects a date and a time down to the second.
		return (Calendar) super.convertValue(getCurrentRow(), 4, Calendar.class,
				"yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public void printTo(PrintStream writer) {
		if (writer != null) {
			for (int i = 0, sz = getRowCount(); i < sz; i++) {
				moveToRow(i);
				writer.println("TradeID      : " + getTradeId());
				writer.println("Qty          : " + getQuantity());
				writer.println("Price        : " + getPrice());
				writer.println("Charge       : " + getCharge());
				writer.println("C.Timestamp  : "
						+ getTimestamp().getTime());
			}
		}
	}
}
