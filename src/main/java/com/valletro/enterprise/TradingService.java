/*
 * Runs as a started Android service that turns in-app broadcast requests into numbered protocol
 * messages on a shared client connection, and turns the server's replies back into broadcasts. The
 * constructor builds one response listener per request kind. Each send passes its listener to
 * connection.createMessage, so the reply to that message comes back to that listener. Login is a
 * chain of listeners: the session reply triggers the check-session message, whose challenge reply
 * triggers the hashed-password login, and the second-password path chains the same way. The
 * LoginResult in session and the application's AccountState are the shared state that every
 * request reads its session and account ids from.
 */
package com.valletro.enterprise;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.valletro.dzh.MWinner;

import app.text.BundleAware;
import app.data.AccountInfo;
import app.AuthChallenge;
import app.BcanResponse;
import app.CashResponse;
import app.CurrencyCashResponse;
import app.LoginResult;
import app.Message;
import app.StatusCheck;
import app.OrderDetails;
import app.OrderPlacementConfirmation;
import app.OrderStatusList;
import app.Position;
import app.QueryRequest;
import app.util.ResponseListener;
import app.model.SessionResponse;
import app.Protocol;
import app.util.AppLauncher;
import app.util.AppUtils;
import app.util.PasswordEncrypter;
import app.util.SettingsHelper;
import app.util.model.AccountState;
import app.util.model.LanguageSettings;
import app.util.model.OrderStatusItem;
import app.util.model.TradeSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * onCreate must run before any broadcast is handled, because it assigns connection and registers
 * the receiver that every request method depends on.
 */
public class TradingService extends Service {
	
	/**
	 * Indexed by the stored language setting in changeLanguage: 0 selects English, 1 simplified
	 * Chinese and 2 traditional Chinese.
	 */
	public static final Locale[] LOCALES = { Locale.ENGLISH,
		Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE };

	Protocol connection;
	/**
	 * Static, so every instance shares it. The login-chain error handlers and stopSession clear
	 * it, and nothing in this class sets it back to true.
	 */
	private static boolean keepRunning = true;
	/**
	 * Holds the flag extra of the last logout broadcast.
	 */
	private boolean loggingOut;

	/**
	 * Set by the login reply and the second-password reply. While it is null, sessionId() falls
	 * back to the account state's id and a resume broadcast cannot report success.
	 */
	private LoginResult session = null;

	/**
	 * Used to split each order row's timestamp into separate date and time strings in the
	 * order-status reply.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss");
	
	/**
	 * Set by the acknowledge broadcast and only read by the log line in onDestroy.
	 */
	private boolean isTimeout = false;
	/**
	 * Last login error, kept so that a later resume broadcast can repeat it when the code is "72";
	 * the empty defaults never match that.
	 */
	private String errorCode="";
	private String errorMessage="";
	private Thread sessionThread = null;
	private Handler handler;
	Message.Request noOpListener;
	Message.Request getSessionRequest, secondPasswordRequest;
	Message.Request sessionKeyRequest;
	Message.Request loginRequest;
	Message.Request queryRequest;
	Message.Request tradeRequest;
	Message.Request positionRequest;
	Message.Request changePasswordRequest;
	Message.Request checkSessionRequest;
	Message.Request bcanRequest;

