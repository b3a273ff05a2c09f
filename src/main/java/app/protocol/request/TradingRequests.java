/*
 * Builds the table of trading requests: each response code is registered with a request name and
 * an integer reply shape, and every one is sent by POST. Before encrypting, each request sets the
 * cipher type and key property on its template. Field indexes resolve to wire names through one
 * shared switch, and response objects come from ResponseFactory, which has a case for every code
 * registered here.
 */
package app.protocol.request;

import app.model.ResponseFactory;
import app.protocol.ProtocolBase;
import app.protocol.RequestTemplate;
import app.QueryRequest;

/**
 * Request definitions of the trading protocol, registered by request type.
 */
public final class TradingRequests extends ProtocolBase {

    public TradingRequests() {
        // The integer is passed to RequestTemplate as replyShape; across the table it is 0, 1 or
        // 2, with 2 used only for getSingleOrder.
        register((short) 506, new ProtocolRequest("getSpreadTable", 0));
        // Both login requests, 500 and 524, get LoginAccount replies from the factory.
        register((short) 500, new ProtocolRequest("loginAuthen", 0));
        register((short) 524, new ProtocolRequest("secLoginAuthen", 0));
        register((short) 501, new ProtocolRequest("PlaceOrder", 0));
        register((short) 502, new ProtocolRequest("UpdateOrder", 0));
        register((short) 503, new ProtocolRequest("CancelOrder", 0));
        register((short) 505, new ProtocolRequest("getSingleOrder", 2));
        register((short) 504, new ProtocolRequest("getTodayOrder", 1));
        register((short) 507, new ProtocolRequest("getCashInfo", 0));
        register((short) 508, new ProtocolRequest("getCashInfoByCurrency", 1));
        register((short) 509, new ProtocolRequest("getPosition", 1));
        register((short) 510, new ProtocolRequest("ExchangeEnq", 1));
        register((short) 511, new ProtocolRequest("getCurrencyRateEnq", 1));
        // changePassword (513) maps to StatusResponse in ResponseFactory, so its reply is read
        // only as success or failure.
        register((short) 513, new ProtocolRequest("changePassword", 0));
        register((short) 515, new ProtocolRequest("sessionCheck", 0));
        // The two challenge requests, 516 and 523, both get ErrorNotice replies, which carry the
        // encrypted random and session values.
        register((short) 516, new ProtocolRequest("loginChallenge", 0));
        register((short) 523, new ProtocolRequest("secLoginChallenge", 0));
        register((short) 603, new ProtocolRequest("clientInfo", 0));
        register((short) 600, new ProtocolRequest("cashIn", 0));
        register((short) 601, new ProtocolRequest("cashOut", 0));
        register((short) 602, new ProtocolRequest("cashIo", 1));
        register((short) 606, new ProtocolRequest("IPOMasterEnq", 1));
        register((short) 607, new ProtocolRequest("IPOAdd", 0));
        register((short) 608, new ProtocolRequest("IPOEnq", 1));
        register((short) 609, new ProtocolRequest("IPOCancel", 0));
    }

    /**
     * Adds protocol-specific behavior to RequestTemplate: encryption settings, field naming and
     * response creation.
     */
    private final static class ProtocolRequest extends RequestTemplate {

        /**
         * Defaults the request method to POST, and every registration in the constructor uses this
         * form.
         */
        protected ProtocolRequest(String url, int replyShape) {
            this(url, "POST", replyShape);
        }

        protected ProtocolRequest(String url, String method, int replyShape) {
            super(url, method, replyShape);
        }

        /**
         * This override and setProperty below only delegate to RequestTemplate and add no
         * behavior.
         */
        @Override
        public void setCipher(String type) {
            super.setCipher(type);
        }

        @Override
        public void setProperty(String key, Object value) {
            super.setProperty(key, value);
        }

        @Override
        public String encrypt(String data) {
            // Every request of this protocol is encrypted with Blowfish/ECB and a fixed key.
            setCipher("BlowFishECB");
            // The key property is written on every call, so any value set earlier under
            // encryptionKey is replaced before super.encrypt runs.
            setProperty("encryptionKey", "ENCRYPTION_KEY_PLACEHOLDER");
            return super.encrypt(data);
        }

        /**
         * Some names repeat: 20 and 56 both give input_channel, 26 and 300 give old_pwd, and 27
         * and 301 give new_pwd, so a reverse lookup by name is ambiguous.
         */
        public String fieldName(int index) {
            switch (index) {
                case 0:
                    return "client_acc_code";
                case 1:
                    return "password";
                case 2:
                    return "lang";
                case 3:
                    return "exchange_code";
                case 20:
                    return "input_channel";
                case 29:
                    return "token";
                case 50:
                    return "log_login";
                case 51:
                    return "log_login_remark";
                case 54:
                    return "session_id";
                case 61:
                    return "aa_compatible_version";
                case 162:
                    return "enableApprovalWarning";
                case 200:
                    return "order_status";
                case 26:
                    return "old_pwd";
                case 27:
                    return "new_pwd";
                case 100:
                    return "order_no";
                case 101:
                    return "price";
                case 102:
                    return "qty";
                case 150:
                    return "bs_flag";
                case 151:
                    return "product_code";
                case 152:
                    return "order_type";
                case 153:
                    return "condition_code";
                case 154:
                    return "trigger_price";
                case 601:
                    return "ccy";
                case 602:
                    return "amount";
                case 603:
                    return "remark";
                case 604:
                    return "bank_code";
                case 605:
                    return "bank_acc";
                case 606:
                    return "fromDate";
                case 607:
                    return "toDate";
                case 608:
                    return "close_time";
                case 609:
                    return "loan_ratio";
                case 21:
                    return "timestamp";
                case 33:
                    return "action";
                case 34:
                    return "gtd_date";
                case 52:
                    return "pwd_type";
                case 55:
                    return "enc_password";
                case 56:
                    return "input_channel";
                case 300:
                    return "old_pwd";
                case 301:
                    return "new_pwd";
            }
            // Reached for any index without a case, for example 4 or 1000.
            return null;
        }

        @Override
        public QueryRequest createResponse(short code) {
            // Delegates to the shared factory, so each call returns a new response object, or null
            // for an unmapped code.
            return ResponseFactory.getInstance().createResponse(code);
        }

        @Override
        public String getFieldName(short token, int index) {
            // The token is ignored, so field names are the same for every request type; for
            // example, index 101 is price for both PlaceOrder and UpdateOrder.
            return fieldName(index);
        }
    }
}
