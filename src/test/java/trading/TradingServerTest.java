package trading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.AccountInfo;
import app.CashResponse;
import app.CurrencyCashResponse;
import app.LoginResult;
import app.Message;
import app.OrderDetails;
import app.OrderPlacementConfirmation;
import app.OrderStatusList;
import app.Position;
import app.PositionResult;
import app.QueryRequest;
import app.StatusCheck;
import app.TradeInfo;
import app.protocol.request.TradingRequests;

import org.junit.Before;
import org.junit.Test;

/** Each request family through the protocol client, against the trading-server stand-in. */
public class TradingServerTest {

    private final TradingRequests client = new TradingRequests();
    private String session;

    @Before
    public void setUp() throws Exception {
        TradingServer.start().reset();
        client.setUrl("https://trade.broker.example:8443");
        client.setTimeout(10000L);
    }

    private Object call(int code, Object... fields) {
        final Object[] result = new Object[1];
        Message message = client.createMessage(new Message.Request() {
            @Override
            public void onResponse(Message m, Object response) {
                result[0] = response;
            }

            @Override
            public void onError(Message m, Object error) {
                result[0] = error;
            }
        });
        for (int i = 0; i < fields.length; i += 2) {
            message.put((Integer) fields[i], fields[i + 1]);
        }
        if (session != null) {
            message.put(54, session);
        }
        client.sendMessage((short) code, message);
        return result[0];
    }

    private LoginResult login(String account) {
        LoginResult result = (LoginResult) call(500, 0, account, 1, "pass1234", 2, "EN");
        session = result.getSessionId();
        return result;
    }

    private static <T> T ok(Object reply, Class<T> type) {
        assertFalse(String.valueOf(reply), ((QueryRequest) reply).hasError());
        return type.cast(reply);
    }

    @Test
    public void loginChecksThePasswordAndAnswersTheAccount() {
        QueryRequest wrong = (QueryRequest) call(500, 0, "100001", 1, "nope");
        assertEquals("SEE100", wrong.getErrorCode());

        LoginResult account = ok(login("100001"), LoginResult.class);
        assertEquals("100001", account.getAccountId());
        assertEquals("https://trade.broker.example:8443", account.getTradingServer());
        assertFalse(account.getSessionId().isEmpty());
        assertEquals("P", login("100005").getAuthMethod());
        assertEquals("F2L3", ((LoginResult) call(500, 0, "100005", 1, "pass1234")).getPasswordOrder());
    }

    @Test
    public void ordersArePlacedListedModifiedFilledAndCancelled() {
        login("100001");
        String orderId = ok(call(501, 151, "5", 101, "60", 102, "400", 150, "B", 152, "L"),
                OrderPlacementConfirmation.class).getOrderId();

        OrderStatusList orders = ok(call(504), OrderStatusList.class);
        boolean listed = false;
        for (int i = 0; i < orders.getRowCount(); i++) {
            orders.moveToRow(i);
            listed |= orderId.equals(orders.getOrderId()) && "Q".equals(orders.getStatus());
        }
        assertTrue(listed);

        assertTrue(ok(call(502, 100, orderId, 101, "63", 102, "400"), StatusCheck.class).isSuccess());
        OrderDetails details = ok(call(505, 100, orderId), OrderDetails.class);
        assertEquals("FEX", details.getStatus());
        assertEquals(400, details.getExecutedQuantity());
        assertEquals(1, details.getTrades().getRowCount());
        assertEquals(400, details.getTrades().getQuantity());

        String queued = ok(call(501, 151, "700", 101, "250", 102, "100", 150, "B", 152, "L"),
                OrderPlacementConfirmation.class).getOrderId();
        assertTrue(ok(call(503, 100, queued), StatusCheck.class).isSuccess());
        assertEquals("CAN", ok(call(505, 100, queued), OrderDetails.class).getStatus());
        assertEquals("SEE551", ((QueryRequest) call(503, 100, queued)).getErrorCode());
    }

    @Test
    public void cashAndPositionsFollowTheTrades() {
        login("100011");
        assertEquals("130", ((QueryRequest) call(509)).getErrorCode());
        double before = ok(call(507), CashResponse.class).getTotalCash();

        ok(call(501, 151, "2800", 101, "19", 102, "500", 150, "B", 152, "L"), OrderPlacementConfirmation.class);
        Position position = ok(call(509), Position.class);
        assertEquals(1, position.getRowCount());
        assertEquals("2800", position.getSymbol());
        assertEquals(500, position.getQuantity());
        assertTrue(ok(call(507), CashResponse.class).getTotalCash() < before);

        CurrencyCashResponse byCurrency = ok(call(508), CurrencyCashResponse.class);
        assertEquals("HKD", byCurrency.getCurrencyId());
        assertEquals("SEE541", ((QueryRequest) call(501, 151, "2800", 101, "19", 102, "1000", 150, "S", 152, "L")).getErrorCode());
    }

    @Test
    public void cashInAndOutAppearInTheHistory() {
        login("100011");
        ok(call(600, 601, "HKD", 602, "1000", 603, "in", 604, "004", 605, "111"), StatusCheck.class);
        ok(call(601, 601, "HKD", 602, "500", 603, "out", 604, "004", 605, "111"), StatusCheck.class);
        assertEquals("SEE540", ((QueryRequest) call(601, 601, "HKD", 602, "99999999")).getErrorCode());

        PositionResult history = ok(call(602), PositionResult.class);
        assertEquals(2, history.getRowCount());
        history.moveToRow(0);
        assertEquals("HKD", history.getCurrency());
    }

    @Test
    public void ipoOffersAreListedAppliedForAndCancelled() {
        login("100011");
        TradeInfo offers = ok(call(606), TradeInfo.class);
        assertEquals(3, offers.getRowCount());

        ok(call(607, 151, "6618", 102, "500"), StatusCheck.class);
        assertEquals("SEE591", ((QueryRequest) call(607, 151, "2015", 102, "100")).getErrorCode());
        AccountInfo applications = ok(call(608), AccountInfo.class);
        assertEquals(1, applications.getRowCount());
        assertEquals("6618", applications.getProductCode());

        ok(call(609, 100, applications.getApplicationId()), StatusCheck.class);
        assertEquals("Cancelled", ok(call(608), AccountInfo.class).getApplicationStatus());
    }
}