	/**
	 * All listeners are built here, so the anonymous classes can refer to one another's fields,
	 * for example getSessionRequest uses checkSessionRequest. Those fields are read only when a
	 * reply arrives, after the constructor has assigned them all.
	 */
	public TradingService() {

		handler = new Handler();
		// Broadcasts a check-session action every ten seconds. Removing pending callbacks before
		// reposting keeps only one repeat chain alive, even if run is triggered twice.
		sessionChecker = new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("com.valletro.fcfl.action.CHECK_SESSION");
				sendBroadcast(intent);
				handler.removeCallbacks(sessionChecker);
				handler.postDelayed(sessionChecker, 10 * 1000);
			}
		};

		// First step of the second-password chain: its reply carries the challenge used to hash
		// the stored second password, which is then sent as message 524 with sessionKeyRequest
		// waiting for the result.
		secondPasswordRequest = new ResponseListener() {
			// Any failure in this step stops the connection and clears keepRunning, then reports
			// the server's code and localized text.
			@Override
			public void onError(Message message, Object object) {
				if (object instanceof QueryRequest) {
					
					QueryRequest qr = (QueryRequest) object;

					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					connection.stop();
					keepRunning = false;
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message",
							qr.getLocalizedMessage());
					sendBroadcast(intent);
				}
			}

			@Override
			public void onResponse(Message message, Object object) {

				if (object instanceof QueryRequest) {
					MWinner app = (MWinner) getApplication();
					AccountState accountState = app.getAccountState();
					// The reply is checked as a QueryRequest but read as an AuthChallenge, so it
					// must be both. Its session and random values go with the second password to
					// PasswordEncrypter in HMAC_SHA256 mode.
					AuthChallenge response = (AuthChallenge) object;
					String challenge = response.getEncryptedSession();
					String salt = response.getEncryptedRandom();
					String encryptedPassword = PasswordEncrypter.encrypt(accountState.getSecondPassword(), salt,
							challenge, PasswordEncrypter.HMAC_SHA256);
					Message request = connection.createMessage(sessionKeyRequest);
					// Field 54 carries the session id stored by the earlier session reply, and
					// field 55 the hashed password.
					request.put(54, accountState.getSessionId());
					request.put(55, encryptedPassword);
					connection.send((short) 524, request);
				}
			}
		};
		// Final step of the second-password chain: a LoginResult becomes the current session, and
		// the account state and trade session are refilled from it.
		sessionKeyRequest = new ResponseListener() {

			@Override
			public void onError(Message message, Object object) {
				if (object instanceof QueryRequest) {
					
					QueryRequest qr = (QueryRequest) object;

					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					connection.stop();
					keepRunning = false;
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message",
							qr.getLocalizedMessage());
					sendBroadcast(intent);
				}
			}

			@Override
			public void onResponse(Message message, Object object) {
				
				if (object instanceof LoginResult) {
					session = (LoginResult) object;
					
					MWinner app = (MWinner) getApplication();
					
					AccountState accountState = app.getAccountState();
					String account = session.getAccountId();
					
					try
					{
						// Keeps the first comma-separated id, so "A1,A2" becomes "A1". Any
						// exception, such as one from a null id, is swallowed and the id stays as
						// received.
						account = account.split(",")[0];
					} catch (Exception ex){
					}
					
					String clientName = session.getClientName();
					
					accountState.setLoginAccount(account);
					accountState.setName(clientName);
					// The sub-account is reset to empty on every second-password login.
					accountState.setSubAccount("");
					
					TradeSession tradeSession = app.getTradeSession();
					
					tradeSession.setServiceType(session.getServiceType());
					tradeSession.setAttributes(AppUtils.parseAttributes(session.getAttributeData()));
					
					// Only this step broadcasts login success; the password login in loginRequest
					// only stores the session.
					sendAction("com.valletro.fcfl.action.TOPTRADER_LOGIN_SUCCESS");
				}
			}
		};
		// Login step one, started by the get-session broadcast through requestSession as message
		// 515.
		getSessionRequest = new ResponseListener() {
			@Override
			public void onError(Message message, Object object) {
				if (object instanceof QueryRequest) {

					QueryRequest qr = (QueryRequest) object;

					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					connection.stop();
					keepRunning = false;
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message",
							qr.getLocalizedMessage());
					sendBroadcast(intent);
				}
			}

			@Override
			public void onResponse(Message message, Object object) {
				if (object instanceof QueryRequest) {
					
					QueryRequest qr = (QueryRequest) object;
					qr.printTo(System.err);

					MWinner app = (MWinner) getApplication();
					AccountState accountState = app.getAccountState();
					
					
					// The same reply is read as a SessionResponse. Its id is stored in the account
					// state, so sessionId() and the later steps can use it before any LoginResult
					// exists.
					SessionResponse sessionResponse = (SessionResponse) object;
					String sessionId = sessionResponse.getSessionId();
					accountState.setSessionId(sessionId);
					
					Message request = connection.createMessage(checkSessionRequest);
					request.put(54, sessionId);
					request.put(0, accountState.getAccountId());


					// Stamps the check-session message (field 21) with AppUtils.getServerTime
					// instead of the device clock, formatted with AppUtils.compactDateTimeFormat.
					SimpleDateFormat sdf = new SimpleDateFormat(AppUtils.compactDateTimeFormat);
					Calendar now = Calendar.getInstance();
					
					now.setTimeInMillis(AppUtils.getServerTime());			
					request.put(21, sdf.format(now.getTime()));
					// Message 516 goes out with checkSessionRequest as its listener, which
					// continues the chain.
					connection.send((short) 516, request);
				}
			}
		};
		// Discards every reply and error.
		noOpListener = new ResponseListener() {
			@Override
			public void onError(Message message, Object object) {


			}

			@Override
			public void onResponse(Message message, Object object) {

			}
			
		};
		// Login step two: the challenge in its reply hashes the main password from the account
		// state, which is then sent as message 500 with loginRequest as its listener.
		checkSessionRequest = new ResponseListener() {
			
			@Override
			public void onError(Message message, Object object) {
				if (object instanceof QueryRequest) {
					
					QueryRequest qr = (QueryRequest) object;

					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					connection.stop();
					keepRunning = false;
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message",
							qr.getLocalizedMessage());
					sendBroadcast(intent);
				}
			}
			
			@Override
			public void onResponse(Message message, Object object) {
				if (object instanceof QueryRequest) {
					
					
					MWinner app = (MWinner) getApplication();
					AccountState accountState = app.getAccountState();
					String password = accountState.getPassword();

					AuthChallenge authChallenge = (AuthChallenge) object;
					String challenge = authChallenge.getEncryptedSession();
					String salt = authChallenge.getEncryptedRandom();

					String encryptedPassword = PasswordEncrypter.encrypt(password, salt, challenge, PasswordEncrypter.HMAC_SHA256);

					Message request = connection.createMessage(loginRequest);

					request.put(54, accountState.getSessionId());
					request.put(55, encryptedPassword);
					connection.send((short) 500, request);
				}
			}
		};
		// Login step three. The first LoginResult is always kept; a later one is compared by
		// session id before it can replace it.
		loginRequest = new ResponseListener() {
			@Override
			public void onResponse(Message message, Object object) {

				if (object instanceof LoginResult) {
					if (session == null) {
						session = (LoginResult) object;
					} else {
						LoginResult newSession = (LoginResult) object;
						// replace the session only when its id changed
						if (!newSession.getSessionId().equals(session.getSessionId())) {
							session = newSession;
						}
					}
				}
			}
			
			// Unlike the other chain errors, this one also keeps the code and message, so a resume
			// broadcast can repeat a "72" failure later.
			@Override
			public void onError(Message message, Object object) {
				if (object instanceof QueryRequest) {
					
					QueryRequest qr = (QueryRequest) object;
					errorCode = qr.getErrorCode();
					errorMessage = qr.getLocalizedMessage();

					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					connection.stop();
					keepRunning = false;
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message",
							qr.getLocalizedMessage());
					sendBroadcast(intent);
				}
			}
		};

		// Errors here are broadcast but, unlike the login chain, leave the connection running and
		// keepRunning unchanged.
		changePasswordRequest = new ResponseListener() {
			@Override
			public void onError(Message message, Object object) {
				if (object instanceof QueryRequest) {
					

					QueryRequest qr = (QueryRequest) object;

					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message",
							qr.getLocalizedMessage());
					sendBroadcast(intent);
				}

			}

			@Override
			public void onResponse(Message message, Object object) {

				// Success is signalled by a change-password response broadcast that carries no
				// extras.
				if (object instanceof QueryRequest) {
					((QueryRequest) object).printTo(System.err);
					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.EBROKER_CHANGE_PASSWORD_RESPONSE");
					sendBroadcast(intent);
				}
			}
		};

		// Shared by the place, modify and cancel order messages (501, 502 and 503). Its errors
		// leave the connection up.
		tradeRequest = new ResponseListener() {
			@Override
			public void onError(Message message, Object object) {
				if (object instanceof QueryRequest) {
					
					QueryRequest qr = (QueryRequest) object;

					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message", qr.getLocalizedMessage());
					sendBroadcast(intent);
				}

			}

			@Override
			public void onResponse(Message message, Object object) {

				if (object instanceof QueryRequest) {
					((QueryRequest) object).printTo(System.err);
				}

				// A placement confirmation and a status check both produce the same order-response
				// broadcast with no extras. Any other reply type is dropped without a broadcast.
				Intent intent;
				if (object instanceof OrderPlacementConfirmation) {
					intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ORDER_RESPONSE");

				} else if (object instanceof StatusCheck) {
					intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ORDER_RESPONSE");
				} else {
					return;
				}
				sendBroadcast(intent);
			}
		};
		// Listener for the position request (509). A position reply arriving through queryRequest
		// is broadcast under the same action.
		positionRequest = new ResponseListener() {
			@Override
			public void onError(Message message, Object object) {
				

				if (object instanceof Position) {
					Position position = (Position)object;
					// error code 130 still carries a position result
					if (position.getErrorCode().equals("130")) {
						Intent intent = new Intent();
						intent.setAction("com.valletro.fcfl.action.EBROKER_POSITION_RESPONSE");
						intent.putExtra("position", position);
						sendBroadcast(intent);
						return;
					}
				}
				
				
				// Other failures are reported only for QueryRequest objects; anything else
				// produces no broadcast.
				Intent intent = new Intent();
				if (object instanceof QueryRequest) {
					QueryRequest qr = (QueryRequest) object;

					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message",
							qr.getLocalizedMessage());
					sendBroadcast(intent);
				}
			}

			@Override
			public void onResponse(Message message, Object object) {
				if (object instanceof QueryRequest) {
					((QueryRequest) object).printTo(System.err);
				}

				if (object instanceof Position) {
					Position position = (Position)object;
					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.EBROKER_POSITION_RESPONSE");
					intent.putExtra("position", position);
					sendBroadcast(intent);
				}

				
			}
		};
		// Reply to the account BCAN lookup (603); only the bcan string of a BcanResponse is
		// forwarded.
		bcanRequest = new ResponseListener() {
			@Override
			public void onError(Message message, Object object) {
				if (object instanceof QueryRequest) {
					

					QueryRequest qr = (QueryRequest) object;

					Intent intent = new Intent();				
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message",
							qr.getLocalizedMessage());
					sendBroadcast(intent);
				}
			}

			@Override
			public void onResponse(Message message, Object object) {

				if (object instanceof QueryRequest) {
					((QueryRequest) object).printTo(System.err);
				}

				if (object instanceof BcanResponse) {
					BcanResponse response = (BcanResponse) object;
					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.EBROKER_BCAN_RESPONSE");
					intent.putExtra("bcan", response.getBcan());
					sendBroadcast(intent);
				}
			}
		};
		// Handles replies for the cash, order-status, order-details and logout messages by their
		// runtime type, with at most one broadcast per reply.
		queryRequest = new ResponseListener() {
			@Override
			public void onError(Message message, Object object) {
				if (object instanceof QueryRequest) {
					

					QueryRequest qr = (QueryRequest) object;

					Intent intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_ERROR");
					intent.putExtra("error_code", qr.getErrorCode());
					intent.putExtra("error_message",
							qr.getLocalizedMessage());
					sendBroadcast(intent);
				}
			}

			@Override
			public void onResponse(Message message, Object object) {

				if (object instanceof QueryRequest) {
					((QueryRequest) object).printTo(System.err);

				}
				if (object instanceof AccountInfo) {

					// Account info is stored in EnterpriseBaseActivity's static field for other
					// classes to read, and no broadcast is sent for it.
					EnterpriseBaseActivity.accountInfo = (AccountInfo) object;

					return;
				}
				Intent intent;
				if (object instanceof CashResponse) {
					CashResponse cashResponse = (CashResponse) object;
					intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.EBROKER_CASH_RESPONSE");
					intent.putExtra("cash_info", cashResponse);
				} else if (object instanceof CurrencyCashResponse) {
					CurrencyCashResponse cashResponse = (CurrencyCashResponse) object;
					intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.TOPTRADER_CURRENCY_CASH_RESPONSE");
					intent.putExtra("currency_cash_info", cashResponse);
				} else if (object instanceof OrderStatusList) {
					// Walks the list as a cursor: moveToRow selects row i, and the getters then
					// read that row, so the calls must stay in this order. A side of 'B' sets buy;
					// any other char, such as 'S', leaves it false.
					OrderStatusList statusList = (OrderStatusList) object;
					int n = statusList.getRowCount();
					ArrayList<OrderStatusItem> stockList = new ArrayList<OrderStatusItem>();
					for (int i = 0; i < n; i++) {
						statusList.moveToRow(i);
						OrderStatusItem osi = new OrderStatusItem();

						osi.setOrderNo(statusList.getOrderId());
						osi.setSymbol(statusList.getSymbol());
						osi.setStockName(statusList.getStockName());
						osi.setPrice(statusList.getPrice());
						osi.setQuantity(statusList.getQuantity());
						osi.setFilledQuantity(statusList.getFilledQuantity());
						osi.setBuy(statusList.getSide() == 'B');
						osi.setStatus(statusList.getStatus());
						// One Calendar fills three fields: the date string, the time string and
						// the epoch milliseconds.
						Calendar date = statusList.getOrderTime();
						osi.setDate(dateFormat.format(date.getTime()));
						osi.setTime(timeFormat.format(date.getTime()));
						osi.setTimestamp(date.getTimeInMillis());
						stockList.add(osi);
					}
					intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.EBROKER_ORDER_STATUS_RESPONSE");
					intent.putExtra("stock_list", stockList);
				} else if (object instanceof Position) {
					Position position = (Position) object;
					intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.EBROKER_POSITION_RESPONSE");
					intent.putExtra("position", position);
				} else if(object instanceof OrderDetails) {
					OrderDetails details = (OrderDetails)object;
					intent = new Intent();
					intent.setAction("com.valletro.fcfl.action.EBROKER_ORDER_DETAILS_RESPONSE");
					intent.putExtra("order_details", details);

				} else {
					// Unrecognized reply types end here with no broadcast.
					return;
				}
				sendBroadcast(intent);
			}
		};
	}

	private Runnable sessionChecker;

	/**
	 * Routes each registered action to its handler. Most request actions exist in two prefixed
	 * forms that share one handler, and an action arrives only if it is listed in onCreate's
	 * filter.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.valletro.fcfl.action.EBROKER_LOGIN")
						|| action.equals("com.valletro.fcfl.action.TOPTRADER_LOGIN"))
				{
					// Either login action sends the logout query and restarts the app.
					restartApp();
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_LOGIN_RESUME")) {
					// A resume reports the stored login outcome instead of contacting the server.
					Intent newIntent;
					if (session != null) {
						// Without a password reminder the plain success action is sent. With one,
						// the session's type, message, status, timer and reminder fields go along
						// as extras.
						if (session.getPasswordReminder() == null) {
							sendAction("com.valletro.fcfl.action.EBROKER_LOGIN_SUCCESS");
						} else {
							newIntent = new Intent();
							newIntent
									.setAction("com.valletro.fcfl.action.EBROKER_LOGIN_SUCCESS");
							newIntent.putExtra("type_id", session.getTypeId());
							newIntent.putExtra("message", session.getMessage());
							newIntent.putExtra("status", session.getStatus());
							newIntent.putExtra("timer", session.getTimer());
							newIntent.putExtra("password_reminder", session.getPasswordReminder());
							newIntent.putExtra("password_reminder_option",
									session.getPasswordReminderOption());
							sendBroadcast(newIntent);
						}
					} else if ("72".equals(errorCode)) {
						
						// With no session, only a stored "72" login failure is repeated; any other
						// state sends nothing.
						newIntent = new Intent();
						newIntent.setAction("com.valletro.fcfl.action.EBROKER_ERROR");
						newIntent.putExtra("error_code", errorCode);
						newIntent.putExtra("error_message", errorMessage);
						sendBroadcast(newIntent);
					}
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_2FA")) {
					handleTwoFactor(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_PASSWORD_REMIND_REQUEST")) {
					handlePasswordReminder(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_RESEND_CODE_REQUEST")) {
					handleResendCode(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_RESEND_OTP")) {
					handleResendOtp(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_QUERY_LOGIN")) {
					handleQueryLogin(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_PLACE_ORDER") || action
						.equals("com.valletro.fcfl.action.TOPTRADER_PLACE_ORDER")) {
					placeOrder(intent);
				} else if (action.equals("com.valletro.fcfl.action.TOPTRADER_GETSESSION")) {
					requestSession();
				} else if (action.equals("com.valletro.fcfl.action.TOPTRADER_SECOND_PASSWORD")) {
					// request the second password login
					requestSecondPassword();
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_LOGOUT") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_LOGOUT")) {
					// log out of the current session
					loggingOut = intent.getBooleanExtra("flag", false);
					// stopSession calls stopSelf on each of its paths, so the service winds down
					// after a logout.
					stopSession();
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_PLACE_ORDER") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_PLACE_ORDER")) {
					placeOrder(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_CANCEL_ORDER") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_CANCEL_ORDER")) {
					cancelOrder(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_UPDATE_ORDER") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_UPDATE_ORDER")) {
					modifyOrder(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_ORDER_STATUS_REQUEST") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_ORDER_STATUS_REQUEST")) {
					requestOrderStatus(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_POSITION_REQUEST") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_POSITION_REQUEST")) {
					requestPosition(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_CASH_REQUEST") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_CASH_REQUEST")) {
					requestCash();
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_ORDER_DETAILS_REQUEST") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_ORDER_DETAILS_REQUEST")) {
					requestOrderDetails(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_CHANGE_PASSWORD_REQUEST")) {
					changePassword(intent);
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_ACK") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_ACK")) {
					
					// A true flag clears the timeout state. A false one marks it and cancels
					// before rescheduling, so at most one pending intent is kept.
					if (intent.getBooleanExtra("flag", false)) {
						isTimeout = false;
						cancelTimeout();
					} else {
						isTimeout = true;
						cancelTimeout();
						scheduleTimeout();
					}
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_CHANGE_LANGUAGE") || action
							.equals("com.valletro.fcfl.action.TOPTRADER_CHANGE_LANGUAGE")) {
					changeLanguage();
				} else if (action
						.equals("com.valletro.fcfl.action.EBROKER_BCAN_REQUEST")) {
					requestBcan(intent);
				}
			}
		}

		;
	};

	/**
	 * Copies order fields 100, 102 and 101 as strings, but field 2 as whatever object that extra
	 * holds, then sends message 502 through tradeRequest.
	 */
	private void modifyOrder(Intent intent) {
		MWinner app = (MWinner) getApplication();
		app.getAccountState();
		
		Message request = connection.createMessage(tradeRequest);
		request.put(100, intent.getStringExtra("100"));
		request.put(102, intent.getStringExtra("102"));
		request.put(101, intent.getStringExtra("101"));
		request.put(54, sessionId());
		request.put(2, intent.getExtras().get("2"));
		connection.send((short) 502, request);
	}

	/**
	 * Prefers the LoginResult's id. Before any login reply, it falls back to the id the session
	 * reply stored in the account state. Order and query requests put it in field 54.
	 */
	private String sessionId() {
		return session != null ? session.getSessionId() : ((MWinner) getApplication()).getAccountState().getSessionId();
	}

	private void handleResendOtp(Intent intent) {
		MWinner app = (MWinner) getApplication();
		app.getAccountState();
	}

	private void handleResendCode(Intent intent) {
		MWinner app = (MWinner) getApplication();
		app.getAccountState();
	}

	private void handleQueryLogin(Intent intent) {
		MWinner app = (MWinner) getApplication();
		app.getAccountState();
	}

	private void handlePasswordReminder(Intent intent) {
		MWinner app = (MWinner) getApplication();
		app.getAccountState();
	}

	private void handleTwoFactor(Intent intent) {
		MWinner app = (MWinner) getApplication();
		app.getAccountState();
	}

	/**
	 * Sends 501 with the trade account id, not the plain account id used by queries, plus the
	 * account's order channel. Field 34 is added only when its extra is present, so a missing one
	 * is left out rather than put as null.
	 */
	private void placeOrder(Intent intent) {
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();

		Message request = connection.createMessage(tradeRequest);
		request.put(151, intent.getStringExtra("151"));
		request.put(101, intent.getStringExtra("101"));
		request.put(102, intent.getStringExtra("102"));
		request.put(150, intent.getStringExtra("150"));
		request.put(152, intent.getStringExtra("152"));
		if (intent.getStringExtra("34") != null) {
			request.put(34, intent.getStringExtra("34"));
		}
		request.put(54, sessionId());
		request.put(0, accountState.getTradeAccountId());
		request.put(56, accountState.getOrderChannel());
		connection.send((short) 501, request);

	}

	/**
	 * Needs only the order id (100) and the session id; sent as 503.
	 */
	private void cancelOrder(Intent intent) {
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();
		
		Message request = connection.createMessage(tradeRequest);
		request.put(100, intent.getStringExtra("100"));
		request.put(54, sessionId());
		connection.send((short) 503, request);

	}

	/**
	 * Asks for the order list with only the session id. The OrderStatusList reply is expanded row
	 * by row in queryRequest.
	 */
	private void requestOrderStatus(Intent intent) {
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();
		
		Message request = connection.createMessage(queryRequest);
		request.put(54, sessionId());
		connection.send((short) 504, request);

	}

	/**
	 * Order id 100 plus the session id, sent as 505. An OrderDetails reply is broadcast whole by
	 * queryRequest.
	 */
	private void requestOrderDetails(Intent intent) {
		Message request = connection.createMessage(queryRequest);
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();
		
		request.put(100, intent.getStringExtra("100"));
		request.put(54, sessionId());
		connection.send((short) 505, request);
	}

	/**
	 * Uses positionRequest rather than queryRequest, so an error carrying code 130 still yields a
	 * position broadcast.
	 */
	private void requestPosition(Intent intent) {
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();
		
		Message request = connection.createMessage(positionRequest);
		request.put(0, accountState.getAccountId());
		request.put(54, sessionId());
		connection.send((short) 509, request);
	}

	/**
	 * The reply may come back as a CashResponse or a CurrencyCashResponse; queryRequest broadcasts
	 * each under its own action.
	 */
	private void requestCash() {
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();

		Message request = connection.createMessage(queryRequest);
		request.put(0, accountState.getAccountId());
		request.put(54, sessionId());
		connection.send((short) 507, request);
	}

	/**
	 * Field 33 names the lookup as the literal LoadAccountBCAN; sent as 603.
	 */
	private void requestBcan(Intent intent) {
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();

		Message request = connection.createMessage(bcanRequest);
		request.put(33, "LoadAccountBCAN");
		request.put(0, accountState.getAccountId());
		request.put(54, sessionId());
		connection.send((short) 603, request);
	}
	
	/**
	 * Reloads the saved language and swaps the connection's resource bundle for that locale.
	 * Connections that are not BundleAware are left alone, and the stored index must be 0, 1 or 2
	 * to index LOCALES.
	 */
	private void changeLanguage() {

		LanguageSettings languageSettings = SettingsHelper.loadLanguageSettings(this);
		
		if (connection instanceof BundleAware) {
			((BundleAware) connection).setResourceBundle(ResourceBundle.getBundle("resource.text/common", LOCALES[languageSettings.getLanguage()]));
		}
		
	}
	
	/**
	 * Sends 513 with the account's stored password in field 300 and the message extra as the new
	 * password in 301. A missing extra becomes "", and the type field is always Internet.
	 */
	private void changePassword(Intent intent) {
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();

		String type = "Internet";
		String oldPassword = intent.getStringExtra("old_pwd");
		String newPassword = intent.getStringExtra("message");
		
		if (newPassword == null) {
			newPassword = "";
		}

		Message request = connection.createMessage(changePasswordRequest);
		request.put(0, accountState.getAccountId());
		request.put(52, type);

		request.put(300, accountState.getPassword());
		request.put(301, newPassword);
		request.put(54, sessionId());
		connection.send((short) 513, request);
	}

	/**
	 * Starts the login chain. Before any LoginResult exists, sessionId() supplies the account
	 * state's id.
	 */
	private void requestSession() {

		Message request = connection.createMessage(getSessionRequest);
		request.put(54, sessionId());
		connection.send((short) 515, request);
	}
	
	
	/**
	 * Starts the second-password chain, reading the session id from the account state directly
	 * rather than through sessionId().
	 */
	private void requestSecondPassword() {
		
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();
		
		Message request = connection.createMessage(secondPasswordRequest);
		request.put(54, accountState.getSessionId());
		connection.send((short) 523, request);
		
	}

	/** The account data that the service broadcasts reaches this app's receivers only. */
	@Override
	public void sendBroadcast(Intent intent) {
		super.sendBroadcast(intent.setPackage(getPackageName()));
	}

	/**
	 * Sends an action with no extras through the overridden sendBroadcast, so it stays within this
	 * package.
	 */
	private void sendAction(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}

	/**
	 * The logout query (506) carries no fields; its reply goes to queryRequest, which drops types
	 * it does not match.
	 */
	private void sendQueryLogout() {
		Message request = connection.createMessage(queryRequest);
		connection.send((short) 506, request);
	}

	/**
	 * Sends the logout query, then hands off to AppLauncher.restart.
	 */
	private void restartApp() {
		sendQueryLogout();
		MWinner app = (MWinner) getApplication();
		AccountState accountState = app.getAccountState();
		AppLauncher.restart(this);
	}

	/**
	 * A logout ends the service on every path; only the handling of the connection differs.
	 */
	private void stopSession() {
		
		if(sessionThread != null){
			keepRunning = false;
		}
		
		// With no usable session id (null, empty or blank such as "  "), the connection is stopped
		// unconditionally. Otherwise it is stopped only if it is still connected.
		if (session == null || session.getSessionId() == null || session.getSessionId().trim().equals("")) {
			connection.stop();
			stopSelf();
			return;
		}
		if (connection.isConnected()) {
			connection.stop();
			keepRunning = false;
			stopSelf();
		} else {
			stopSelf();
		}
		
	}

	private void scheduleTimeout() {
		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so the plain intent in cancelTimeout, with the
		// same request code 0, refers to this same entry.
		Intent updater = new Intent(this, TradingService.class);
		updater.putExtra("timeout", true);
		// the pending intent is built, but no alarm is set with it
		PendingIntent pending = PendingIntent.getService(this, 0, updater,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	/**
	 * Rebuilds the matching pending intent and cancels any alarm that uses it.
	 */
	private void cancelTimeout() {
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent updater = new Intent(this, TradingService.class);
		PendingIntent pending = PendingIntent.getService(this, 0, updater,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		manager.cancel(pending);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.e("TradingService", "onDestroy isTimeout:"+isTimeout);
		
		// Stops the ten-second check loop and unregisters the receiver registered in onCreate, so
		// no handler runs after the service ends.
		handler.removeCallbacks(sessionChecker);
		unregisterReceiver(receiver);

	}

	/**
	 * Each start with a non-null intent re-arms the check loop ten seconds out; a null intent
	 * leaves the loop as it was.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if (intent != null) {
			handler.removeCallbacks(sessionChecker);
			handler.postDelayed(sessionChecker, 10 * 1000);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Takes the client shared through EnterpriseBaseActivity, then registers for every action
		// the receiver handles.
		connection = EnterpriseBaseActivity.getSharedClient();
		registerReceiver(receiver, EnterpriseBaseActivity.actionFilter("EBROKER_LOGIN", "TOPTRADER_LOGIN", "EBROKER_LOGIN_RESUME",
				"EBROKER_2FA", "EBROKER_PASSWORD_REMIND_REQUEST", "EBROKER_RESEND_CODE_REQUEST", "EBROKER_RESEND_OTP",
				"EBROKER_QUERY_LOGIN", "EBROKER_PLACE_ORDER", "TOPTRADER_PLACE_ORDER", "TOPTRADER_GETSESSION",
				"TOPTRADER_SECOND_PASSWORD", "EBROKER_LOGOUT", "TOPTRADER_LOGOUT", "EBROKER_CANCEL_ORDER", "TOPTRADER_CANCEL_ORDER",
				"EBROKER_UPDATE_ORDER", "TOPTRADER_UPDATE_ORDER", "EBROKER_ORDER_STATUS_REQUEST", "TOPTRADER_ORDER_STATUS_REQUEST",
				"EBROKER_POSITION_REQUEST", "TOPTRADER_POSITION_REQUEST", "EBROKER_CASH_REQUEST", "TOPTRADER_CASH_REQUEST",
				"EBROKER_ORDER_DETAILS_REQUEST", "TOPTRADER_ORDER_DETAILS_REQUEST", "EBROKER_CHANGE_PASSWORD_REQUEST",
				"EBROKER_ACK", "TOPTRADER_ACK", "EBROKER_CHANGE_LANGUAGE", "TOPTRADER_CHANGE_LANGUAGE", "EBROKER_BCAN_REQUEST"));
		
		Log.e("TradingService", "onCreate");
	}

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
