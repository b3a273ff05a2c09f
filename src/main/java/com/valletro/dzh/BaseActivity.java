/*
 * Shared base for the app's screens: it handles login, logout and session checks, polls index
 * quotes, rotates ad slots, keeps one reusable alert dialog and tracks user idle time. HTTP work
 * runs in ServerRequestTask, which takes a string request code plus URLs and parses the reply by
 * code on a background thread. On the UI thread it handles the login, logout, activation and
 * version codes itself and passes every other result to the subclass's onResponse. Socket messages
 * go through a lazily built static client via RequestSendTask, and a bound service, used when the
 * app reports offline, pushes quote updates back through a Messenger. onResume registers two
 * broadcast receivers and may start the quote, ad and idle timers; onPause undoes each of these,
 * and onDestroy cancels tasks and removes the overlay window.
 */
package com.valletro.dzh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valletro.android.view.IndicesBar;
import com.valletro.android.view.IndicesBarPlus;
import com.valletro.android.view.MainMenuBar;
import com.valletro.android.view.TitleBar;
import com.valletro.enterprise.EnterprisePortfolioActivity;
import com.valletro.fcfl.R;

import app.SessionInfo;
import app.Protocol;
import app.protocol.ConnectionConfig;
import app.protocol.request.TradingRequests;
import app.text.StringSplitter;
import app.text.Tokenizer;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.LookupTables;
import app.util.PageClasses;
import app.util.ResponseListener;
import app.util.SessionKeys;
import app.util.SettingsHelper;
import app.util.model.AccountState;
import app.util.model.CodeEntry;
import app.util.model.FieldEntry;
import app.util.model.KeyValueParser;
import app.util.model.LanguageSettings;
import app.util.model.NewsItem;
import app.util.model.QuoteInfo;
import app.util.model.StockQuote;
import app.util.model.SymbolEntry;
import app.util.model.TradeSession;

