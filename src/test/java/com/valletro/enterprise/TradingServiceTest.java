/*
 * Tests TradingService through its broadcasts. login sends message 500 on the shared client,
 * stores the reply in a new AccountState and starts the service. After that, send broadcasts an
 * action with string extras and pumps the main looper until the answer action arrives. setUp
 * registers one receiver that appends every listed answer to received; each send clears that list
 * first, so only replies to the latest broadcast are matched. Tests change the kept AccountState
 * between broadcasts to drive the session, password and second-password paths, and login must run
 * before any send because it creates the service and the state.
 */
package com.valletro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valletro.dzh.MWinner;

import app.LoginResult;
import app.Message;
import app.OrderDetails;
import app.Position;
import app.QueryRequest;
import app.text.BundleAware;
import app.util.SettingsHelper;
import app.util.model.AccountState;
import app.util.model.LanguageSettings;
import app.util.model.OrderStatusItem;
import app.util.model.TradeSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import trading.TradingServer;

/**
 * TradingService's broadcast jobs against the trading-server stand-in, with the service started as
 * the login screen starts it: after a 500 login whose session id, account and password are kept in
 * the application's AccountState.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingServiceTest {

    /**
     * Prefix added to every action name, both for requests and for the answers matched in send.
     */
    private static final String ACTION = "com.valletro.fcfl.action.";

    private MWinner app;
    private AccountState state;
    private ServiceController<TradingService> service;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        TradingServer.start().reset();
        app = (MWinner) RuntimeEnvironment.getApplication();
        ((BundleAware) EnterpriseBaseActivity.getSharedClient()).setResourceBundle(null);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, EnterpriseBaseActivity.actionFilter("TOPTRADER_ERROR", "TOPTRADER_ORDER_RESPONSE", "TOPTRADER_LOGIN_SUCCESS",
                "EBROKER_LOGIN_SUCCESS", "EBROKER_ORDER_STATUS_RESPONSE", "EBROKER_ORDER_DETAILS_RESPONSE",
                "EBROKER_POSITION_RESPONSE", "EBROKER_CASH_RESPONSE", "EBROKER_BCAN_RESPONSE",
                "EBROKER_CHANGE_PASSWORD_RESPONSE", "CHECK_SESSION"));
    }

    @After
    public void tearDown() {
        // Null only when a test failed before login built the service.
        if (service != null) {
            service.destroy();
        }
        ((BundleAware) EnterpriseBaseActivity.getSharedClient()).setResourceBundle(null);
    }

    /** The login screen's 500, its AccountState, and the service started as loginCallback starts it. */
    private void login(String account) {
        // Read right after sendMessage returns, so the callback must have run by then. An error
        // reply fails the cast to LoginResult.
        final Object[] reply = new Object[1];
        Message message = EnterpriseBaseActivity.getSharedClient().createMessage(new Message.Request() {
            @Override
            public void onResponse(Message m, Object response) {
                reply[0] = response;
            }

            @Override
            public void onError(Message m, Object error) {
                reply[0] = error;
            }
        });
        message.put(0, account);
        message.put(1, "pass1234");
        EnterpriseBaseActivity.getSharedClient().sendMessage((short) 500, message);
        LoginResult result = (LoginResult) reply[0];
        state = new AccountState();
        state.setUserId(account);
        state.setPassword("pass1234");
        state.setAccountCode(result.getAccountId());
        state.setSessionId(result.getSessionId());
        app.setAccountState(state);
        app.setTradeSession(new TradeSession());
        // startCommand is given flags 0 and start id 1, as for the first start of the service.
        service = Robolectric.buildService(TradingService.class, new Intent(app, TradingService.class)).create().startCommand(0, 1);
    }

    /** Sends the broadcast as a component of the app does and waits for the answer. */
    private Intent send(String action, String answer, String... extras) {
        // Waits up to 15 s. On a timeout the failure lists everything that did arrive, such as a
        // TOPTRADER_ERROR in place of the expected answer.
        Intent reply = send(15000, action, answer, extras);
        if (reply == null) {
            fail("No " + answer + " for " + action + "; got " + received);
        }
        return reply;
    }

    private Intent send(long timeout, String action, String answer, String... extras) {
        received.clear();
        // setPackage makes the broadcast explicit to the app's own package.
        Intent intent = new Intent(ACTION + action).setPackage(app.getPackageName());
        // extras alternate key and value: "100", orderNo puts the order number under key "100". An
        // odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            // Idling delivers queued broadcasts and runs the service's main-thread work. The short
            // sleep that follows gives its background replies time to post before the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                // The first matching answer is returned and other broadcasts, such as
                // CHECK_SESSION, are skipped. A timeout yields null, so callers can also assert
                // that no answer came.
                if (i.getAction().equals(ACTION + answer)) {
                    return i;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    private void assertError(String code, Intent error) {
        assertEquals(code, error.getStringExtra("error_code"));
        assertNotNull(error.getStringExtra("error_message"));
    }

    @SuppressWarnings("unchecked")
    private OrderStatusItem order(String symbol, String status) {
        // Queries the whole status list on every call. The first item with both the symbol and the
        // status wins; null means none matched.
        Intent reply = send("EBROKER_ORDER_STATUS_REQUEST", "EBROKER_ORDER_STATUS_RESPONSE");
        for (OrderStatusItem item : (List<OrderStatusItem>) reply.getSerializableExtra("stock_list")) {
            if (item.getSymbol().equals(symbol) && item.getStatus().equals(status)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void placeModifyAndCancelAnOrder() {
        login("100001");
        // Key 151 carries the symbol and key 102 the quantity, as the checks on symbol 5 and
        // quantities 400 and 800 show.
        send("TOPTRADER_PLACE_ORDER", "TOPTRADER_ORDER_RESPONSE", "151", "5", "101", "60", "102", "400", "150", "B", "152", "L", "34", "");
        OrderStatusItem placed = order("5", "Q");
        assertEquals(400, placed.getQuantity());

        // A modify and a cancel are answered with the same TOPTRADER_ORDER_RESPONSE as a new
        // order.
        send("EBROKER_UPDATE_ORDER", "TOPTRADER_ORDER_RESPONSE", "100", placed.getOrderNo(), "101", "61", "102", "800");
        assertEquals(800, order("5", "Q").getQuantity());
        send("EBROKER_CANCEL_ORDER", "TOPTRADER_ORDER_RESPONSE", "100", placed.getOrderNo());
        // After the cancel, the same order number is listed with status CAN.
        assertEquals(placed.getOrderNo(), order("5", "CAN").getOrderNo());
    }

    @Test
    public void queriesAnswerWithTheirBroadcasts() {
        login("100001");
        // Relies on account 100001 already holding a partly filled buy of 700 with 200 filled.
        OrderStatusItem partlyFilled = order("700", "PEX");
        assertEquals(200, partlyFilled.getFilledQuantity());
        assertTrue(partlyFilled.isBuy());

        Intent details = send("EBROKER_ORDER_DETAILS_REQUEST", "EBROKER_ORDER_DETAILS_RESPONSE", "100", partlyFilled.getOrderNo());
        OrderDetails order = (OrderDetails) details.getSerializableExtra("order_details");
        assertEquals("700", order.getProductCode());
        assertEquals(1, order.getTrades().getRowCount());

        Intent positionReply = send("EBROKER_POSITION_REQUEST", "EBROKER_POSITION_RESPONSE");
        // The service addresses its reply to the app's package.
        assertEquals(app.getPackageName(), positionReply.getPackage());
        Position position = (Position) positionReply.getSerializableExtra("position");
        assertEquals(4, position.getRowCount());
        assertEquals("VB01100001", send("EBROKER_BCAN_REQUEST", "EBROKER_BCAN_RESPONSE").getStringExtra("bcan"));

        // A request that fails comes back as TOPTRADER_ERROR, not as its own response action.
        // Order number 1 gives SEE550.
        assertError("SEE550", send("EBROKER_ORDER_DETAILS_REQUEST", "TOPTRADER_ERROR", "100", "1"));
    }

    @Test
    public void anAccountWithoutHoldingsGetsAPositionResponseWithError130() {
        login("100011");
        Position position = (Position) send("EBROKER_POSITION_REQUEST", "EBROKER_POSITION_RESPONSE").getSerializableExtra("position");
        // An empty account still gets EBROKER_POSITION_RESPONSE. Its error code 130 is carried
        // inside the Position, read through QueryRequest.
        assertEquals("130", ((QueryRequest) position).getErrorCode());
    }

    @Test
    public void queriesOfAnUnverifiedLoginGiveTheError() {
        login("100005");
        // Account 100005 needs the second password first. Once that is accepted in the session
        // test below, the same cash request succeeds.
        assertError("SEE523", send("EBROKER_CASH_REQUEST", "TOPTRADER_ERROR"));
    }

    @Test
    public void changePassword() {
        login("100001");
        // Without the "message" extra, which holds the new password, the change is refused with
        // SEE561.
        assertError("SEE561", send("EBROKER_CHANGE_PASSWORD_REQUEST", "TOPTRADER_ERROR"));
        Intent done = send("EBROKER_CHANGE_PASSWORD_REQUEST", "EBROKER_CHANGE_PASSWORD_RESPONSE", "message", "newpass1");
        assertNull(done.getStringExtra("error_code"));
        // the kept password is the old one now
        assertError("SEE560", send("EBROKER_CHANGE_PASSWORD_REQUEST", "TOPTRADER_ERROR", "message", "newpass2"));
    }

    @Test
    public void sessionWithTheEncryptedPasswordThenTheSecondPassword() {
        login("100005");
        String sessionId = state.getSessionId();
        state.setSessionId("ended");
        // An ended session id gives SEE521, and a wrong kept password gives SEE100. Both are
        // restored before the next step.
        assertError("SEE521", send("TOPTRADER_GETSESSION", "TOPTRADER_ERROR"));
        state.setSessionId(sessionId);
        state.setPassword("wrong");
        assertError("SEE100", send("TOPTRADER_GETSESSION", "TOPTRADER_ERROR"));
        state.setPassword("pass1234");
        // 515, 516 and 500 keep the session silently; the login screen's resume answers from it
        assertNull(send(1000, "EBROKER_LOGIN_RESUME", "EBROKER_LOGIN_SUCCESS"));
        // Sent without waiting, because a successful GETSESSION answers with no broadcast. The
        // loop below then polls the resume for up to 100 × 150 ms.
        app.sendBroadcast(new Intent(ACTION + "TOPTRADER_GETSESSION"));
        Intent resumed = null;
        for (int i = 0; resumed == null && i < 100; i++) {
            resumed = send(150, "EBROKER_LOGIN_RESUME", "EBROKER_LOGIN_SUCCESS");
        }
        assertNotNull(resumed);

        state.setSecondPassword("13572460");
        // A wrong second password gives SEE101. The right one brings TOPTRADER_LOGIN_SUCCESS and
        // sets the trade account id to 100005.
        assertError("SEE101", send("TOPTRADER_SECOND_PASSWORD", "TOPTRADER_ERROR"));
        state.setSecondPassword("13572468");
        send("TOPTRADER_SECOND_PASSWORD", "TOPTRADER_LOGIN_SUCCESS");
        assertEquals("100005", state.getTradeAccountId());
        send("EBROKER_CASH_REQUEST", "EBROKER_CASH_RESPONSE");
        logOut("TOPTRADER_LOGOUT");
    }

    @Test
    public void errorTextsInTheChosenLanguage() {
        login("100001");
        LanguageSettings language = SettingsHelper.loadLanguageSettings(app);
        language.setLanguage(2);
        SettingsHelper.saveLanguageSettings(app, language);
        // Sent before the request, so the service handles the language change when send first
        // idles the looper.
        app.sendBroadcast(new Intent(ACTION + "EBROKER_CHANGE_LANGUAGE").setPackage(app.getPackageName()));
        Intent error = send("EBROKER_ORDER_DETAILS_REQUEST", "TOPTRADER_ERROR", "100", "1");
        // The same request that gave SEE550 above now brings its message in language 2.
        assertEquals("找不到訂單", error.getStringExtra("error_message"));
    }

    @Test
    public void ticksCheckSessionEveryTenSecondsAndLogsOut() {
        login("100001");
        // Cleared so that only broadcasts from the idling below are counted.
        received.clear();
        // Nothing is broadcast after 9 s; one more second makes 10, and CHECK_SESSION follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ACTION + "CHECK_SESSION", received.get(0).getAction());
        logOut("EBROKER_LOGOUT");
    }

    private void logOut(String action) {
        // TOPTRADER_LOGOUT and EBROKER_LOGOUT, each with flag true, must both stop the service and
        // disconnect the shared client.
        app.sendBroadcast(new Intent(ACTION + action).putExtra("flag", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(EnterpriseBaseActivity.getSharedClient().isConnected());
    }
}
