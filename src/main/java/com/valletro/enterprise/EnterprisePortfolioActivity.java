/*
 * Shows an account's stock holdings and cash balances on two toggled tabs, and adds quote data to
 * the holdings. selectTab saves the chosen page and shows the progress dialog. It then sends
 * either a position request (509) or a pair of cash and currency-cash requests (507, 508). Replies
 * arrive either through the three ResponseListener fields, which move their work onto the UI
 * thread, or as broadcasts caught by receiver, which is registered between onResume and onPause.
 * updatePositions rebuilds stockList from a Position and starts a quote request, handleResponse
 * parses the delimited quote text into StockDetail lists, and onResponse merges those into
 * stockList by symbol before refreshing the adapter.
 */
package com.valletro.enterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.android.view.ValleTroViewFlipper;
import com.valletro.dzh.BaseActivity;
import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.util.ResponseListener;
import app.util.AppUtils;
import app.util.SettingsHelper;
import app.util.DecimalFormats;
import app.util.LookupTables;
import app.util.SessionKeys;
import app.text.Tokenizer;
import app.text.StringSplitter;
import app.util.adapter.CurrencyAdapter;
import app.util.adapter.StockAdapter;
import app.util.model.PortfolioItem;
import app.util.model.CurrencyItem;
import app.util.model.StockDetail;
import app.util.model.TradeSession;
import app.CashResponse;
import app.CurrencyCashResponse;
import app.Position;
import app.QueryRequest;
import app.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class EnterprisePortfolioActivity extends EnterpriseBaseActivity {
	private ToggleButton stockButton;
	private ToggleButton cashButton;
	private TextView methodView;
	private TextView lastUpdateView;
	private ListView stockListView;
	private StockAdapter stockAdapter;
	private View stockLayout;
	private GestureDetector gestureDetector;
	private ListView currencyListView;
	private CurrencyAdapter currencyAdapter;

	/**
	 * One value view per entry of DecimalFormats.CASH_INFO_LABELS, added in label order by
	 * onCreate, so index i here always pairs with label i; fillCashInfo writes values into these
	 * by position.
	 */
	private List<TextView> cashInfoValueViews = new Vector<TextView>();

	/**
	 * Backs stockAdapter; updatePositions clears and refills it, onResponse updates its items in
	 * place before notifying the adapter, and onClick indexes it with the row index stored in a
	 * buy or sell button's tag.
	 */
	private List<PortfolioItem> stockList =new Vector<PortfolioItem>();
	/**
	 * Backs currencyAdapter and is rebuilt row by row from a CurrencyCashResponse by
	 * currencyCashListener or by the currency-cash broadcast.
	 */
	private List<CurrencyItem> currencyList =new Vector<CurrencyItem>();
	/**
	 * Numeric symbols of the current holdings, refilled by updatePositions and sent again in a
	 * product "57" request when onResponse handles product "60".
	 */
	ArrayList<Integer> primarySymbolIds =new ArrayList<Integer>();
	/**
	 * Cleared by updatePositions and passed in the secondary-status "57" request built in
	 * onResponse.
	 */
	ArrayList<Integer> secondarySymbolIds =new ArrayList<Integer>();
	// control characters separating the levels of a quote response
	char rowSeparator = 0x001C;
	/**
	 * handleResponse keeps only the first rowSeparator segment, splits it into records on
	 * recordSeparator, takes each record's first fieldSeparator segment and reads its values split
	 * on valueSeparator.
	 */
	char recordSeparator = 0x001D;
	char fieldSeparator = 0x001E;
	char valueSeparator = 0x001F;
	/**
	 * Receives the reply to the 509 request sent by selectTab for page 0.
	 */
	protected ResponseListener positionListener = new ResponseListener() {

		@Override
		public void onResponse(final Message request, final Object response) {
			if (response instanceof Position) {
				final Position position = (Position) response;
				// A login-conflict code goes to handleLoginConflict, but control still falls
				// through, so the same position is passed to updatePositions unless the activity
				// is finishing.
				if (position.hasError()) {
					if (position.getErrorCode()
							.contains("Another user login this account!")
							|| "SEE520".equals(position.getErrorCode())) {
						EnterprisePortfolioActivity.super.handleLoginConflict(position.getErrorCode());
					}
				}
				// Skips UI work once finish() has been called; otherwise updatePositions runs
				// through runOnUiThread because it changes views and the adapter.
				if(!isFinishing()){
					runOnUiThread(new Runnable() {

						public void run() {
							EnterprisePortfolioActivity.this.updatePositions(position);
						}
					});
				}
			}
		}
		@Override
		public void onError(Message request, Exception exception) {
			EnterprisePortfolioActivity.super.onRequestError(request, exception);
		}
	};

	/**
	 * Receives the 507 reply and builds seven strings in row order: login id, total cash, limit
	 * value, purchasing power, total market value, used purchasing power and a derived spending
	 * limit.
	 */
	protected ResponseListener cashListener = new ResponseListener() {

		@Override
		public void onResponse(final Message request, final Object response) {
			if (response instanceof QueryRequest) {

			}
			if (response instanceof CashResponse) {
				final CashResponse cashInfo = (CashResponse) response;
				if (cashInfo.hasError()) {
					if (cashInfo.getErrorCode()
							.contains("Another user login this account!")
							|| "SEE520".equals(cashInfo.getErrorCode())) {
						EnterprisePortfolioActivity.super.handleLoginConflict(cashInfo.getErrorCode());
					}
				}

				if(!isFinishing()){
					runOnUiThread(new Runnable() {
						public void run() {
							List<String> cashInfoValueList = new Vector<String>();
							cashInfoValueList.add(EnterprisePortfolioActivity.super.getLoginId());
							cashInfoValueList.add(DecimalFormats.AMOUNT_FORMAT.format(cashInfo.getTotalCash()));
							cashInfoValueList.add(DecimalFormats.AMOUNT_FORMAT.format(cashInfo.getLimitValue()));
							cashInfoValueList.add(DecimalFormats.AMOUNT_FORMAT.format(cashInfo.getPurchasingPower()));
							cashInfoValueList.add(DecimalFormats.AMOUNT_FORMAT.format(cashInfo.getTotalMarketValue()));
							cashInfoValueList.add(DecimalFormats.AMOUNT_FORMAT.format(cashInfo.getUsedPurchasingPower()));
							// Spending limit is total cash plus limit minus used purchasing power,
							// e.g. 10,000 + 5,000 − 3,000 = 12,000.
							double spendLimit = cashInfo.getTotalCash() + cashInfo.getLimitValue() - cashInfo.getUsedPurchasingPower();
							cashInfoValueList.add(DecimalFormats.AMOUNT_FORMAT.format(spendLimit));
							// showCashInfo starts at row 0, so the list order above decides which
							// label each value sits beside.
							EnterprisePortfolioActivity.this.showCashInfo(cashInfoValueList);

						}
					});
				}
			}
		}

		@Override
		public void onError(Message request, Exception exception) {
			EnterprisePortfolioActivity.super.onRequestError(request, exception);
		}
	};
	/**
	 * Receives the 508 reply; unlike the broadcast path below, it sets only each currency's
	 * balance, not its available balance.
	 */
	protected ResponseListener currencyCashListener = new ResponseListener() {

		@Override
		public void onResponse(final Message request, final Object response) {
			if (response instanceof QueryRequest) {
				
			}
			if (response instanceof CurrencyCashResponse) {
				final CurrencyCashResponse currencyCashInfo = (CurrencyCashResponse) response;
				if (currencyCashInfo.hasError()) {
					if (currencyCashInfo.getErrorCode()
							.contains("Another user login this account!")
							|| "SEE520".equals(currencyCashInfo.getErrorCode())) {
						EnterprisePortfolioActivity.super.handleLoginConflict(currencyCashInfo.getErrorCode());
					}
				}
				if(!isFinishing()){
					runOnUiThread(new Runnable() {
						public void run() {
							int count = currencyCashInfo.getRowCount();

							EnterprisePortfolioActivity.this.currencyList
									.clear();
							LayoutInflater inflater = LayoutInflater
									.from(EnterprisePortfolioActivity.this);
							Vector<Double> total = new Vector<Double>();
							total.add(0.0);
							total.add(0.0);
							for (int i = 0; i < count; i++) {
								// The response works as a cursor: moveToRow selects the row that
								// the following getters read, so it must come before them.
								currencyCashInfo.moveToRow(i);
								CurrencyItem currencyItem = new CurrencyItem();
								currencyItem.setCurrency(currencyCashInfo.getCurrencyId());
								currencyItem.setBalance(DecimalFormats.AMOUNT_FORMAT.format(currencyCashInfo.getTotalCash()));
								currencyList.add(currencyItem);
								currencyAdapter.notifyDataSetChanged();
							}

							// Of the two page-1 replies handled by listeners, this is the one that
							// dismisses the progress dialog shown by selectTab; cashListener
							// leaves it open.
							progressDialog.dismiss();
						}
					});
				}

			}
		}

		@Override
		public void onError(Message request, Exception exception) {
			EnterprisePortfolioActivity.super.onRequestError(request, exception);
		}
	};

	/**
	 * Handles the five actions registered in onResume; each carries its payload as a Serializable
	 * extra named "position", "cash_info" or "currency_cash_info". onReceive runs on the main
	 * thread, so these branches touch views directly without runOnUiThread.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.valletro.fcfl.action.EBROKER_POSITION_RESPONSE")
						|| action.equals("com.valletro.fcfl.action.TOPTRADER_POSITION_RESPONSE")) {
					// Both position actions share one path, the same one positionListener uses,
					// except for the special error code below.
					Position position = (Position) intent.getSerializableExtra("position");
					// Code "130" clears the position display and shows the server message instead
					// of rows.
					if("130".equals(position.getErrorCode()))
					{
						EnterprisePortfolioActivity.this.showMessage(position.getErrorMessage());
						EnterprisePortfolioActivity.this.progressDialog.dismiss();
						lastUpdateView.setText("");
						methodView.setVisibility(View.GONE);
						stockAdapter.notifyDataSetChanged();
					}
					else
					{
						updatePositions(position);
					}
				} 
				else if (action.equals("com.valletro.fcfl.action.EBROKER_CASH_RESPONSE")) {
					if(progressDialog!=null)
						progressDialog.cancel();
					double spendLimit = 0;
					double pendingWithdraw = 0;
					CashResponse cashInfo = (CashResponse) intent.getSerializableExtra("cash_info");
					spendLimit = cashInfo.getAvailablePurchasingPower();
					pendingWithdraw = cashInfo.getUnclearedCash();

					List<String> cashInfoValueList = new Vector<String>();
					cashInfoValueList.add(EnterprisePortfolioActivity.super.getLoginId());
					cashInfoValueList.add(DecimalFormats.AMOUNT_FORMAT.format(spendLimit));
					cashInfoValueList.add(DecimalFormats.AMOUNT_FORMAT.format(pendingWithdraw));
					cashInfo.getRemark();
					showCashInfo(cashInfoValueList);

				} else if (action.equals("com.valletro.fcfl.action.TOPTRADER_CASH_RESPONSE")) {
					if(progressDialog!=null)
						progressDialog.cancel();
					double spendLimit = 0;
					CashResponse cashInfo = null;
					cashInfo = (CashResponse) intent.getSerializableExtra("cash_info");
					spendLimit = cashInfo.getAvailablePurchasingPower();

					String currencyCode = cashInfo.getCurrency();
					List<String> cashInfoValueList = new Vector<String>();
					cashInfoValueList.add(EnterprisePortfolioActivity.super.getLoginId());
					cashInfoValueList.add(currencyCode);
					cashInfoValueList.add(DecimalFormats.AMOUNT_FORMAT.format(spendLimit));
					showCashInfo(cashInfoValueList);
				} 
				else if(action.equals("com.valletro.fcfl.action.TOPTRADER_CURRENCY_CASH_RESPONSE")) {
					CurrencyCashResponse currencyCashInfo = null;
					currencyAdapter.reset();
					currencyCashInfo = (CurrencyCashResponse) intent.getSerializableExtra("currency_cash_info");
					int count = currencyCashInfo.getRowCount();
					currencyList.clear();
					for (int i = 0; i < count; i++) {
						currencyCashInfo.moveToRow(i);
						CurrencyItem currencyItem = new CurrencyItem();
						currencyItem.setCurrency(currencyCashInfo.getCurrencyId());
						currencyItem.setBalance(DecimalFormats.AMOUNT_FORMAT.format(currencyCashInfo.getTotalCash()));
						currencyItem.setAvailableBalance((DecimalFormats.AMOUNT_FORMAT.format(currencyCashInfo.getAvailableCash())));
						currencyList.add(currencyItem);
						currencyAdapter.notifyDataSetChanged();
					}
					progressDialog.dismiss();
				}
			}
		}
	};
	
	/**
	 * Copies each Position row into a PortfolioItem and collects the symbols that parse as
	 * integers for a quote request.
	 */
	private void updatePositions(Position position)
	{
		int count = position.getRowCount();

		this.stockList.clear();
		primarySymbolIds.clear();
		secondarySymbolIds.clear();
		ArrayList<Integer> primarySymbolIdArray =new ArrayList<Integer>();
		ArrayList<String> secondarySymbolArray =new ArrayList<String>();
		// With no rows, the dialog is dismissed, the update label is cleared and the method label
		// hidden, and the emptied list is redrawn, and no quote request is sent. In the non-empty
		// path this method neither dismisses the dialog nor notifies stockAdapter; the refresh
		// comes from onResponse once quotes arrive.
		if (count == 0) {
			EnterprisePortfolioActivity.this.progressDialog.dismiss();

			lastUpdateView.setText("");
			methodView.setVisibility(View.GONE);
			stockAdapter.notifyDataSetChanged();
			return;
		}

		for (int i = 0; i < count; i++) {
			position.moveToRow(i);
			PortfolioItem item = new PortfolioItem();
			item.setName(position.getName());
			item.setSymbol(position.getSymbol());
			item.setQuantity(position.getQuantity());
			item.setAveragePrice(position.getPrice(1));
			item.setExchangeCode(position.getExchangeCode());

			stockList.add(item);
			// A symbol such as "AAPL" fails to parse; the exception is swallowed, so the holding
			// stays in stockList but is left out of the quote ids.
			try{
				primarySymbolIdArray.add(Integer.parseInt(position.getSymbol()));
			}catch (Exception e){

			}
		}
		// Kept in the field so that a later product "60" reply can request the same symbols under
		// product "57".
		primarySymbolIds.addAll(primarySymbolIdArray);

		MWinner app=(MWinner) getApplication();
		app.getTradeSession();
		// Assigned to the inherited serverTask field; it is executed only when there is at least
		// one numeric symbol.
		serverTask=new BaseActivity.ServerRequestTask();
		if (primarySymbolIdArray.size()> 0) {
			if(app.isRealTime()) {
				// quotes are requested in groups of at most 20 symbols
				int groupCount=(primarySymbolIdArray.size() + 19) / 20;
				String[] requests=new String[groupCount+1];
				requests[0]="23";
				int index=0;
				for(int i=0;i<groupCount;i++) {
					int from=i*20;
					int end=(i+1)*20;
					if (end>primarySymbolIdArray.size())
						end=primarySymbolIdArray.size();

					// subList is a view of primarySymbolIdArray, which is a local list that is not
					// changed after this loop.
					List<Integer> symbolGroup=primarySymbolIdArray.subList(from,end);
					requests[index+1]=SessionKeys.buildRealTimeRequest(app,symbolGroup, userSettings.getLanguage(),false);
					index++;
				}
				serverTask.execute(requests);
			}
			else
			{
				// Delayed mode sends every id in one request under product code "2", with no
				// grouping.
				String[] requests=new String[2];
				requests[0]="2";
				requests[1]=SessionKeys.buildDelayedRequest(app, primarySymbolIdArray, userSettings.getLanguage());
				serverTask.execute(requests);
			}
		}
	}

	/**
	 * Turns product "57" and "56" replies into StockDetail lists and hands every other product
	 * code to the base class. Null or empty data yields an empty list. Parsing stops and returns
	 * the records collected so far when a record's first field segment has no values. Fields are
	 * read by position with nextToken, so the setter order must match the server's field order;
	 * adding or dropping one read shifts every later field.
	 */
	@Override
	public List<?> handleResponse(String productCode, String data) {
		if(productCode.equals("57"))
		{

			// Product "57" text is re-encoded with AppUtils.toUtf8 before parsing, while product
			// "56" is parsed as received.
			data = AppUtils.toUtf8(data);
			List<StockDetail> stockList = new Vector<StockDetail>();
			if((data == null)||data.equals(""))
				return stockList;
			// Text after the first rowSeparator is ignored.
			Tokenizer symbolTokens = StringSplitter.split(StringSplitter.split(data, String.valueOf(this.rowSeparator)).nextToken(),
					String.valueOf(this.recordSeparator));
			while(symbolTokens.hasMoreTokens())
			{
				Tokenizer fieldTokens = StringSplitter.split(StringSplitter.split(symbolTokens.nextToken(), String.valueOf(this.fieldSeparator)).nextToken(),
						String.valueOf(this.valueSeparator));
				if(!fieldTokens.hasMoreTokens())
					return stockList;
				StockDetail stockDetail = new StockDetail();
				stockDetail.setSymbol(fieldTokens.nextToken());
				// The key keeps only the text before the first dot, e.g. "0700.HK" becomes "0700".
				String tmpKey = fieldTokens.nextToken();
				if(tmpKey.contains("."))
					tmpKey = StringSplitter.split(tmpKey, ".").nextToken();
				stockDetail.setKey(tmpKey);
				// Only product "57" passes the name through AppUtils.unescapeHtml; product "56"
				// stores the name as received.
				stockDetail.setName(AppUtils.unescapeHtml(fieldTokens.nextToken()));
				stockDetail.setExchange(fieldTokens.nextToken());
				stockDetail.setCurrency(fieldTokens.nextToken());
				stockDetail.setLot(fieldTokens.nextToken());
				stockDetail.setCategory(fieldTokens.nextToken());
				stockDetail.setRemark(fieldTokens.nextToken());
				stockDetail.setRatio(fieldTokens.nextToken());
				stockDetail.setMarketCap(fieldTokens.nextToken());
				stockDetail.setPe(fieldTokens.nextToken());
				stockDetail.setDate(fieldTokens.nextToken());
				stockDetail.setYield(fieldTokens.nextToken());
				stockDetail.setStatus(fieldTokens.nextToken());
				stockDetail.setRegion(fieldTokens.nextToken());
				// quote, sign and adr are read to move past their positions so that the later
				// fields stay aligned; their values are not stored.
				String quote = fieldTokens.nextToken();
				String sign = fieldTokens.nextToken();
				stockDetail.setType(fieldTokens.nextToken());
				stockDetail.setSector(fieldTokens.nextToken());
				stockDetail.setIndustry(fieldTokens.nextToken());
				String adr = fieldTokens.nextToken();
				stockDetail.setOpen(fieldTokens.nextToken());
				stockDetail.setVolume(fieldTokens.nextToken());
				stockDetail.setTurnover(fieldTokens.nextToken());
				stockDetail.setPrevious(fieldTokens.nextToken());
				stockDetail.setHigh(fieldTokens.nextToken());
				stockDetail.setLow(fieldTokens.nextToken());
				stockDetail.setAverage(fieldTokens.nextToken());
				stockDetail.setBid(fieldTokens.nextToken());
				stockDetail.setAsk(fieldTokens.nextToken());
				// change is last price minus previous close and stays 0 when either fails to
				// parse. For example, last 10.5 and previous 10.0 give 0.5, and the percentage is
				// 0.5 / 10.0 × 100 = 5. Only a positive change gets a "+" sign; zero gets none.
				float change = 0;
				try {
					change = Float.parseFloat(stockDetail.getLastPrice())
							- Float.parseFloat(stockDetail.getPreviousClose());
				} catch (Exception e) {
				}

				if (change > 0) {
					stockDetail.setSign("+");
				}
				float changePc = 0;
				// A previous close that parses as 0 makes float division give Infinity or NaN
				// instead of throwing, so the catch does not apply in that case.
				try {
					changePc = change
							/ Float.parseFloat(stockDetail.getPreviousClose()) * 100;
				} catch (Exception e) {
				}

				stockDetail.setChange(AppUtils
						.formatWithDecimals(change, -1));
				stockDetail.setChangePct(AppUtils
						.formatWithDecimals(changePc, -1));
				stockDetail.setChangeValue(change);

				stockList.add(stockDetail);	
			}
			return stockList;
		}
		else if(productCode.equals("56"))
		{
			// Product "56" uses a different field layout and adds two derived values. It does not
			// re-encode the text.
			List<StockDetail> stockList = new Vector<StockDetail>();
			if((data == null)||data.equals(""))
				return stockList;
			Tokenizer symbolTokens = StringSplitter.split(StringSplitter.split(data, String.valueOf(this.rowSeparator)).nextToken(),
					String.valueOf(this.recordSeparator));
			while(symbolTokens.hasMoreTokens())
			{
				Tokenizer fieldTokens = StringSplitter.split(StringSplitter.split(symbolTokens.nextToken(), String.valueOf(this.fieldSeparator)).nextToken(),
						String.valueOf(this.valueSeparator));
				if(!fieldTokens.hasMoreTokens())
					return stockList;
				StockDetail stockDetail = new StockDetail();
				stockDetail.setSymbol(fieldTokens.nextToken());
				String tmpKey = fieldTokens.nextToken();
				if(tmpKey.contains("."))
					tmpKey = StringSplitter.split(tmpKey, ".").nextToken();
				stockDetail.setKey(tmpKey);
				stockDetail.setName(fieldTokens.nextToken());
				stockDetail.setExchange(fieldTokens.nextToken());
				stockDetail.setTradeCurrency(fieldTokens.nextToken());
				stockDetail.setLotSize(fieldTokens.nextToken());
				stockDetail.setPe(fieldTokens.nextToken());
				stockDetail.setClose2(fieldTokens.nextToken());
				stockDetail.setOpen2(fieldTokens.nextToken());
				stockDetail.setHigh2(fieldTokens.nextToken());
				stockDetail.setLow2(fieldTokens.nextToken());
				stockDetail.setSector(fieldTokens.nextToken());
				stockDetail.setIndustry(fieldTokens.nextToken());
				stockDetail.setType2(fieldTokens.nextToken());
				stockDetail.setVolume(fieldTokens.nextToken());
				stockDetail.setTurnover(fieldTokens.nextToken());
				stockDetail.setPrevious(fieldTokens.nextToken());
				stockDetail.setHigh(fieldTokens.nextToken());
				stockDetail.setLow(fieldTokens.nextToken());
				stockDetail.setAverage(fieldTokens.nextToken());
				stockDetail.setAsk(fieldTokens.nextToken());
				stockDetail.setExtra5(fieldTokens.nextToken());
				stockDetail.setNote(fieldTokens.nextToken());
				float change = 0;
				try {
					change = Float.parseFloat(stockDetail.getLastPrice())
							- Float.parseFloat(stockDetail.getPreviousClose());
				} catch (Exception e) {
				}

				if (change > 0) {
					stockDetail.setSign("+");
				}
				float changePc = 0;
				try {
					changePc = change
							/ Float.parseFloat(stockDetail.getPreviousClose()) * 100;
				} catch (Exception e) {
				}

				stockDetail.setChange(AppUtils
						.formatWithDecimals(change, -1));
				stockDetail.setChangePct(AppUtils
						.formatWithDecimals(changePc, -1));
				stockDetail.setChangeValue(change);
				// ratioValue is last price divided by volume and yieldValue is high over last
				// times 100. For example, last 20 and volume 4 give 5, and high 22 with last 20
				// gives 110. Each stays 0 on a parse failure.
				float ratio = 0;
				try {
					ratio = Float.parseFloat(stockDetail.getLastPrice())
							/ Float.parseFloat(stockDetail.getVolume());
				} catch (Exception e) {
				}

				stockDetail.setRatioValue(AppUtils
						.formatWithDecimals(ratio, -1));
				float yield = 0;
				try {
					yield = Float.parseFloat(stockDetail.getHighPrice())
							/ Float.parseFloat(stockDetail.getLastPrice()) * 100;
				} catch (Exception e) {
				}

				stockDetail.setYieldValue(AppUtils
						.formatWithDecimals(yield, -1));
				// Every "56" record is tagged with market "US".
				stockDetail.setMarket("US");
				stockList.add(stockDetail);	
			}
			return stockList;
		}

		return super.handleResponse(productCode, data);
	}
	/**
	 * Merges parsed quotes into stockList. Any non-empty list first sets the update time from its
	 * first item and shows the method label, whatever the product code.
	 */
	@Override
	public void onResponse(String productCode, List<?> dataList) {

		if (dataList.size()!=0) {
			StockDetail stockDetail = (StockDetail) dataList.get(0);

			lastUpdateView.setText(stockDetail.getUpdateTime());
			methodView.setVisibility(View.VISIBLE);
		}
		// For "60", separate "57" requests go out for the primary and secondary symbol lists when
		// the matching session status is 1 and the first item's quantity is positive; both may be
		// sent.
		if(productCode.equals("60"))
		{
			if(dataList != null && dataList.size()>0)
			{
				StockDetail stockDetail = (StockDetail) dataList.get(0);

				TradeSession tradeSession = ((MWinner) super.getApplication())
						.getTradeSession();
				if (tradeSession != null && tradeSession.getPrimaryStatus() == 1 && stockDetail.getQuantity() > 0) {
					String symbolString = SessionKeys.buildSymbolRequest(tradeSession, userSettings.getLanguage(), primarySymbolIds, true);
					new BaseActivity.ServerRequestTask().execute(new String[]{"57",symbolString});
				}
				if (tradeSession != null	&& tradeSession.getSecondaryStatus() == 1 && stockDetail.getQuantity() > 0) {
					String symbolString = SessionKeys.buildSymbolRequest(tradeSession, userSettings.getLanguage(), secondarySymbolIds, false);
					new BaseActivity.ServerRequestTask().execute(new String[]{"57",symbolString});
				}

			}
		}

		// Quotes are indexed by integer symbol key; for duplicate keys the later detail replaces
		// the earlier one.
		if (productCode.equals("23")||productCode.equals("2")) {

			if(dataList!=null && dataList.size()>0)
			{
				HashMap<Integer,StockDetail> sortStockIDHashMap=new HashMap<Integer, StockDetail>();
				for (int listIndex=0;listIndex<dataList.size();listIndex++)
				{
					StockDetail detail=(StockDetail)dataList.get(listIndex);
					sortStockIDHashMap.put(Integer.parseInt(detail.getSymbolKey()),detail);
				}
				for (int j=0;j<stockList.size();j++)
				{
					PortfolioItem listItem=stockList.get(j);

					StockDetail matchStockDetail=null;
					try {
						// A holding is looked up only if its exchange contains "HK" or its symbol
						// has five characters. "00700" parses to 700 and so matches key "700".
						// Non-numeric symbols throw inside the try and get no match, and unmatched
						// items keep their earlier prices.
						if (listItem.getExchangeCode().contains("HK") || listItem.getSymbol().length() == 5)
							matchStockDetail = sortStockIDHashMap.get(Integer.parseInt(listItem.getSymbol()));
					}
					catch(Exception e){
					}
					if (matchStockDetail==null) {

					}
					else
					{
						listItem.setLastPrice(matchStockDetail.getLastPrice());
						listItem.setChange(matchStockDetail.getChangeText());
						listItem.setChangePct(matchStockDetail.getChangePctText());
						listItem.setHigh(matchStockDetail.getHighText());
						listItem.setLow(matchStockDetail.getLowText());
					}
				}
			}
			else
			{

				for (int j=0;j<stockList.size();j++)

				{
					PortfolioItem listItem=stockList.get(j);
					boolean isUSSymbol=true;
					try{
						Integer.parseInt(listItem.getSymbol());
						isUSSymbol=false;
					}
					catch (Exception e){

					}
					if (isUSSymbol)
					{
						if(listItem.getExchangeCode().equals("US"))
						{

						}
					}
					else
					{

					}
				}

				// An empty quote reply blanks the update time and hides the method label again.
				lastUpdateView.setText("");
				methodView.setVisibility(View.GONE);
			}

		}
		else if(productCode.equals("56")||productCode.equals("57"))
		{
			// Matches on the trimmed, upper-cased symbol text, so "aapl " finds "AAPL". Only
			// product "57" also replaces the holding's name.
			if(dataList!=null && dataList.size()>0)
			{
				HashMap<String,StockDetail> usSortStockNameHashMap=new HashMap<String, StockDetail>();

				for (int listIndex=0;listIndex<dataList.size();listIndex++)
				{
					StockDetail usDetail=(StockDetail)dataList.get(listIndex);

					usSortStockNameHashMap.put(usDetail.getSymbolKey().trim().toUpperCase(),usDetail);
				}
				for (int j=0;j<stockList.size();j++)
				{
					PortfolioItem listItem=stockList.get(j);

					StockDetail matchStockDetail=null;
					try {
						matchStockDetail = usSortStockNameHashMap.get(listItem.getSymbol().trim().toUpperCase());
					}catch (Exception e){
					}
					if (matchStockDetail!=null)
					{
						if(productCode.equals("57"))
						{
							listItem.setName(matchStockDetail.getName());
						}
						listItem.setLastPrice(matchStockDetail.getLastPrice());
						listItem.setChange(matchStockDetail.getChangeText());
						listItem.setChangePct(matchStockDetail.getChangePctText());
						listItem.setHigh(matchStockDetail.getHighText());
						listItem.setLow(matchStockDetail.getLowText());
					}
				}
			}
			else
			{
				// An empty "56"/"57" reply returns without redrawing the list.
				return;
			}
		}
		else
		{
			return;
		}

		// One adapter refresh covers all the item changes made above.
		stockAdapter.notifyDataSetChanged();
	}
	/**
	 * Buy and sell buttons carry their row index as an Integer tag. The refresh button reloads the
	 * saved page, the two toggles choose page 0 or 1, and any other view goes to the base class.
	 */
	@Override
	public void onClick(final View v) {
		Bundle bundle;
		switch (v.getId()) {
		case R.id.button_portfolio_buy:
			int buyIndex = (Integer) v.getTag();
			PortfolioItem item = stockList.get(buyIndex);
			bundle = new Bundle();
			// On HKEX a numeric symbol is passed as an int "symbol", so "00005" becomes 5. A
			// non-numeric HKEX symbol, or any symbol on another exchange, is passed as trimmed
			// text in "message" together with "exchange_code".
			if(this.isHkexExchange(item.getExchangeCode())) {
				try {
					bundle.putInt("symbol", Integer.parseInt(item.getSymbol()));
				} catch (Exception e) {

					bundle.putString("message", item.getSymbol().trim());
					bundle.putString("exchange_code", item.getExchangeCode());
				}
			}
			else
			{
				bundle.putString("message", item.getSymbol().trim());
				bundle.putString("exchange_code", item.getExchangeCode());
			}
			bundle.putBoolean("is_buy", true);
			AppUtils.startActivityWithBundle(
					EnterprisePortfolioActivity.this, EnterpriseTradingActivity.class,
					true, bundle);
			break;
		case R.id.button_portfolio_sell:
			int sellIndex = (Integer) v.getTag();
			item = stockList.get(sellIndex);
			bundle = new Bundle();
			if(this.isHkexExchange(item.getExchangeCode()))
			{
				try{
					bundle.putInt("symbol", Integer.parseInt(item	
							.getSymbol()));
				}catch (Exception e){
					bundle.putString("message", item	
							.getSymbol().trim());
					bundle.putString("exchange_code", item.getExchangeCode());
				}
			}
			else
			{
				bundle.putString("message", item	
						.getSymbol().trim());
				bundle.putString("exchange_code", item.getExchangeCode());
			}
			bundle.putBoolean("is_buy", false);
			// Only the sell path adds the held quantity, as a long.
			bundle.putLong("quantity", item.getQuantity());
			AppUtils.startActivityWithBundle(
					EnterprisePortfolioActivity.this, EnterpriseTradingActivity.class,
					true, bundle);
			break;

		case R.id.button_refresh:
			selectTab(sessionState.getPage());
			break;
		case R.id.button_stock:
			selectTab(0);
			break;
		case R.id.button_cash:
			selectTab(1);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * The four animations are paired by onFling: the "previous" pair for a rightward fling and the
	 * "next" pair for a leftward one.
	 */
	private Animation slideInNextAnimation;
	private Animation slideOutNextAnimation;
	private Animation slideInPreviousAnimation;
	private Animation slideOutPreviousAnimation;
	private ValleTroViewFlipper cashFlipper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MWinner app = (MWinner) getApplication();
		TradeSession session = app.getSession();
		// Without a session, no layout is set up and the user is sent to the switch screen.
		// onStart makes the same check before loading a tab.
		if (session != null) {
			this.setContentView(R.layout.enterprise_portfolio);

			super.setTitleBarString(this.getString(R.string.home_menu_enterprise_portfolio));
			titleBar.showButton(R.id.button_refresh);

			// A fling counts only when the horizontal distance exceeds 100 px and horizontal speed
			// exceeds vertical speed. For example, dx = 150, vx = −800 and vy = 200 shows the next
			// view. It returns true only when it flips.
			gestureDetector = new GestureDetector(this,
					new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					final int SWIPE_MIN_DISTANCE = 100;

					// Left and right
					if (Math.abs((int) (e2.getX() - e1.getX())) > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > Math.abs(velocityY)) {
						if (velocityX > 0) {
							cashFlipper.setInAnimation(slideInPreviousAnimation);
							cashFlipper.setOutAnimation(slideOutPreviousAnimation);
							cashFlipper.showPrevious();
						} else if (velocityX < 0) {
							cashFlipper.setInAnimation(slideInNextAnimation);
							cashFlipper.setOutAnimation(slideOutNextAnimation);
							cashFlipper.showNext();
						}
						return true;
					}
					return false;
				}
			});

			this.methodView = (TextView) findViewById(R.id.text_view_method);
			if(app.isRealTime())
				this.methodView.setText(R.string.real_time);
			else
				this.methodView.setText(R.string.delay_15_mins);
			this.lastUpdateView = (TextView) findViewById(R.id.text_view_last_update);
			this.stockLayout = findViewById(R.id.layout_stock);
			this.stockButton = (ToggleButton) findViewById(R.id.button_stock);
			this.cashButton = (ToggleButton) findViewById(R.id.button_cash);
			this.stockButton.setOnClickListener(this);
			this.cashButton.setOnClickListener(this);
			this.stockAdapter = new StockAdapter(this, stockList, this.userSettings, this);
			this.stockListView = (ListView) findViewById(R.id.list_view_stock);
			this.stockListView.setAdapter(this.stockAdapter);

			currencyAdapter = new CurrencyAdapter(this, currencyList);
			currencyListView = (ListView) findViewById(R.id.list_view_currency);
			currencyListView.setAdapter(currencyAdapter);

			// The list and the cash layout return the detector's result, so touches that are not a
			// fling stay available for normal scrolling.
			currencyListView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});

			LinearLayout cashInfoLayout = (LinearLayout) findViewById(R.id.layout_cash_container);
			LayoutInflater inflater = LayoutInflater.from(this);
			// Each label row is inflated once, and its value view is stored in the same order as
			// the labels.
			for (int i = 0; i < DecimalFormats.CASH_INFO_LABELS.length; i++) {
				View cashInfoItem = inflater.inflate(
						R.layout.enterprise_portfolio_cash_info_item, null);
				TextView labelView = (TextView) cashInfoItem
						.findViewById(R.id.text_view_cash_info_label);
				labelView.setText(DecimalFormats.CASH_INFO_LABELS[i]);
				TextView valueView = (TextView) cashInfoItem
						.findViewById(R.id.text_view_cash_info_value);
				cashInfoValueViews.add(valueView);
				cashInfoLayout.addView(cashInfoItem);
			}

			slideInNextAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_horizontal_next);
			slideOutNextAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_horizontal_next);
			slideInPreviousAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_horizontal_previous);
			slideOutPreviousAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_horizontal_previous);

			cashFlipper = (ValleTroViewFlipper) findViewById(R.id.view_flipper_cash);
			// Returning true for every event, ACTION_DOWN included, is what keeps the rest of each
			// gesture coming to the flipper, so that its flings can be detected.
			cashFlipper.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return true;
				}
			});
			findViewById(R.id.layout_cash).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
		} else {
			// Without a session none of the views are looked up and they stay null; onStart's
			// session check keeps selectTab from using them.
			AppUtils.startSwitchActivity(this, 101, false);
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with registering in onResume, so broadcasts that arrive while
		// the activity is paused are not received.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These five names must stay in step with the action checks in receiver.
		registerReceiver(receiver, actionFilter("EBROKER_POSITION_RESPONSE", "TOPTRADER_POSITION_RESPONSE", "EBROKER_CASH_RESPONSE",
				"TOPTRADER_CASH_RESPONSE", "TOPTRADER_CURRENCY_CASH_RESPONSE"));
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (((MWinner) getApplication()).getSession() != null) {
			// Reopens the saved page each time the activity becomes visible, guarded by the same
			// session check as onCreate.
			selectTab(sessionState.getPage());
		}
	}

	public void showCashInfo(List<String> valueList) {
		fillCashInfo(valueList, 0);
	}

	/**
	 * With fromIndex 0, rows 0 to n−1 are overwritten and later rows are left as they are. With a
	 * positive fromIndex, rows are walked from the last down to fromIndex: each row i first copies
	 * its text to row i + n if that row exists, then takes value i − fromIndex when that is below
	 * n. For example, with 6 rows, fromIndex 2 and 2 values, rows 2 and 3 get the new values, rows
	 * 4 and 5 get the old rows 2 and 3, and the old rows 4 and 5 are dropped. A negative fromIndex
	 * does nothing.
	 */
	public void fillCashInfo(List<String> valueList, int fromIndex) {
		if (fromIndex == 0) {
			if (valueList == null || cashInfoValueViews == null)
				return;
			for (int i = 0; i < cashInfoValueViews.size(); i++) {
				if(i<valueList.size())
				{
					// A value equal to exactly this formatted string is shown as "N/A" in place of
					// the number.
					if("-2,147,483,648.00".equals(valueList.get(i))){
						cashInfoValueViews.get(i).setText("N/A");
					}else{
						cashInfoValueViews.get(i).setText(valueList.get(i));
					}
				}
			}
			return;
		} else if (fromIndex > 0) {
			// shift the existing values down to make room for the new ones
			int addIndex = 0;
			for (int i = cashInfoValueViews.size() - 1; i >= fromIndex; i--) {
				addIndex = i - fromIndex;
				if(valueList.size() + i < cashInfoValueViews.size())
					cashInfoValueViews.get(valueList.size() + i).setText(
							cashInfoValueViews.get(i).getText());
				if(addIndex < valueList.size()){
					if("-2,147,483,648.00".equals(valueList.get(addIndex))){
						cashInfoValueViews.get(i).setText("N/A");
					}else{
						cashInfoValueViews.get(i).setText(valueList.get(addIndex));
					}
					addIndex++;
				}
						
			}
			return;
		}

	}
	/**
	 * Case-sensitive, exact match on "HKEX"; null returns false.
	 */
	public boolean isHkexExchange(String exchangeInfo)
	{
		if("HKEX".equals(exchangeInfo))
		{
			return true;
		}
		return false;
	}
	/**
	 * Saves the page with SettingsHelper.saveAccountState so that onStart and the refresh button
	 * reopen it. Page 0 requests positions and page 1 requests cash; any other value is saved but
	 * loads nothing.
	 */
	public void selectTab(int page) {
		sessionState.setPage(page);
		SettingsHelper.saveAccountState(this, sessionState);

		switch (page) {
		case 0:
			stockButton.setChecked(true);
			cashButton.setChecked(false);
			stockLayout.setVisibility(View.VISIBLE);
			progressDialog.show();
			lastUpdateView.setText(getString(R.string.loading));
			methodView.setVisibility(View.GONE);
			{
				Message message = super.getSocketClient().createMessage(
						positionListener);
				// languageCodes is indexed by userSettings.getLanguage(), so that value must be a
				// valid index into the table.
				message.put(2, LookupTables.languageCodes[userSettings.getLanguage()]
						.toUpperCase());
				message.put(0, super.getLoginId());
				message.put(1, super.getLoginPassword());
				message.put(54,
						super.getToken());
				message.put(151, "");
				message.put(25, super.getLanguage());
				message.put(20, "MB");
				super.sendRequest(
						(short) 509, message);
			}  
			break;
		case 1:
			stockButton.setChecked(false);
			cashButton.setChecked(true);
			// INVISIBLE hides the stock layout but keeps its space in the layout.
			stockLayout.setVisibility(View.INVISIBLE);
			progressDialog.show();
			{
				Message message = super.getSocketClient().createMessage(cashListener);
				message.put(2, LookupTables.languageCodes[userSettings.getLanguage()]
						.toUpperCase());
				message.put(0, super.getLoginId());
				message.put(1, super.getLoginPassword());
				message.put(54,
						super.getToken());
				message.put(400, "***");
				message.put(25, super.getLanguage());
				message.put(20, "MB");

				Message currencyCashMessage = super.getSocketClient().createMessage(currencyCashListener);
				currencyCashMessage.put(2, LookupTables.languageCodes[userSettings.getLanguage()]
						.toUpperCase());
				currencyCashMessage.put(0, super.getLoginId());
				currencyCashMessage.put(1, super.getLoginPassword());
				currencyCashMessage.put(54,
						super.getToken());
				currencyCashMessage.put(25, super.getLanguage());
				currencyCashMessage.put(20, "MB");
        
        // The short codes and messages pair by array position: 507 goes with message
        // (cashListener) and 508 with currencyCashMessage (currencyCashListener).
        super.sendRequests(new short[] {
        507, 508 }, new Message[] {
            message, currencyCashMessage });
			}
			break;
		default:
			break;
		}
	}

}