import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Subclasses must implement onResponse and call initTitleBarAndMenu, directly or through
 * setTitleBarResource or setTitleBarString, after setting their layout, because the title bar,
 * menu bar and indices bar fields are only filled there.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener,
		IndicesBar.IndicesBarEventListener, DialogInterface.OnCancelListener {

	/**
	 * Created lazily by getSocketClient and, being static, shared by every activity instance;
	 * nothing in this class resets it.
	 */
	protected static Protocol sharedClient;

	public class RequestSendTask extends BackgroundTask<app.Message, CharSequence, Integer> {
		/**
		 * Kept so onCancelled can flag the messages handed to doInBackground; it stays null until
		 * doInBackground starts.
		 */
		private app.Message[] pendingRequests = null;

		@Override
		protected void onCancelled() {
			// Marks each message passed in as cancelled, so code holding the message objects can
			// see the cancellation.
			for (app.Message message : pendingRequests) {
				message.setCancelled(true);
			}
		}

		@Override
		protected Integer doInBackground(app.Message... messages) {
			// A null varargs array means there is nothing to send, so the count is zero.
			if (messages == null) {
				return 0;
			} else {
				this.pendingRequests = messages;
			}
			// Counts messages whose send returned zero, so the result is how many leading messages
			// went through. Example: with three messages where the second send returns non-zero,
			// the task returns 1 and the third is never sent.
			int commandCount = 0;
			for (app.Message message : messages) {
				// After cancellation the remaining messages are skipped but the loop still runs to
				// the end, so the count covers only messages sent before the cancel.
				if (!isCancelled()) {
					try {
						short command = message.getCommand();
						// Every send goes through the same static client, so messages from all
						// activities share one client object.
						int result = getSocketClient().sendMessage(command, message);
						if (result != 0) {
							return commandCount;
						}
						commandCount++;
					} catch (Exception e) {
						e.printStackTrace();
						// An exception ends the batch the same way a non-zero result does.
						return commandCount;
					}
				}
			}
			return commandCount;
		}
	}

	/**
	 * Refreshes the application's shared quote map from the indices URL in the background, and
	 * redraws the indices bar only when that succeeded.
	 */
	public class QuoteCacheTask extends BackgroundTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			MWinner app = (MWinner) getApplication();
			// In offline mode quotes arrive from the bound service instead, so this task reports
			// success without fetching anything.
			if (app.isOffline()) {
				return true;
			} else {
				try {
					String urlString = SessionKeys.buildIndicesUrl(app, userSettings.getLanguage());
					String responseBody = AppUtils.fetchUrl(app, urlString);
					// The body's first '#' segment is skipped and the second holds the quotes
					// separated by '|'; for example "x#A|B" yields two QuoteInfo entries, built
					// from "A" and "B".
					Tokenizer st = StringSplitter.split(responseBody, "#");
					st.nextToken();
					st = StringSplitter.split(st.nextToken(), "|");
					while (st.hasMoreTokens()) {
						QuoteInfo quote = new QuoteInfo(st.nextToken());
						// Entries are keyed by quote code, so a repeated code overwrites the
						// earlier entry, and entries stored before a parse failure stay in the
						// map.
						app.getQuoteMap().put(quote.getCode(), quote);
					}
				} catch (Exception e) {
					// Any fetch or parse failure returns false, which skips the redraw in
					// onPostExecute.
					return false;
				}
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The bar is absent on screens that never inflated it; indicesBarPlus is not
				// redrawn here, only by MessageHandler.
				if (indicesBar != null) {
					MWinner app = (MWinner) getApplication();
					indicesBar.updateIndices(app.getQuoteMap(), userSettings.getLanguage(), userSettings.getDisplayMode());
				}
			}
		}
	}

	/**
	 * params[0] is a request code string and later entries are URLs; most codes read only
	 * params[1], while "23" and "24" read every later entry. doInBackground returns a
	 * code-specific list, or null when every pass failed, and onPostExecute routes the result.
	 */
	public class ServerRequestTask extends BackgroundTask<String, Integer, List<?>> {
		/**
		 * Written from params[0] on the worker thread and read in onPostExecute; it stays null if
		 * params is empty, which ends in the network error dialog.
		 */
		String requestType = null;

		@Override
		protected List<?> doInBackground(String... params) {
			// Retries a failed request up to four times before giving up.
			for (int attempt = -1; attempt < 3; attempt++) {
				// An exception anywhere in a branch, or a code that matches no branch, moves on to
				// the next pass; a branch that returns, even with null or an empty list, ends the
				// loop at once.
				try {
					// Recording the arguments lets the refresh button replay the most recent
					// request when its view carries no tag.
					refreshArgs = params;
					requestType = params[0];

					MWinner app = ((MWinner) getApplication());
					// The subclass parses these codes: the raw body goes to handleResponse, whose
					// default returns null, and a null result ends in the network error dialog.
					if (requestType.equals("40")
							|| requestType.equals("46")
							|| requestType.equals("47")
							|| requestType.equals("48")
							|| requestType.equals("41")
							|| requestType.equals("42")
							|| requestType.equals("43")
							|| requestType.equals("44")
							|| requestType.equals("45")
							|| requestType.equals("49")
							|| requestType.equals("50")
							|| requestType.equals("27")
							|| requestType.equals("12")
							|| requestType.equals("29")
							|| requestType.equals("37")
							|| requestType.equals("22")
							|| requestType.equals("18")
							|| requestType.equals("19")
							|| requestType.equals("28")
							|| requestType.equals("36")
							|| requestType.equals("39")
							|| requestType.equals("31")
							|| requestType.equals("32")
							|| requestType.equals("33")
							|| requestType.equals("52")
							|| requestType.equals("53")
							|| requestType.equals("30")
							|| requestType.equals("38")
							|| requestType.equals("56")
							|| requestType.equals("57")
							) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						return handleResponse(requestType, responseBody);
					} else if (requestType.equals("59")) {
						// For example a body of "12" becomes 12000 ms, from which the current
						// local time is subtracted.
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						try {
							// Difference between the server clock (seconds) and the local clock in milliseconds
							AppUtils.serverTimeOffset = Long.parseLong(responseBody + "000") - System.currentTimeMillis();
						} catch (Exception e) {
						}
						// A null result does not show the error dialog here, because onPostExecute
						// excludes "59"; a body that fails to parse keeps the previous offset.
						return null;
					} else if (requestType.equals("13")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						// The login reply is key/value text, and the Valid value decides which
						// fields are read.
						KeyValueParser parser = new KeyValueParser(responseBody);

						List<TradeSession> sessionList = new Vector<TradeSession>();
						TradeSession session;

						// Fields are written into the application's existing TradeSession object,
						// not a new one, so the shared session changes on the worker thread before
						// onPostExecute runs. Numeric fields use Integer.parseInt, so a missing or
						// non-numeric value throws and starts the next pass.
						if (parser.getValue("Valid").equals("1")) {
							session = app.getTradeSession();
							session.setValid(parser.getValue("Valid"));
							session.setMid(parser.getValue("MID"));
							session.setSid(parser.getValue("SID"));
							session.setPg(parser.getValue("PG"));
							session.setLoginCheckInterval(Integer.parseInt(parser.getValue("LoginChkInt")));
							session.setStreamUpdateInterval(Integer.parseInt(parser.getValue("StrmUpdInt")));
							session.setSocketTimeout(Integer.parseInt(parser.getValue("SoTimeout")));
							session.setTimestamp(parser.getValue("TS"));
							session.setErrorCode(parser.getValue("Error_Code"));
							session.setAccountLevel(Integer.parseInt(parser.getValue("AL")));
							session.setFutureFlag(Integer.parseInt(parser.getValue("Future")));
							// TenD is stored as a boolean, and only the value 1 gives true.
							session.setTenD(Integer.parseInt(parser.getValue("TenD")) == 1);

							sessionList.add(session);
						} else if (parser.getValue("Valid").equals("0")) {
							session = app.getTradeSession();
							session.setValid(parser.getValue("Valid"));
							session.setErrorCode(parser.getValue("Error_Code"));
							session.setEmail(parser.getValue("Email"));

							sessionList.add(session);
						}
						return sessionList;
					} else if (requestType.equals("14")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						// Any reply fetched without an exception yields an empty, non-null list,
						// which makes onPostExecute run the local logout steps.
						new KeyValueParser(responseBody).getValue("Status");
						return new Vector<String>();
					} else if (requestType.equals("54")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						Tokenizer st = StringSplitter.split(responseBody, "|");

						// Only the first '|' token is kept as the server version, which
						// checkVersionUpgrade later compares with the installed one.
						String serverVersion = st.nextToken();

						List<String> serverVersionList = new Vector<String>();
						serverVersionList.add(serverVersion);

						return serverVersionList;
					} else if (requestType.equals("17")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						List<CodeEntry> list = new Vector<CodeEntry>();

						try {
							// Same layout as the indices reply: the first '#' segment is skipped
							// and the second is split on '|'. Blank tokens are dropped, and a
							// parse error returns the entries built so far instead of starting
							// another pass.
							Tokenizer st = StringSplitter.split(responseBody, "#");
							st.nextToken();
							st = StringSplitter.split(st.nextToken(), "|");
							while (st.hasMoreTokens()) {
								String token = st.nextToken().trim();
								if (token != null && !token.equals("")) {
									list.add(new CodeEntry(token));
								}
							}
						} catch (Exception e) {
						}
						return list;
					} else if (requestType.equals("55")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						List<SymbolEntry> list = new Vector<SymbolEntry>();
						try {
							// Every '|' token is one symbol; blank tokens are dropped, and an
							// error returns the partial list.
							Tokenizer st = StringSplitter.split(responseBody, "|");
							while (st.hasMoreTokens()) {
								String token = st.nextToken().trim();
								if (token != null && !token.equals("")) {
									list.add(new SymbolEntry(token));
								}
							}
						} catch (Exception e) {
						}
						return list;
					} else if (requestType.equals("58")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						List<StockQuote> list = new Vector<StockQuote>();

						// Parsed only for an online session that is logged in with status 1;
						// otherwise the list stays empty.
						if (!app.isOffline() && app.getTradeSession() != null && app.getTradeSession().getLoginStatus() == 1) {
							// A body ending in '#' gets a "D" appended, so the text after the last
							// separator is never empty.
							if (responseBody.substring(responseBody.length() - 1).equals("#")) {
								responseBody = responseBody + "D";
							}
							Tokenizer st = StringSplitter.split(responseBody, "#");
							String statusCode = st.nextToken();
							// The second segment must be an integer position; otherwise parseInt
							// throws and the next pass starts.
							int position = Integer.parseInt(st.nextToken());

							// Status 100 or 203 produces one entry holding the position, plus the
							// exchange (the first '|' token of the third segment) when that
							// segment exists; any other status returns an empty list.
							if (statusCode.equals("100") || statusCode.equals("203")) {
								if (st.hasMoreTokens()) {
									String exchange = StringSplitter.split(st.nextToken(), "|").nextToken();
									StockQuote sq = new StockQuote();
									sq.setExchange(exchange);
									sq.setPosition(position);
									list.add(sq);
								} else {
									StockQuote sq = new StockQuote();
									sq.setPosition(position);
									list.add(sq);
								}
							}
						}
						return list;
					} else if (requestType.equals("60")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						List<StockQuote> list = new Vector<StockQuote>();

						// Parsed only when the session's account type is 1. Status 100, 101 or 203
						// yields one entry with exchange and position, and here the third segment
						// must be present.
						if (app.getTradeSession() != null && app.getTradeSession().getAccountType() == 1) {
							Tokenizer st = StringSplitter.split(responseBody, "#");

							String statusCode = st.nextToken();
							int position = Integer.parseInt(st.nextToken());

							if (statusCode.equals("100") || statusCode.equals("101") || statusCode.equals("203")) {
								String exchange = StringSplitter.split(st.nextToken(), "|").nextToken();

								StockQuote sq = new StockQuote();
								sq.setExchange(exchange);
								sq.setPosition(position);
								list.add(sq);
							}
						}
						return list;
					} else if (requestType.equals("0")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						List<StockQuote> list = new Vector<StockQuote>();

						// For an online, logged-in session, a status other than 100 or 203 yields
						// one sentinel entry: symbol "-202" for status 201 or 202, and "-1" for
						// anything else. A success reads the exchange and the quote text from the
						// '|'-split third segment.
						if (!app.isOffline() && app.getTradeSession() != null && app.getTradeSession().getLoginStatus() == 1) {
							Tokenizer st = StringSplitter.split(responseBody, "#");

							String statusCode = st.nextToken();
							int position = Integer.parseInt(st.nextToken());
							if (!statusCode.equals("100") && !statusCode.equals("203")) {
								StockQuote sq;
								if (!statusCode.equals("201") && !statusCode.equals("202")) {
									sq = new StockQuote();
									sq.setSymbol("-1");
								} else {
									sq = new StockQuote();
									sq.setSymbol("-202");
								}
								list.add(sq);
							} else {
								Tokenizer sst = StringSplitter.split(st.nextToken(), "|");
								String exchange = sst.nextToken();
								StockQuote sq = new StockQuote(sst.nextToken());
								sq.setExchange(exchange);
								sq.setPosition(position);
								list.add(sq);
							}
						} else {
							// Without an online, logged-in session the whole body is parsed as a
							// single quote.
							list.add(new StockQuote(responseBody));
						}
						return list;
					} else if (requestType.equals("26")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						List<StockQuote> list = new Vector<StockQuote>();
						// A blank body returns an empty list rather than counting as a failure.
						if (!responseBody.trim().equals("")) {
							list.add(new StockQuote(responseBody, 9));
						}
						return list;
					} else if (requestType.equals("23")) {
						List<StockQuote> stockQuotes = new Vector<StockQuote>();
						// Each non-null URL from params[1] onward is fetched in turn, and all
						// quotes go into one list.
						for (int idx = 1; idx < params.length; idx++) {
							if (params[idx] != null) {
								String responseBody = AppUtils.fetchUrl(app, params[idx]);
								Tokenizer st = StringSplitter.split(responseBody, "#");
								st.nextToken();
								if (st.hasMoreTokens()) {
									// Quotes in the second '#' segment are separated by '+', and
									// entries whose code is "-1" are dropped.
									Tokenizer quoteTokens = StringSplitter.split(st.nextToken(), "+");
									StockQuote stockQuote;
									while (quoteTokens.hasMoreTokens()) {
										stockQuote = new StockQuote(quoteTokens.nextToken(), 6);
										if (!stockQuote.getCode().equals("-1")) {
											stockQuotes.add(stockQuote);
										}
									}
									// The optional third segment is a timestamp stored on the
									// list's first entry, so with several URLs each later
									// timestamp overwrites the earlier one.
									if (st.hasMoreTokens() && stockQuotes.size() > 0) {
										stockQuotes.get(0).setTimestamp(st.nextToken());
									}
								}
							}
						}
						return stockQuotes;
					} else if (requestType.equals("24")) {
						// The local time is taken once, before any fetch, and stored beside the
						// server timestamp on the first entry.
						long now = System.currentTimeMillis();
						List<StockQuote> stockQuotes = new Vector<StockQuote>();
						for (int idx = 1; idx < params.length; idx++) {
							if (params[idx] != null) {
								String responseBody = AppUtils.fetchUrl(app, params[idx]);
								Tokenizer st = StringSplitter.split(responseBody, "#");
								st.nextToken();
								if (st.hasMoreTokens()) {
									Tokenizer quoteTokens = StringSplitter.split(st.nextToken(), "+");
									StockQuote stockQuote;
									while (quoteTokens.hasMoreTokens()) {
										stockQuote = new StockQuote(quoteTokens.nextToken(), 7);
										if (!stockQuote.getCode().equals("-1")) {
											stockQuotes.add(stockQuote);
										}
									}
									if (st.hasMoreTokens() && stockQuotes.size() > 0) {
										stockQuotes.get(0).setTimestamp(st.nextToken());
										stockQuotes.get(0).setTimeMillis(now);
									}
								}
							}
						}
						return stockQuotes;
					} else if (requestType.equals("1")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						List<StockQuote> entryList = new Vector<StockQuote>();

						Tokenizer st = StringSplitter.split(responseBody, "#");
						StockQuote sq;
						// Every '#' segment is one quote, and entries with code "-1" are skipped.
						while (st.hasMoreTokens()) {
							sq = new StockQuote(st.nextToken(), 1);
							if (!sq.getCode().equals("-1")) {
								entryList.add(sq);
							}
						}

						return entryList;
					} else if (requestType.equals("2")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						List<StockQuote> entryList = new Vector<StockQuote>();

						Tokenizer st = StringSplitter.split(responseBody, "#");
						StockQuote sq;
						// Parsed the same way as code "1".
						while (st.hasMoreTokens()) {
							sq = new StockQuote(st.nextToken(), 1);
							if (!sq.getCode().equals("-1")) {
								entryList.add(sq);
							}
						}

						return entryList;
					} else if (requestType.equals("4")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						KeyValueParser parser = new KeyValueParser(responseBody);

						List<StockQuote> list = new Vector<StockQuote>();
						try {
							// TotalPageCount caps the number of entries. Keys have no suffix for
							// the first entry and are suffixed 1, 2 and so on after that, so a
							// count of 3 reads Symbol, Symbol1 and Symbol2. A missing later symbol
							// stops early, and any exception returns what was built so far.
							int pages = Integer.parseInt(parser.getValue("TotalPageCount"));

							StockQuote entry = null;

							for (int i = 0; i < pages; i++) {
								if (i > 0) {
									if (parser.getValue("Symbol" + i) == null) {
										break;
									}
									entry = new StockQuote(parser.getValue("Symbol" + i), parser.getValue("Desp" + i));
								} else {
									entry = new StockQuote(parser.getValue("Symbol"), parser.getValue("Desp"));
								}
								list.add(entry);
							}
						} catch (Exception e) {
						}
						return list;
					} else if (requestType.equals("25")) {
						// Two '#' segments are skipped and the third is split on '='. Every quote
						// is kept, including code "-1", and a further segment becomes the first
						// entry's timestamp.
						long now = System.currentTimeMillis();
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						List<StockQuote> stockQuotes = new Vector<StockQuote>();
						Tokenizer st = StringSplitter.split(responseBody, "#");
						st.nextToken();
						st.nextToken();
						Tokenizer quoteTokens = StringSplitter.split(st.nextToken(), "=");
						while (quoteTokens.hasMoreTokens()) {
							stockQuotes.add(new StockQuote(quoteTokens.nextToken(), 8));
						}
						if (st.hasMoreTokens() && stockQuotes.size() > 0) {
							stockQuotes.get(0).setTimestamp(st.nextToken());
							stockQuotes.get(0).setTimeMillis(now);
						}
						return stockQuotes;
					} else if (requestType.equals("16")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						List<StockQuote> entryList = new Vector<StockQuote>();

						Tokenizer st = StringSplitter.split(responseBody, "#");
						StockQuote sq;
						// Same as code "1" but with parse variant 5.
						while (st.hasMoreTokens()) {
							sq = new StockQuote(st.nextToken(), 5);
							if (!sq.getCode().equals("-1")) {
								entryList.add(sq);
							}
						}

						return entryList;
					} else if (requestType.equals("21")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						KeyValueParser parser = new KeyValueParser(responseBody);
						List<StockQuote> entryList = new Vector<StockQuote>();

						float change;
						StockQuote sq;
						String regionId;
						parser.getValue("region");
						int i = 0;

						// Reads entries until desp (first entry) or despN is missing, using the
						// same suffix scheme as code "4" but with no upper bound.
						while (true) {
							sq = new StockQuote();
							if (i > 0) {
								if (parser.getValue("desp" + i) == null) {
									break;
								}
								// A missing or non-numeric change value throws and restarts the
								// whole request.
								change = Float.parseFloat(parser.getValue("change" + i));

								sq.setDescription(parser.getValue("desp" + i));
								sq.setLastFigure(parser.getValue("last_fig" + i));
								sq.setSymbol(parser.getValue("symbol" + i));
								sq.setChange(parser.getValue("change" + i));
								sq.setPctChange(parser.getValue("pct_change" + i));
								sq.setChangeValue(change);
								sq.setDayHigh(parser.getValue("day_high" + i));
								sq.setDayLow(parser.getValue("day_low" + i));
								sq.setTimestamp(parser.getValue("LastUpdate" + i));
								regionId = parser.getValue("region" + i);
							} else {
								if (parser.getValue("desp") == null) {
									break;
								}
								change = Float.parseFloat(parser.getValue("change"));

								sq.setDescription(parser.getValue("desp"));
								sq.setLastFigure(parser.getValue("last_fig"));
								sq.setSymbol(parser.getValue("symbol"));
								sq.setChange(parser.getValue("change"));
								sq.setPctChange(parser.getValue("pct_change"));
								sq.setChangeValue(change);
								sq.setDayHigh(parser.getValue("day_high"));
								sq.setDayLow(parser.getValue("day_low"));
								sq.setTimestamp(parser.getValue("LastUpdate"));
								regionId = parser.getValue("region");
							}

							sq.setRegion(regionId);

							// Only a positive change gets a "+" sign: 0.5 gives "+", while -0.5
							// and 0 both give an empty sign.
							if (change < 0) {
								sq.setSign("");
							} else if (change > 0) {
								sq.setSign("+");
							} else {
								sq.setSign("");
							}

							entryList.add(sq);

							i++;

						}
						return entryList;
					} else if (requestType.equals("7")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						// The first '#' segment is skipped, and the second holds '|'-separated
						// FieldEntry records.
						Tokenizer st = StringSplitter.split(responseBody, "#");
						st.nextToken();
						String portfolioResponseBody = st.nextToken();

						List<FieldEntry> entryList = new Vector<FieldEntry>();
						FieldEntry entry;

						st = StringSplitter.split(portfolioResponseBody, "|");
						while (st.hasMoreTokens()) {
							entry = new FieldEntry(st.nextToken());
							entryList.add(entry);
						}

						return entryList;
					} else if (requestType.equals("5")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						// Unlike code "7", the records sit in the first '#' segment.
						Tokenizer st = StringSplitter.split(responseBody, "#");

						String alertResponseBody = st.nextToken();

						List<FieldEntry> entryList = new Vector<FieldEntry>();
						FieldEntry entry;

						st = StringSplitter.split(alertResponseBody, "|");
						while (st.hasMoreTokens()) {
							entry = new FieldEntry(st.nextToken());
							entryList.add(entry);
						}

						return entryList;
					} else if (requestType.equals("6")) {
						// No request is made; the list comes from SessionKeys, and params[1] is
						// not read.
						return SessionKeys.loadCodeList(app);
					} else if (requestType.equals("8")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						Tokenizer st = StringSplitter.split(responseBody, "#");
						// The first segment is the exchange, and the value "1" returns an empty
						// list. Otherwise every '|' token of the next segment becomes a quote
						// tagged with that exchange.
						String exchange = st.nextToken();
						List<StockQuote> entryList = new Vector<StockQuote>();
						if (exchange.equals("1")) {
							return entryList;
						}
						StockQuote sq;
						st = StringSplitter.split(st.nextToken(), "|");
						while (st.hasMoreTokens()) {
							sq = new StockQuote(st.nextToken(), 2);
							sq.setExchange(exchange);
							entryList.add(sq);
						}
						return entryList;
					} else if (requestType.equals("34")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						Tokenizer st = StringSplitter.split(responseBody, "#");
						String exchange = st.nextToken();
						List<StockQuote> entryList = new Vector<StockQuote>();
						if (exchange.equals("1")) {
							return entryList;
						}
						// Same as code "8" except that one extra segment sits between the exchange
						// and the quote list.
						st.nextToken();
						StockQuote sq;
						st = StringSplitter.split(st.nextToken(), "|");
						while (st.hasMoreTokens()) {
							sq = new StockQuote(st.nextToken(), 2);
							sq.setExchange(exchange);
							entryList.add(sq);
						}
						return entryList;
					} else if (requestType.equals("35")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						Tokenizer st = StringSplitter.split(responseBody, "#");
						String exchange = st.nextToken();
						List<List<String>> entryList = new Vector<List<String>>();
						if (exchange.equals("1")) {
							return entryList;
						}

						// Each '|' record becomes an inner list of its ';' fields, so "a;b|c"
						// gives [[a, b], [c]].
						st = StringSplitter.split(st.nextToken(), "|");
						String priceList;

						while (st.hasMoreTokens()) {
							priceList = st.nextToken();

							List<String> vector = new Vector<String>();
							Tokenizer sst = StringSplitter.split(priceList, ";");
							while (sst.hasMoreTokens()) {
								vector.add(sst.nextToken());
							}
							entryList.add(vector);
						}
						return entryList;
					} else if (requestType.equals("15")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						Tokenizer st = StringSplitter.split(responseBody, "#");
						String exchange = st.nextToken();
						String keywordPriceList = st.nextToken();
						List<StockQuote> entryList = new Vector<StockQuote>();

						StockQuote sq;
						Tokenizer sst = StringSplitter.split(keywordPriceList, "|");

						// The first '|' token of the second segment is a timestamp applied to
						// every quote that follows it.
						String timestamp = sst.nextToken();
						while (sst.hasMoreTokens()) {
							sq = new StockQuote(sst.nextToken(), 3);
							sq.setExchange(exchange);
							sq.setTimestamp(timestamp);
							entryList.add(sq);
						}
						return entryList;
					} else if (requestType.equals("9") || requestType.equals("10")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						KeyValueParser parser = new KeyValueParser(responseBody);
						String totalPageCount = parser.getValue("TotalPageCount");

						// An unparsable count leaves 0, so the loop below never runs and the list
						// is empty.
						int totalPages = 0;
						try {
							totalPages = Integer.parseInt(totalPageCount);
						} catch (Exception e) {
						}

						List<NewsItem> newsItemList = new Vector<NewsItem>();

						NewsItem newsItem;

						// totalPages does not change inside the loop, so it ends only when the
						// next NewsID key is missing; keys follow the no-suffix-then-numbered
						// scheme of code "4", and every item carries the page total.
						for (int i = 0; totalPages > 0; i++) {
							newsItem = new NewsItem();
							newsItem.setTotalPages(totalPages);
							if (i > 0) {
								if (parser.getValue("NewsID" + i) == null) {
									break;
								}
								newsItem.setNewsId(parser.getValue("NewsID" + i).trim());
								newsItem.setDateTime(parser.getValue("DateTime" + i));
								newsItem.setTitle(parser.getValue("Title" + i));
							} else {
								if (parser.getValue("NewsID") == null) {
									break;
								}
								newsItem.setNewsId(parser.getValue("NewsID").trim());
								newsItem.setDateTime(parser.getValue("DateTime"));
								newsItem.setTitle(parser.getValue("Title"));
							}

							newsItemList.add(newsItem);
						}
						return newsItemList;
					} else if (requestType.equals("11")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);

						KeyValueParser parser = new KeyValueParser(responseBody);

						List<NewsItem> newsItemList = new Vector<NewsItem>();

						// A single article, including its content.
						NewsItem newsItem = new NewsItem();
						newsItem.setNewsId(parser.getValue("NewsID"));
						newsItem.setDateTime(parser.getValue("DateTime"));
						newsItem.setTitle(parser.getValue("Title"));
						newsItem.setContent(parser.getValue("Content"));
						newsItemList.add(newsItem);

						return newsItemList;
					} else if (requestType.equals("51")) {
						String responseBody = AppUtils.fetchUrl(app, params[1]);
						// The raw body is passed on, and onPostExecute parses it as the activation
						// result number.
						List<String> responseBodyList = new ArrayList<String>();
						responseBodyList.add(responseBody);
						return responseBodyList;
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(List<?> result) {

			// The loading dialog is dismissed for every outcome, including failure.
			loadingDialog.dismiss();

			if (result != null && requestType != null) {

				// Login reply: the list holds the shared TradeSession filled in by doInBackground.
				if (requestType.equals("13")) {
					MWinner app = ((MWinner) getApplication());
					final TradeSession session = (TradeSession) result.get(0);

					if (!session.getValid().equals("0")) {

						// Login statuses 0, 1 and 4 count as failure, and every other status marks
						// the app logged in. Both paths store the session, open the account screen
						// and start a "59" request to sync the server clock offset.
						if (session.getLoginStatus() != 0 && session.getLoginStatus() != 1 && session.getLoginStatus() != 4) {
							app.setLoggedIn(true);
							app.setTradeSession(session);
							Log.v("BaseActivity", "Login Success");
						} else {
							Log.v("BaseActivity", "Login Fail:" + session.getLoginStatus());
							app.setLoggedIn(false);
							app.setTradeSession(session);
							dismissProgressDialog();
						}

						AppUtils.startActivityForResultNoBundle(BaseActivity.this, PageClasses.accountActivityClass, true);

						new ServerRequestTask().execute("59", SessionKeys.getServerTimeUrl());
						return;
					}
					// Valid 0 with any error code other than 011 is a plain failure; 011 builds
					// the activation dialog below, which is shown at the end of this method.
					if (!session.getErrorCode().equals("011")) {
						Log.v("BaseActivity", "Login Fail: -1");
						app.setLoggedIn(false);
						dismissProgressDialog();
						AppUtils.startActivityForResultNoBundle(BaseActivity.this, PageClasses.accountActivityClass, true);
						return;
					}
					dismissProgressDialog();
					LayoutInflater factory = LayoutInflater.from(BaseActivity.this);
					final View textEntryView = factory.inflate(R.layout.dialog_account_activation, null);
					emailEdit = (EditText) textEntryView.findViewById(R.id.edit_text_email);
					emailEdit.setText(session.getEmail());
					// The button labelled confirm is the negative button, and only it sends the
					// activation request "51" with the possibly edited email; the positive button
					// labelled cancel just closes the dialog.
					alertDialog = new AlertDialog.Builder(BaseActivity.this).setTitle(BaseActivity.this.getString(R.string.account_activation))
							.setView(textEntryView).setPositiveButton(R.string.cancel, null)
							.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									session.setEmail(emailEdit.getText().toString());
									alertDialog.dismiss();
									serverTask = new ServerRequestTask();
									serverTask.execute("51",
											SessionKeys.buildActivationUrl(session.getUserId(), session.getPasswordHash(), session.getEmail(),
													userSettings.getLanguage()));
								}
							}).create();
				} else if (requestType.equals("14")) {
					// The server logout finished: the session is cleared locally, the menu
					// selection is reset and the screen switches, passing pendingLogoutPage when
					// one was queued and clearing it afterwards.
					MWinner app = ((MWinner) getApplication());

					app.setLoggedIn(false);
					app.setTradeSession(null);
					userSettings.setMenuSelection(0);
					SettingsHelper.saveLanguageSettings(BaseActivity.this, userSettings);
					if (pendingLogoutPage == null) {
						AppUtils.startSwitchDialog(BaseActivity.this, 6, false);
						return;
					}
					AppUtils.startSwitchDialogWithMessage(BaseActivity.this, 6, false, pendingLogoutPage);
					pendingLogoutPage = null;
					return;
				} else if (requestType.equals("51")) {
					// The reply is a number: -1 or 0 maps to the system-error text, -2 to the
					// send-error text, and anything else, such as 1, to success. A non-numeric
					// reply throws here.
					int resultCode = Integer.parseInt((String) result.get(0));

					int messageId;
					switch (resultCode) {
						case -1:
							messageId = R.string.account_activation_message_system_error;
							break;
						case 0:
							messageId = R.string.account_activation_message_system_error;
							break;
						case -2:
							messageId = R.string.account_activation_message_send_error;
							break;
						default:
							messageId = R.string.account_activation_message_success;
							break;
					}

					String message = getString(messageId);

					if (alertDialog != null)
						alertDialog.dismiss();
					alertDialog = AppUtils.createMessageDialog(BaseActivity.this, message, getString(R.string.confirm), null);

				} else if (requestType.equals("54")) {
					// Stores the server version, then shows the upgrade dialog if that version
					// compares greater than the installed one.
					MWinner app = (MWinner) getApplication();
					app.setServerVersion((String) result.get(0));
					checkVersionUpgrade();
					return;
				} else {
					// All other codes, including the ones parsed by subclasses, go to onResponse
					// with the non-null list.
					onResponse(requestType, result);
					return;
				}
				// Reached only by the "13" activation path and by "51", both of which leave a
				// built dialog in alertDialog.
				alertDialog.show();
				return;
			}

			// A null result shows the network error dialog, except for codes 25, 23, 24, 2 and 59,
			// which fail without a dialog.
			if (requestType == null || !requestType.equals("25") && !requestType.equals("23")
					&& !requestType.equals("24") && !requestType.equals("2")
					&& !requestType.equals("59")) {
				showDialogById(8);
			}
		}
	}

	/**
	 * Turns ALERT_MESSAGE broadcasts into a two-button dialog whose View button opens the matching
	 * screen; it is registered in onResume and unregistered in onPause.
	 */
	private class AlertReceiver extends BroadcastReceiver {
		/**
		 * Set from the flag extra on each broadcast and read when the news View button is pressed.
		 */
		String newsId;

		public String getNewsId() {
			return newsId;
		}

		/**
		 * The three IPO listeners differ only in page_id (35, 36 and 37); each passes page_no -1
		 * to the list screen.
		 */
		DialogInterface.OnClickListener ipoFirstListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putInt("page_id", 35);
				bundle.putInt("page_no", -1);
				AppUtils.startActivityWithBundle(BaseActivity.this, IPOListActivity.class, true, bundle);
			}
		};

		DialogInterface.OnClickListener ipoSecondListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putInt("page_id", 36);
				bundle.putInt("page_no", -1);
				AppUtils.startActivityWithBundle(BaseActivity.this, IPOListActivity.class, true, bundle);
			}
		};

		DialogInterface.OnClickListener ipoThirdListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putInt("page_id", 37);
				bundle.putInt("page_no", -1);
				AppUtils.startActivityWithBundle(BaseActivity.this, IPOListActivity.class, true, bundle);
			}
		};

		DialogInterface.OnClickListener dividendListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putInt("page_no", -1);
				AppUtils.startActivityWithBundle(BaseActivity.this, DividendHistoryActivity.class, true, bundle);
			}
		};

		/**
		 * Opens the article named by the last broadcast's flag extra, using the first news source
		 * code.
		 */
		DialogInterface.OnClickListener newsListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putString("news_id", getNewsId());
				bundle.putString("source_id", LookupTables.newsSourceCodes[0]);
				bundle.putInt("category_id", 71);
				bundle.putInt("page_no", -1);
				bundle.putBoolean("company_news", false);
				bundle.putInt("position", -1);
				bundle.putSerializable("headline_list", null);
				AppUtils.startActivityForResultDefault(BaseActivity.this, NewsContentActivity.class, true, bundle);
			}
		};

		@Override
		public void onReceive(Context context, Intent intent) {

			// With notifications turned off, the broadcast is dropped.
			if (!notifyEnabled) {
				return;
			}

			String message = intent.getStringExtra("message");
			String alertType = intent.getStringExtra("alert_type");
			newsId = intent.getStringExtra("flag");

			// Any visible dialog is dismissed first, because alertDialog holds one dialog at a
			// time.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}

			if (alertType.equals("1")) {
				alertDialog = AppUtils.createTwoButtonAlertDialog(BaseActivity.this, getString(R.string.app_name), message, 0,
						getString(R.string.close), null, getString(R.string.view), ipoFirstListener);
			} else if (alertType.equals("2")) {
				alertDialog = AppUtils.createTwoButtonAlertDialog(BaseActivity.this, getString(R.string.app_name), message, 0,
						getString(R.string.close), null, getString(R.string.view), ipoSecondListener);
			} else if (alertType.equals("3")) {
				alertDialog = AppUtils.createTwoButtonAlertDialog(BaseActivity.this, getString(R.string.app_name), message, 0,
						getString(R.string.close), null, getString(R.string.view), ipoThirdListener);
			} else if (alertType.equals("4") || alertType.equals("5")) {
				alertDialog = AppUtils.createTwoButtonAlertDialog(BaseActivity.this, getString(R.string.app_name), message, 0,
						getString(R.string.close), null, getString(R.string.view), dividendListener);
			} else if (alertType.equals("6")) {
				// Type 6 shows nothing itself; it requests the server version ("54"), whose result
				// may lead to the upgrade dialog.
				serverTask = new ServerRequestTask();
				serverTask.execute("54", SessionKeys.getVersionUrl());
				return;
			} else if (alertType.equals("100")) {
				// Type 100 gets a View button with no listener, so either button only closes the
				// dialog.
				alertDialog = AppUtils.createTwoButtonAlertDialog(BaseActivity.this, getString(R.string.app_name), message, 0,
						getString(R.string.close), null, getString(R.string.view), null);
			} else if (alertType.equals("200")) {
				alertDialog = AppUtils.createTwoButtonAlertDialog(BaseActivity.this, getString(R.string.app_name), message, 0,
						getString(R.string.close), null, getString(R.string.view), newsListener);
			}
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			alertDialog.show();
		}
	}

	/**
	 * Fetches localized reminder texts as JSON. params[0] is the URL, params[1] the flag and
	 * params[2] comma-separated button codes; when the flag is "1" it shows a dialog with the
	 * buttons those codes name.
	 */
	public class ReminderTask extends BackgroundTask<String, Integer, Integer> {
		private String reminderFlag;
		private String reminderButtons;

		/**
		 * Broadcasts a password-remind request, then logs in again with the stored user id and
		 * password hash.
		 */
		private DialogInterface.OnClickListener remindPwdListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction("com.valletro.fcfl.action.EBROKER_PASSWORD_REMIND_REQUEST");
				sendBroadcast(intent);

				TradeSession session = ((MWinner) getApplication()).getTradeSession();
				serverTask = new ServerRequestTask();
				serverTask.execute("13",
						SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(), session.getPasswordHash()));
			}
		};

		private DialogInterface.OnClickListener changePwdListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction("com.valletro.fcfl.action.EBROKER_CHANGE_PASSWORD_DIALOG");
				sendBroadcast(intent);
			}
		};

		@Override
		protected Integer doInBackground(String... params) {
			MWinner app = ((MWinner) getApplication());

			try {
				reminderFlag = params[1];
				reminderButtons = params[2];

				String responseBody = AppUtils.fetchUrl(app, params[0]);

				JSONObject json = new JSONObject(responseBody);

				// Language index 0, 1 or 2 selects the ENG, CHS or CHT text, and any other index
				// leaves the previous texts in the fields. A missing key makes the task return
				// null, so no dialog appears.
				switch (userSettings.getLanguage()) {
				case 0:
					remindDescribe = json.getJSONObject("RemindBox_Describe").getString("ENG");
					remindLater = json.getJSONObject("RemindBox_Later").getString("ENG");
					remindChangePwd = json.getJSONObject("RemindBox_ChangePWD").getString("ENG");
					break;
				case 1:
					remindDescribe = json.getJSONObject("RemindBox_Describe").getString("CHS");
					remindLater = json.getJSONObject("RemindBox_Later").getString("CHS");
					remindChangePwd = json.getJSONObject("RemindBox_ChangePWD").getString("CHS");
					break;
				case 2:
					remindDescribe = json.getJSONObject("RemindBox_Describe").getString("CHT");
					remindLater = json.getJSONObject("RemindBox_Later").getString("CHT");
					remindChangePwd = json.getJSONObject("RemindBox_ChangePWD").getString("CHT");
					break;

				default:
					break;
				}
			} catch (Exception e) {
				return null;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != null) {
				// Button code 1 is the "later" button wired to remindPwdListener, and code 2 is
				// the change-password button; both together give a two-button dialog, and neither
				// gives no dialog.
				if (reminderFlag.equalsIgnoreCase("1")) {
					Tokenizer st = StringSplitter.split(reminderButtons, ",");
					ArrayList<String> buttons = new ArrayList<String>();
					while (st.hasMoreTokens()) {
						buttons.add(st.nextToken());
					}

					if (buttons.contains("1") && buttons.contains("2")) {
						alertDialog = AppUtils.createTwoButtonMessageDialog(BaseActivity.this, remindDescribe, remindLater, remindPwdListener,
								remindChangePwd, changePwdListener);
					} else if (buttons.contains("1")) {
						alertDialog = AppUtils.createMessageDialog(BaseActivity.this, remindDescribe, remindLater, remindPwdListener);
					} else if (buttons.contains("2")) {
						alertDialog = AppUtils.createMessageDialog(BaseActivity.this, remindDescribe, remindChangePwd, changePwdListener);
					} else {
						return;
					}
					alertDialog.show();
				}
			}
		}
	}

	public class PlaceholderTask extends BackgroundTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			throw new AbstractMethodError();
		}
	}

	/**
	 * Handles replies to the session-check message sent by checkSessionReceiver: a duplicate login
	 * forces a local logout, and errors are ignored.
	 */
	protected ResponseListener responseListener = new ResponseListener() {
		@Override
		public void onResponse(app.Message m, Object o) {
			SessionInfo response = (SessionInfo) o;
			if (response.isDuplicateLogin()) {
				forceLogout();
			}
		}

		@Override
		public void onError(app.Message m, Exception e) {}
	};
	private WebView adWebView;
	protected LanguageSettings userSettings;
	protected ServerRequestTask serverTask;
	private Dialog crazyAdDialog;
	private String pageUrl;
	private EditText emailEdit;
	private String remindDescribe;
	private String remindLater;
	AlertReceiver alertReceiver;
	private String remindChangePwd;

	protected RequestSendTask requestTask;

	protected WindowManager.LayoutParams poweredByParams;

	protected ReminderTask remindTask;

	private PlaceholderTask placeholderTask;

	Handler adHandler = new Handler();

	/**
	 * Arguments of the last ServerRequestTask, replaced by a refresh view's tag when it has one;
	 * the refresh button replays them.
	 */
	private String[] refreshArgs;

	/**
	 * Rotation rule for adRunnable: 1 and 3 use the primary and secondary order tables, and 2
	 * alternates between slots 1 and 2.
	 */
	private int adMode = 1;

	/**
	 * Row of the order table, chosen once at random; -1 means no row has been chosen yet, and the
	 * same row is reused for later refills.
	 */
	private int adIndex = -1;

	/**
	 * Copied from the application in onCreate; 0 limits the rotation to slot 1.
	 */
	private int adSource = 1;

	private boolean adAutoRefresh = false;

	/**
	 * Pending slot numbers; adRunnable takes from the front and refills the list when it is empty.
	 */
	List<Integer> adQueue = new Vector<Integer>();

	private QuoteCacheTask quoteTask;

	protected Dialog loadingDialog;

	/**
	 * True from bindMwinnerService until unbindMwinnerService, so unbinding happens only when a
	 * bind was made.
	 */
	boolean serviceBound;

	private Messenger serviceMessenger = null;

	/**
	 * Handed to the service on register and unregister so it can send quote updates and logout
	 * messages to MessageHandler.
	 */
	final Messenger replyMessenger = new Messenger(new MessageHandler());

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registers this activity's reply messenger as soon as the service connects so updates
			// start flowing; a failed send is ignored.
			serviceMessenger = new Messenger(service);
			try {
				Message message = Message.obtain(null, MWinnerService.MSG_REGISTER_CLIENT);
				message.replyTo = replyMessenger;
				serviceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
		}
	};

	protected int orientation;

	protected boolean autoRefresh = false;

	protected boolean themeEnabled = true;

	protected boolean notifyEnabled = true;

	protected TitleBar titleBar;

	protected MainMenuBar mainMenuBar;

	protected View poweredByView;

	/**
	 * Set in onResume when more than 20 seconds have passed since the last pause.
	 */
	private boolean sessionExpired = false;

	protected IndicesBar indicesBar;

	protected IndicesBarPlus indicesBarPlus;

	/**
	 * The single dialog slot shared by all dialog helpers; each helper dismisses the previous
	 * dialog and replaces it.
	 */
	protected Dialog alertDialog;

	protected ProgressDialog progressDialog;

	private BroadcastReceiver checkSessionReceiver;

	/**
	 * Extra message for the logout screen switch; it is used once and then cleared.
	 */
	private String pendingLogoutPage = null;

	public BaseActivity() {
		// The client is created but never attached to a WebView.
		new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				CookieSyncManager.getInstance().sync();
				if (url.indexOf("file:///android_asset/adBanner_openx.html") != -1) {
					int bannerId;
					// Mode 1 reads the primary banner table and any other mode the secondary one,
					// both indexed by language.
					if (adMode == 1) {
						bannerId = LookupTables.bannerIdsPrimary[userSettings.getLanguage()];
					} else {
						bannerId = LookupTables.bannerIdsSecondary[userSettings.getLanguage()];
					}
					view.loadUrl("javascript:showBanner(" + bannerId + ")");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links other than the banner page open in an external app; returning true keeps
				// the WebView from loading any URL itself.
				if (url.indexOf("file:///android_asset/adBanner_openx.html") == -1) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				return true;
			}
		};
	}

	/**
	 * Clears the login locally without contacting the server; both the socket reply and the
	 * service's message 4 use it.
	 */
	public void forceLogout() {
		((MWinner) getApplication()).setLoggedIn(false);
		((MWinner) getApplication()).setTradeSession(null);
		userSettings.setMenuSelection(0);
		SettingsHelper.saveLanguageSettings(this, userSettings);
		AppUtils.startSwitchDialog(this, 11, false);
	}

	/**
	 * Runs on the main thread: quote updates redraw indicesBar, or indicesBarPlus when there is no
	 * indicesBar, and message 4 forces a logout.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MWinnerService.MSG_QUOTES_UPDATED:
				if (indicesBar != null) {
					MWinner app = (MWinner) getApplication();
					indicesBar.updateIndices(app.getQuoteMap(), userSettings.getLanguage(), userSettings.getDisplayMode());
				} else if (indicesBarPlus != null) {
					MWinner app = (MWinner) getApplication();
					indicesBarPlus.updateIndices(app.getQuoteMap(), userSettings.getLanguage(), userSettings.getDisplayMode());
				}
				break;
			case 4:
				forceLogout();
				break;
			default:
				super.handleMessage(message);
			}
		}
	};

	public String getPageUrl() {
		return pageUrl;
	}

	public DialogInterface.OnDismissListener getDismissListener() {
		return dismissListener;
	}

	private Handler quoteRefreshHandler = new Handler();
	/**
	 * Cancels any running fetch before starting a new one, then reposts itself after 25000 ms when
	 * fast refresh is set and 10000 ms otherwise. It keeps running until onPause or onDestroy
	 * removes it.
	 */
	private Runnable quoteRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (quoteTask != null) {
				quoteTask.cancel(true);
			}
			quoteTask = new QuoteCacheTask();
			quoteTask.execute(0);
			if (userSettings.isFastRefresh()) {
				quoteRefreshHandler.postDelayed(quoteRefreshRunnable, 25000L);
			} else {
				quoteRefreshHandler.postDelayed(quoteRefreshRunnable, 10000L);
			}
		}
	};

	/**
	 * Stores the mode and refresh flag for adRunnable, hides the ad layout found inside parentView
	 * and shows the enterprise ad found in the activity's own layout; a null parent changes
	 * nothing.
	 */
	protected void setAdModeForView(int mode, boolean enableAutoRefresh,
			View parentView) {
		if (parentView == null)
			return;
		adMode = mode;

		adAutoRefresh = enableAutoRefresh;

		LinearLayout layoutAd = (LinearLayout) parentView
				.findViewById(R.id.layout_ad);

		if (layoutAd != null) {
			layoutAd.setVisibility(View.GONE);
			findViewById(R.id.layout_enterprise_ad).setVisibility(
					View.VISIBLE);
		}

	}

	/**
	 * Same as setAdModeForView but looks the ad layout up in the activity; if layout_ad is absent,
	 * only the stored mode and flag change.
	 */
	protected void setAdMode(int mode, boolean enableAutoRefresh) {
		adMode = mode;

		adAutoRefresh = enableAutoRefresh;

		LinearLayout layoutAd = (LinearLayout) findViewById(R.id.layout_ad);

		if (layoutAd != null) {
			layoutAd.setVisibility(View.GONE);
			findViewById(R.id.layout_enterprise_ad).setVisibility(
					View.VISIBLE);
		}

	}

	/**
	 * Builds the client once, with a 30-second timeout and no SSL context; a malformed URL is only
	 * logged and the client is still cached.
	 */
	protected static Protocol getSocketClient() {
		if (sharedClient == null) {
			ConnectionConfig client = new TradingRequests();
			client.setSslContext(null);
			try {
				client.setUrl("https://trade.broker.example:8443");
				client.setTimeout(30000L);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			client.setLanguage("AyersWebServer");
			sharedClient = client;
		}
		return sharedClient;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 1000 is the request the question button uses, and a result of 5000 from that screen
		// logs out.
		if (requestCode == 1000) {
			switch (resultCode) {
			case 5000:
				logout();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private DialogInterface.OnDismissListener dismissListener = null;

	/**
	 * Cancelling the loading dialog, by back key or outside touch, cancels the running request and
	 * drops the reference.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (serverTask != null) {
			serverTask.cancel(true);
			serverTask = null;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_crazy_ad_close:
			crazyAdDialog.dismiss();
			break;
		case R.id.button_refresh:
			// A tag on the refresh view overrides the stored arguments for this and later
			// refreshes.
			if (view.getTag() != null) {
				refreshArgs = (String[]) view.getTag();
			}
			if (serverTask != null) {
				serverTask.cancel(true);
			}
			loadingDialog.show();
			serverTask = new ServerRequestTask();
			serverTask.execute(refreshArgs);

			// Resetting the ad mode hides the ad layout again after each refresh.
			setAdMode(adMode, adAutoRefresh);

			AppUtils.noOpHook(this, pageUrl);
			break;
		case R.id.button_title_bar_back:
			// Pages 1, 2, 16, 3, 4 and 19 opened from the main menu go to switch target 0 instead
			// of just finishing.
			if (titleBar != null
					&& (titleBar.getPageId() == 1 || titleBar.getPageId() == 2 || titleBar.getPageId() == 16
							|| titleBar.getPageId() == 3 || titleBar.getPageId() == 4 || titleBar.getPageId() == 19)
					&&
					(getIntent().getBundleExtra("bundle") != null
					&& getIntent().getBundleExtra("bundle").getBoolean("from_main_menu", false))) {
				AppUtils.startSwitchActivity(this, 0, false);
			} else {
				finish();
			}
			break;
		case R.id.main_menu_button_quote:
			AppUtils.startSwitchActivity(this, 1, false);
			break;
		case R.id.main_menu_button_news:
			AppUtils.startSwitchActivity(this, 4, false);
			break;
		case R.id.main_menu_button_indices:
			AppUtils.startSwitchActivity(this, 3, false);
			break;
		case R.id.main_menu_button_top20:
			AppUtils.startSwitchActivity(this, 2, false);
			break;
		case R.id.main_menu_button_home:
			AppUtils.startSwitchActivity(this, 0, false);
			break;
		case R.id.main_menu_button_trade:
			AppUtils.startSwitchActivity(this, 5, false);
			break;
		case R.id.button_letter:
			Intent letter = new Intent(Intent.ACTION_VIEW, Uri.parse(SessionKeys.getHelpUrl(userSettings.getLanguage())));
			startActivity(letter);
			break;
		case R.id.button_login_shortcut:
			AppUtils.startActivityClass(this, LoginActivity.class, true);
			break;
		case R.id.button_logout_shortcut:
			logout();
			break;
		case R.id.button_question:
			// Launched with request code 1000 so onActivityResult can act on its result.
			AppUtils.startActivityForResultWithCode(this, IndicesBarDemoActivity.class, false, null, 1000);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MWinner app = (MWinner) getApplication();

		CookieSyncManager.createInstance(this);

		// The saved session is restored only when the application holds none, so a session set by
		// another screen is kept.
		if (app.getTradeSession() == null) {
			app.setTradeSession(SettingsHelper.loadTradeSession(this));
		}

		adSource = app.getAdSource();

		userSettings = SettingsHelper.loadLanguageSettings(this);

		orientation = getResources().getConfiguration().orientation;

		AppUtils.setAppLocale(getBaseContext(), userSettings.getLanguage());
		// Subclasses that want no theme must set themeEnabled to false before this runs.
		if (themeEnabled) {
			AppUtils.applyTheme(this, userSettings.getThemeIndex());
		}

		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("bundle");
		if (bundle != null) {
			// A dialog_id in the launch bundle is shown once: the id is reset to -1 in the intent,
			// so a later read finds nothing to show.
			int dialogId = bundle.getInt("dialog_id", -1);
			if (dialogId != -1) {
				bundle.putInt("dialog_id", -1);
				intent.putExtras(bundle);
				setIntent(intent);
				showDialogById(dialogId);
			}
		}

		// The loading dialog can be cancelled, and cancelling it calls onCancel, which stops
		// serverTask.
		loadingDialog = new Dialog(this, R.style.loadingProgressDialog);
		loadingDialog.setContentView(R.layout.loading_progress_bar);
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_base, menu);

		// Item index 3 is hidden, and onPrepareOptionsMenu relabels index 2, so these steps depend
		// on the item order in the menu resource.
		menu.getItem(3).setEnabled(false);
		menu.getItem(3).setVisible(false);

		return true;
	}

	@Override
	protected void onDestroy() {
		// The overlay lives in its own window, so it is removed from the WindowManager explicitly;
		// otherwise that window stays attached after the activity ends.
		if (poweredByView != null && poweredByView.getParent() != null) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(poweredByView);
			poweredByView = null;
		}
		super.onDestroy();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		dismissProgressDialog();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (serverTask != null) {
			serverTask.cancel(true);
			serverTask = null;
		}
		if (requestTask != null) {
			requestTask.cancel(true);
			requestTask = null;
		}
		// Removing the callbacks stops the self-reposting ad, quote and idle loops.
		adHandler.removeCallbacks(adRunnable);
		quoteRefreshHandler.removeCallbacks(quoteRefreshRunnable);
		idleTimerHandler.removeCallbacks(idleTimerRunnable);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On page 0, back asks whether to quit; on pages with a back button it runs that
			// button's click handling, which can switch to home instead of finishing.
			if (titleBar != null && titleBar.getPageId() == 0) {
				if (alertDialog != null) {
					alertDialog.cancel();
				}

				alertDialog = AppUtils.createTwoButtonMessageDialog(BaseActivity.this, getString(R.string.quit_app_confirm),
						getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}, getString(R.string.cancel), null);

				alertDialog.show();
				return true;
			} else if (titleBar != null && titleBar.isBackButtonShown()) {

				titleBar.getButtonBack().performClick();

				return true;

			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The overlay sits above the activity window, so it is hidden while the options menu is
		// open and shown again in onOptionsMenuClosed.
		if (poweredByView != null) {
			poweredByView.setVisibility(View.GONE);
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_about:
			AppUtils.startActivityClass(this, DisclaimerActivity.class, true);
			return true;
		case R.id.menu_quit_app:
			if (alertDialog != null) {
				alertDialog.cancel();
			}

			alertDialog = AppUtils.createTwoButtonMessageDialog(BaseActivity.this, getString(R.string.quit_app_confirm),
					getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.startSwitchHomeMenu(BaseActivity.this);
						}

					}, getString(R.string.cancel), null);

			alertDialog.show();
			return true;
		case R.id.menu_refresh:
			if (titleBar != null) {
				titleBar.refresh();
			}
			return true;
		case R.id.menu_login:
			// The login item is relabelled as logout in onPrepareOptionsMenu, and choosing it logs
			// out.
			logout();
			return true;
		case R.id.menu_comment_box:
			Intent letter = new Intent(Intent.ACTION_VIEW, Uri.parse(SessionKeys.getHelpUrl(userSettings.getLanguage())));
			startActivity(letter);
			return true;
		case R.id.menu_settings:
			// Settings is reached by saving menu selection 3 and switching to target 0.
			userSettings.setMenuSelection(3);
			SettingsHelper.saveLanguageSettings(this, userSettings);
			AppUtils.startSwitchActivity(this, 0, false);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		if (poweredByView != null) {
			poweredByView.setVisibility(View.VISIBLE);
		}
		super.onOptionsMenuClosed(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each step undoes something onResume set up; both receivers must have been registered
		// there, because unregisterReceiver throws for a receiver that is not registered.
		unbindMwinnerService();
		dismissProgressDialog();
		adHandler.removeCallbacks(adRunnable);
		quoteRefreshHandler.removeCallbacks(quoteRefreshRunnable);
		idleTimerHandler.removeCallbacks(idleTimerRunnable);

		if (placeholderTask != null)
			placeholderTask.cancel(true);
		if (crazyAdDialog != null) {
			crazyAdDialog.cancel();
			crazyAdDialog = null;
		}
		MWinner app = (MWinner) getApplication();
		app.setActive(false);
		unregisterReceiver(alertReceiver);
		// A stop time of 0 records that notifications were off when the screen was left.
		app.setStopTime(notifyEnabled ? System.currentTimeMillis() : 0L);
		app.setPauseTime(System.currentTimeMillis());
		unregisterReceiver(checkSessionReceiver);
		if (poweredByView != null) {
			poweredByView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Index 2 is the login item; its title and icon are set to logout each time the menu is
		// about to open.
		MenuItem menuLogin = menu.getItem(2);

		menuLogin.setTitle(R.string.menu_logout);
		menuLogin.setIcon(R.drawable.menu_logout);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Settings are reloaded because another screen may have changed and saved them.
		userSettings = SettingsHelper.loadLanguageSettings(this);

		MWinner app = (MWinner) getApplication();
		app.setActive(true);

		// A new receiver is created on each resume and pairs with the unregister in onPause.
		alertReceiver = new AlertReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valletro.fcfl.action.ALERT_MESSAGE");
		registerReceiver(alertReceiver, intentFilter);

		// More than 20000 ms since the last pause marks this screen's session as expired and
		// clears the application's flag; resuming 25 s after a pause, for example, sets
		// sessionExpired to true.
		if ((System.currentTimeMillis() - app.getLastPauseTime()) > 20000L) {
			sessionExpired = true;
			app.setSessionExpired(false);
		} else {
			sessionExpired = false;
		}

		if (indicesBar != null) {
			userSettings.setIndices(SettingsHelper.loadIndicesMode(this));
			indicesBar.setIndices(userSettings.getIndices());
			indicesBar.updateIndices(app.getQuoteMap(), userSettings.getLanguage(), userSettings.getDisplayMode());
			// In offline mode the bound service pushes quotes; online, quoteRefreshRunnable polls
			// over HTTP, and it is removed first so only one loop runs.
			if (app.isOffline()) {
				bindMwinnerService();
			} else {
				quoteRefreshHandler.removeCallbacks(quoteRefreshRunnable);
				quoteRefreshHandler.post(quoteRefreshRunnable);
			}
		}

		if (autoRefresh) {
			// Mode 3 clears the queue so each resume starts a fresh pass through the chosen row.
			if (adMode == 3) {
				adQueue.clear();
			}
			adHandler.removeCallbacks(adRunnable);
			adHandler.post(adRunnable);
		}

		if (notifyEnabled) {
			app.isOffline();
		}

		// Created once and reused across resumes. Each CHECK_SESSION broadcast sends socket
		// command 515 with language, account id and session id, using empty strings when there is
		// no account state.
		if (checkSessionReceiver == null) {
			checkSessionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action != null) {
						if (action.equals("com.valletro.fcfl.action.CHECK_SESSION")) {
							String accountId = "";
							String sessionId = "";
							AccountState accountState = ((MWinner) getApplication()).getAccountState();
							if (accountState != null) {
								accountId = accountState.getAccountId();
								sessionId = accountState.getSessionId();
							}

							app.Message message = getSocketClient().createMessage(responseListener);
							// The language code is picked by the saved language index and
							// upper-cased.
							message.put(2, LookupTables.languageCodes[userSettings.getLanguage()].toUpperCase());
							message.put(0, accountId);
							message.put(54, sessionId);
							sendRequest((short) 515, message);
						}
					}
				}
			};
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valletro.fcfl.action.CHECK_SESSION");
		registerReceiver(checkSessionReceiver, filter);

		// The powered-by overlay and the idle timer are set up only for portrait screens that have
		// a main menu bar.
		if (mainMenuBar != null && orientation != Configuration.ORIENTATION_LANDSCAPE) {
			if (poweredByView == null) {
				poweredByView = LayoutInflater.from(this).inflate(R.layout.view_powered_by, null, false);
				poweredByParams = new WindowManager.LayoutParams();
				poweredByParams.gravity = Gravity.BOTTOM;
				poweredByParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				poweredByParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				poweredByParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
				poweredByParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
				poweredByParams.dimAmount = 0.0f;
				// Not focusable and not touchable, so the overlay never takes input from the
				// screen beneath it.
				poweredByParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
				poweredByParams.format = PixelFormat.RGBA_8888;
			}

			View companyNameView;
			int visibility = View.VISIBLE;
			// The company name is hidden, while keeping its space, only on AQuoteActivity screens.
			if (this instanceof AQuoteActivity) {
				companyNameView = poweredByView.findViewById(R.id.text_view_powered_by_company_name);
				visibility = View.INVISIBLE;
			} else if (this instanceof EnterprisePortfolioActivity) {
				companyNameView = poweredByView.findViewById(R.id.text_view_powered_by_company_name);
			} else {
				companyNameView = poweredByView.findViewById(R.id.text_view_powered_by_company_name);
			}
			companyNameView.setVisibility(visibility);
			// Adding the window is deferred to a later main-thread message and skipped when the
			// activity is finishing or the view is already attached; failures to add are ignored.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					if (poweredByView != null && poweredByView.getParent() == null) {
						if (poweredByParams != null) {
							try {
								WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
								wm.addView(poweredByView, poweredByParams);
							} catch (Exception e) {

							}
						}
					}
					if (poweredByView != null) {
						poweredByView.setVisibility(View.VISIBLE);
					}
				}
			});

			// Time since the recorded idle start is added to the idle total before the one-second
			// tick restarts.
			if (app.getIdleStart() != 0L) {
				long elapsed = System.currentTimeMillis() - app.getIdleStart();
				app.setIdleMillis((app.getIdleMillis() + elapsed));
			}
			idleTimerHandler.removeCallbacks(idleTimerRunnable);
			idleTimerHandler.post(idleTimerRunnable);
		}
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key resets the idle total to zero and restarts the one-second tick.
		resetIdleTimer();
	}

	public void login() {
		TradeSession session = ((MWinner) getApplication()).getTradeSession();
		// A request is sent when the user id or the password hash is non-empty (&& binds tighter
		// than ||); when both are empty, the login-failed dialog appears without a request.
		if (session.getUserId() != null && !session.getUserId().equals("") || session.getPasswordHash() != null && !session.getPasswordHash().equals("")) {
			showProgressDialog(R.string.login_in_progress);
			serverTask = new ServerRequestTask();
			serverTask.execute("13", SessionKeys.buildLoginUrl((MWinner) getApplication(), session.getUserId(),
					session.getPasswordHash()));
		} else {
			showDialogById(5);
		}
	}

	/**
	 * Default for the codes parsed by subclasses; returning null makes the request count as
	 * failed, so the network error dialog appears.
	 */
	public List<?> handleResponse(String requestType, String responseBody) {
		return null;
	}

	/**
	 * Receives, on the UI thread, each non-null result that onPostExecute does not handle itself.
	 */
	public abstract void onResponse(String requestType, List<?> result);

	protected void sendRequest(short code, app.Message message) {
		sendRequestWithFlag(code, message, true);
	}

	/**
	 * Each call replaces requestTask, so onDestroy can cancel only the most recent batch.
	 */
	protected void sendRequestWithFlag(short code, app.Message message, boolean clearQueue) {
		message.setCommand(code);
		requestTask = new RequestSendTask();
		requestTask.execute(message);
	}

	protected void sendRequests(short[] codes, app.Message[] messages) {
		// Commands are set for the first min(codes, messages) messages. With 2 codes and 3
		// messages the third keeps whatever command it already had, and all three are sent.
		int min = Math.min(codes.length, messages.length);
		for (int idx = 0; idx < min; idx++) {
			messages[idx].setCommand(codes[idx]);
		}
		requestTask = new RequestSendTask();
		requestTask.execute(messages);
	}

	@Override
	public void onIndicesChanged(int indices) {
		// The indices choice is saved right away.
		userSettings.setIndices(indices);
		SettingsHelper.saveLanguageSettings(this, userSettings);
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public void setLoginDismissListener(DialogInterface.OnDismissListener dismissListener) {

	}

	public void setLogoutDismissListener(DialogInterface.OnDismissListener dismissListener) {

	}

	public void setRefreshAction(String[] args) {
		if (titleBar != null) {
			if (titleBar != null) {
				titleBar.setRefreshAction(args);
			}
		}
	}

	public void setTitleBarText(String text) {
		if (text != null) {
			if (titleBar != null) {
				titleBar.setTitle(text);
			}
		}
	}

	public void setTitleBarResource(int resourceID) {

		// Calls initTitleBarAndMenu first, so this must run after the layout is set; -1 means no
		// title change.
		initTitleBarAndMenu();

		if (resourceID != -1) {
			if (titleBar != null) {
				titleBar.setTitle(resourceID);
			}
		}
	}

	public void setTitleBarString(String text) {

		initTitleBarAndMenu();

		if (text != null) {
			if (titleBar != null) {
				titleBar.setTitle(text);
			}
		}
	}

	/**
	 * Replaces any current dialog with the one for the id; an unknown id leaves no dialog, and
	 * nothing happens while the activity is finishing.
	 */
	public void showDialogById(int id) {

		if (isFinishing()) {
			return;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		switch (id) {
		case 4:
			alertDialog = AppUtils.createMessageDialog(this, getString(R.string.login_success), getString(R.string.ok), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		case 6:
			alertDialog = AppUtils.createMessageDialog(this, getString(R.string.logout_success), getString(R.string.ok), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		case 16:
			alertDialog = AppUtils.createAlertIconDialog(this, getString(R.string.login_success), getString(R.string.login_success_free_user_desc),
					getString(R.string.ok), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		case 5:
			alertDialog = AppUtils.createMessageDialog(this, getString(R.string.login_fail), getString(R.string.ok), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		case 18:
			alertDialog = AppUtils.createMessageDialog(this, getString(R.string.login_fail), getString(R.string.ok), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		case 11:
			alertDialog = AppUtils.createMessageDialog(this, getString(R.string.duplicate_login), getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		case 10:
			alertDialog = AppUtils.createMessageDialog(this, getString(R.string.dividend_history_data_not_found), getString(R.string.ok), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		case 15: {
			MWinner app = (MWinner) getApplication();
			// The upgrade button opens the store page for this package, and an error from starting
			// that activity is ignored.
			alertDialog = AppUtils.createTwoButtonAlertDialog(this, getString(R.string.upgrade_alert_title),
					getString(R.string.upgrade_alert_message, app.getServerVersion()), R.drawable.icon,
					getString(R.string.upgrade_alert_upgrade_now), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse("market://details?id=com.valletro.dzh");
							Intent upgradeIntent = new Intent(Intent.ACTION_VIEW, uri);
							try {
								startActivity(upgradeIntent);
							} catch (Exception e) {
							}
						}

					}, getString(R.string.upgrade_alert_later), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		}
		// Id 8 is the network error shown when ServerRequestTask fails.
		case 8:
			alertDialog = AppUtils.createAlertIconDialog(this, getString(R.string.network_error_title), getString(R.string.network_error),
					getString(R.string.ok), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		case 12:
			alertDialog = AppUtils.createAlertIconDialog(this, getString(R.string.network_error_title), getString(R.string.network_error_no_connection),
					getString(R.string.ok), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		case 13:
			alertDialog = AppUtils.createAlertIconDialog(this, getString(R.string.network_error_title), getString(R.string.network_error_time_out),
					getString(R.string.ok), null);
			if (dismissListener != null) {
				alertDialog.setOnDismissListener(dismissListener);
			}
			break;
		default:
			return;
		}

		alertDialog.show();
	}

	public void showErrorDialog(String message) {
		if (isFinishing()) {
			return;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = AppUtils.createAlertIconDialog(this, getString(R.string.error), message, getString(R.string.ok), null);
		if (dismissListener != null) {
			alertDialog.setOnDismissListener(dismissListener);
		}
		alertDialog.show();
	}

	public void showErrorDialogWithListener(String message, DialogInterface.OnDismissListener listener) {
		showErrorDialogWithOptions(message, listener, true);
	}

	public void showErrorDialogWithOptions(String message, DialogInterface.OnDismissListener listener, boolean cancelable) {
		if (isFinishing()) {
			return;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = AppUtils.createAlertIconDialog(this, getString(R.string.error), message, getString(R.string.ok), null);
		alertDialog.setOnDismissListener(listener);
		// cancelable controls both the back key and taps outside the dialog.
		alertDialog.setCancelable(cancelable);
		alertDialog.setCanceledOnTouchOutside(cancelable);
		alertDialog.show();
	}

	public void showMessageDialog(String header, String message) {
		if (isFinishing()) {
			return;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialog = AppUtils.createAlertIconDialog(this, header, message, getString(R.string.ok), null);
		if (dismissListener != null) {
			alertDialog.setOnDismissListener(dismissListener);
		}
		alertDialog.show();
	}

	private void checkVersionUpgrade() {
		MWinner app = (MWinner) getApplication();
		// Versions compare as plain strings, character by character, so "2.0" beats "1.9"; if the
		// installed version cannot be read, "1.0" is used. The dialog is posted 500 ms later.
		String currentVersion = "1.0";
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		if (app.getServerVersion().compareTo(currentVersion) > 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showDialogById(15);
				}
			}, 500L);
		}
	}

	public void logout() {
		logout(false);
	}

	public void logout(boolean ignoreAlert) {
		MWinner app = (MWinner) getApplication();
		// The session cookie is removed on every path.
		CookieManager.getInstance().removeSessionCookie();
		// Online with no session or a status other than 0, or with ignoreAlert set, only the local
		// switch to the logout screen happens. Otherwise the server logout "14" is sent, and its
		// onPostExecute completes the work.
		if (!app.isOffline() && (app.getTradeSession() == null || app.getTradeSession().getLoginStatus() != 0) || ignoreAlert) {
			userSettings.setMenuSelection(0);
			SettingsHelper.saveLanguageSettings(this, userSettings);
			if (pendingLogoutPage == null) {
				AppUtils.startSwitchDialog(this, 6, false);
			} else {
				AppUtils.startSwitchDialogWithMessage(this, 6, false, pendingLogoutPage);
				pendingLogoutPage = null;
			}
		} else {
			app.getQuoteMap().put("221000", null);
			TradeSession session = app.getTradeSession();
			// Indices mode 4 is reset to -1 before logging out.
			if (userSettings.getIndices() == 4) {
				userSettings.setIndices(-1);
				SettingsHelper.saveLanguageSettings(this, userSettings);
			}
			showProgressDialog(R.string.logout_in_progress);
			serverTask = new ServerRequestTask();
			serverTask.execute("14", SessionKeys.buildLogoutUrl(session.getSessionId()));
		}
	}

	public void initTitleBarAndMenu() {

		// Must run after setContentView, and the layout must contain the title bar.
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.setOnClickListener(this);
		mainMenuBar = (MainMenuBar) findViewById(R.id.layout_main_menu_bar);

		// In landscape the menu bar and its container are hidden and get no click listener.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			View parent = findViewById(R.id.layout_main_menu_bar_container);
			if (parent != null) {
				parent.setVisibility(View.GONE);
			}
			if (mainMenuBar != null) {
				mainMenuBar.setVisibility(View.GONE);
			}
		} else if (mainMenuBar != null) {
			MWinner app = (MWinner) getApplication();
			if (app.isOffline()) {
				// setQuoteButtonText is reached only when offline, so it always receives true
				// here.
				mainMenuBar.setQuoteButtonText(app.isOffline());
			}
			mainMenuBar.setOnClickListener(this);
		}

		MWinner app = (MWinner) getApplication();
		indicesBar = (IndicesBar) findViewById(R.id.layout_indices_bar);
		if (indicesBar != null) {
			indicesBar.setIndicesBarEventListener(this);
			app.getTradeSession().getLoginStatus();

		}

		indicesBarPlus = (IndicesBarPlus) findViewById(R.id.layout_indices_bar_plus);
	}

	void bindMwinnerService() {
		// Used only in offline mode from onResume; serviceBound is set at once, before the
		// connection callback arrives.
		bindService(new Intent(this, MWinnerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}

	void unbindMwinnerService() {
		// Unregisters the reply messenger before unbinding so the service stops sending to this
		// screen; nothing happens if no bind was made.
		if (serviceBound) {
			if (serviceMessenger != null) {
				try {
					Message message = Message.obtain(null, MWinnerService.MSG_UNREGISTER_CLIENT);
					message.replyTo = replyMessenger;
					serviceMessenger.send(message);
				} catch (RemoteException e) {
				}
			}
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Shows the next ad slot and, when auto refresh is on, reposts itself every 15000 ms.
	 */
	Runnable adRunnable = new Runnable() {
		@Override
		public void run() {
			int adSelection;
			// Refill the rotation queue once it has been used up.
			if (adQueue.size() == 0) {
				// Source 0 queues slot 1 only.
				if (adSource == 0) {

					adQueue.add(1);
				} else {
					if (adMode == 1) {
						// The row is picked once with SecureRandom and kept in adIndex, so later
						// refills repeat the same order.
						if (adIndex == -1) {
							SecureRandom secureRandom = new SecureRandom();
							adIndex = secureRandom.nextInt(LookupTables.rotationOrderPrimary.length);
						}
						for (int selection : LookupTables.rotationOrderPrimary[adIndex]) {
							adQueue.add(selection);
						}
					} else if (adMode == 2) {
						MWinner application = (MWinner) getApplication();

						// Mode 2 alternates against the application's last slot, so 2 follows 1
						// and 1 follows anything else, and the choice is saved back.
						if (application.getLastAdSource() == 1) {
							adSelection = 2;
						} else {
							adSelection = 1;
						}
						adQueue.add(adSelection);
						application.setLastAdSource(adSelection);
					} else if (adMode == 3) {
						if (adIndex == -1) {
							SecureRandom secureRandom = new SecureRandom();
							adIndex = secureRandom.nextInt(LookupTables.rotationOrderSecondary.length);
						}
						for (int selection : LookupTables.rotationOrderSecondary[adIndex]) {
							adQueue.add(selection);
						}
					}
				}
			}

			adSelection = adQueue.remove(0);

			// Slot 1 loads the bundled banner page into the ad WebView and shows it, slot 2 hides
			// it, and any other slot number changes nothing.
			if (adSelection == 1) {
				adWebView.loadUrl("file:///android_asset/adBanner_openx.html");
				adWebView.setVisibility(View.VISIBLE);

			} else if (adSelection == 2) {
				adWebView.setVisibility(View.GONE);

			}

			if (adAutoRefresh) {
				adHandler.postDelayed(adRunnable, 15000L);
			}
		}
	};

	protected void hideFixedAd() {
		// Requires layout_fix_ad to exist in the current layout.
		findViewById(R.id.layout_fix_ad).setVisibility(View.GONE);
	}
	public void showProgressDialog(int resource) {
		if (isFinishing()) {
			return;
		}
		// A new dialog is created on each call, and dismissProgressDialog cancels the one
		// referenced last.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(resource));
		progressDialog.show();
	}
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	private Handler idleTimerHandler = new Handler();
	/**
	 * Adds 1000 ms per tick; after 900 ticks the total reaches 900000 ms, is reset and triggers a
	 * logout, and otherwise the next tick is scheduled.
	 */
	private Runnable idleTimerRunnable = new Runnable() {
		@Override
		public void run() {
			MWinner app = (MWinner) getApplication();
			app.setIdleMillis((app.getIdleMillis() + 1000L));
			// Log out after fifteen minutes without user interaction.
			if (app.getIdleMillis() >= (1000L * 60L * 15L)) {
				app.setIdleMillis(0L);
				// The logout is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						logout();
					}
				});
			} else {
				idleTimerHandler.removeCallbacks(idleTimerRunnable);
				idleTimerHandler.postDelayed(idleTimerRunnable, 1000L);
			}
		}
	};
	private void resetIdleTimer() {
		MWinner app = (MWinner) getApplication();
		app.setIdleMillis(0L);
		// Removing pending ticks first keeps a single tick chain running.
		idleTimerHandler.removeCallbacks(idleTimerRunnable);
		idleTimerHandler.postDelayed(idleTimerRunnable, 1000L);
	}
}
