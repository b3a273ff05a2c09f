// A stand-in for the broker's trading server, for tests and runs on this machine: its in-memory
// state (accounts, sessions, orders, positions, cash, cash in/out, IPO offers and applications),
// seeded from seed.txt, and the work of each request type that app.protocol's TradingRequests sends.
package trading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The trading server's state and the handling of each request by its name. All access goes
 * through the synchronized {@link #handle}.
 */
final class Ledger {

    /** The request names this server answers (those that TradingRequests registers). */
    static final Set<String> NAMES = Set.of("getSpreadTable", "loginAuthen", "secLoginAuthen", "PlaceOrder",
            "UpdateOrder", "CancelOrder", "getSingleOrder", "getTodayOrder", "getCashInfo",
            "getCashInfoByCurrency", "getPosition", "ExchangeEnq", "getCurrencyRateEnq", "changePassword",
            "sessionCheck", "cashIn", "cashOut", "cashIo", "IPOMasterEnq", "IPOAdd", "IPOEnq", "IPOCancel",
            "loginChallenge", "secLoginChallenge", "clientInfo");

    /** Brokerage and fees of a trade, as a fraction of its value. */
    private static final double CHARGE_RATE = 0.001;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Product {
        String code, name, exchange, currency;
        long lot;
        double price;
    }

    private static final class Holding {
        long quantity;
        double averagePrice;
    }

    private static final class Order {
        String id, product, type, status, time, rejectReason = "";
        char side;
        double price;
        long quantity, executed;
        final List<String[]> trades = new ArrayList<>();

        boolean isOpen() {
            return "Q".equals(status) || "PEX".equals(status);
        }

        long outstanding() {
            return isOpen() ? quantity - executed : 0;
        }
    }

    private static final class Account {
        final Map<String, String> attrs = new HashMap<>();
        final Map<String, Double> cash = new LinkedHashMap<>();
        final Map<String, Holding> holdings = new LinkedHashMap<>();
        final List<Order> orders = new ArrayList<>();
        final List<String[]> cashTransactions = new ArrayList<>();
        final List<String[]> applications = new ArrayList<>();
        String session, lastLogin = "";
        boolean verified;
        /** The salt and challenge of the last 516 (login) and 523 (second login), until answered. */
        String[] challenge, secondChallenge;

        String get(String key) {
            return attrs.getOrDefault(key, "");
        }
    }

    private final Map<String, Double> rates = new LinkedHashMap<>();
    private final Map<String, String[]> exchanges = new LinkedHashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final List<String> spreads = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Set<String> replacedSessions = new LinkedHashSet<>();
    private final Map<String, String[]> offers = new LinkedHashMap<>();
    private String baseCurrency = "HKD";
    private int orderSeq = 100000, tradeSeq = 500000, cashSeq = 300000, applicationSeq = 700000;

    // ---- seeding

    static Ledger load() {
        try (InputStream in = Ledger.class.getResourceAsStream("/trading/seed.txt")) {
            if (in == null) {
                throw new IllegalStateException("/trading/seed.txt is not on the class path");
            }
            Ledger ledger = new Ledger();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Map<String, String> defaults = new HashMap<>();
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    ledger.seed(line.trim().split("\\|", -1), defaults);
                }
            }
            return ledger;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void seed(String[] c, Map<String, String> defaults) {
        for (int i = 1; i < c.length; i++) {
            c[i] = relativeDate(c[i].trim());
        }
        switch (c[0]) {
            case "rate":
                rates.put(c[1], Double.parseDouble(c[2]));
                if ("Y".equals(c[3])) {
                    baseCurrency = c[1];
                }
                break;
            case "exchange":
                exchanges.put(c[1], new String[] {c[2], c[3]});
                break;
            case "product":
                Product p = new Product();
                p.code = c[1];
                p.name = c[2];
                p.exchange = c[3];
                p.lot = Long.parseLong(c[4]);
                p.price = Double.parseDouble(c[5]);
                p.currency = c[6];
                products.put(p.code.toUpperCase(), p);
                break;
            case "spread":
                spreads.add(c[1] + "\t" + c[2] + "\t" + c[3]);
                break;
            case "defaults":
                defaults.putAll(pairs(c));
                break;
            case "account":
                Account a = new Account();
                a.attrs.putAll(defaults);
                a.attrs.putAll(pairs(c));
                accounts.put(a.get("id").toUpperCase(), a);
                break;
            case "cash":
                accounts.get(c[1].toUpperCase()).cash.put(c[2], Double.parseDouble(c[3]));
                break;
            case "position":
                Holding h = new Holding();
                h.quantity = Long.parseLong(c[3]);
                h.averagePrice = Double.parseDouble(c[4]);
                accounts.get(c[1].toUpperCase()).holdings.put(c[2], h);
                break;
            case "order":
                Order o = newOrder(products.get(c[2]), c[3].charAt(0), Double.parseDouble(c[4]), Long.parseLong(c[5]), c[7]);
                o.executed = Long.parseLong(c[6]);
                if (o.executed > 0) {
                    o.trades.add(trade(o.price, o.executed));
                }
                o.status = c.length > 8 ? c[8] : o.executed == 0 ? "Q" : o.executed < o.quantity ? "PEX" : "FEX";
                o.rejectReason = c.length > 9 ? c[9] : "";
                accounts.get(c[1].toUpperCase()).orders.add(o);
                break;
            case "cashio":
                LocalDateTime when = LocalDate.now().plusDays(Long.parseLong(c[5])).atTime(10, 0);
                accounts.get(c[1].toUpperCase()).cashTransactions.add(cashRow(c[2], c[3], Double.parseDouble(c[4]), c[6], c[7], c[8], when));
                break;
            case "ipo":
                String[] offer = new String[21];
                Arrays.fill(offer, "");
                System.arraycopy(c, 1, offer, 1, Math.min(20, c.length - 1));
                offers.put(offer[1].toUpperCase(), offer);
                break;
            default:
                throw new IllegalStateException("Unknown seed record: " + c[0]);
        }
    }

    private static Map<String, String> pairs(String[] cells) {
        Map<String, String> map = new HashMap<>();
        for (int i = 1; i < cells.length; i++) {
            int eq = cells[i].indexOf('=');
            map.put(cells[i].substring(0, eq).trim(), relativeDate(cells[i].substring(eq + 1).trim()));
        }
        return map;
    }

    private static String relativeDate(String value) {
        if (value.matches("today[+-]\\d+")) {
            return LocalDate.now().plusDays(Long.parseLong(value.substring(5).replace("+", ""))).format(DATE);
        }
        return value;
    }

    // ---- requests

    synchronized Reply handle(String name, Map<String, String> f) {
        if ("getSpreadTable".equals(name)) {
            return Reply.ok().row(spreads.toArray(new String[0]));
        } else if ("loginAuthen".equals(name) && !f.containsKey("enc_password")) {
            return login(f);
        } else if ("changePassword".equals(name)) {
            // 513: the account code and the old password identify the user, whatever session it names
            Account a = accounts.get(f.getOrDefault("client_acc_code", "").trim().toUpperCase());
            return a == null ? Reply.error("SEE100", "Invalid user ID or password") : changePassword(a, f);
        }
        String sessionId = f.getOrDefault("session_id", "");
        Account a = sessions.get(sessionId);
        if (a == null) {
            return replacedSessions.contains(sessionId)
                    ? Reply.error("SEE520", "Another user login this account!")
                    : Reply.error("SEE521", "Invalid session, please login again");
        }
        String code = f.getOrDefault("client_acc_code", "").trim();
        if (!code.isEmpty() && !code.equalsIgnoreCase(a.get("id"))) {
            return Reply.error("SEE522", "The account does not match the session");
        }
        if ("sessionCheck".equals(name)) {
            return Reply.ok().row(sessionId);
        } else if ("loginChallenge".equals(name)) {
            return challenge(a, f, false);
        } else if ("loginAuthen".equals(name)) {
            return challengedLogin(a, f);
        } else if ("secLoginChallenge".equals(name)) {
            return challenge(a, f, true);
        } else if ("secLoginAuthen".equals(name)) {
            return secondLogin(a, f);
        } else if (!a.verified) {
            return Reply.error("SEE523", "The second authentication of this login is not completed");
        }
        switch (name) {
            case "PlaceOrder": return placeOrder(a, f);
            case "UpdateOrder": return updateOrder(a, f);
            case "CancelOrder": return cancelOrder(a, f);
            case "getTodayOrder": return todayOrders(a, f);
            case "getSingleOrder": return singleOrder(a, f);
            case "getCashInfo": return cashInfo(a);
            case "getCashInfoByCurrency": return cashByCurrency(a);
            case "getPosition": return positions(a);
            case "ExchangeEnq": return exchangeList();
            case "getCurrencyRateEnq": return currencyRates();
            case "changePassword": return changePassword(a, f);
            case "cashIn": return cashInOut(a, f, "IN");
            case "cashOut": return cashInOut(a, f, "OUT");
            case "cashIo": return cashHistory(a, f);
            case "IPOMasterEnq": return ipoOffers();
            case "IPOAdd": return ipoApply(a, f);
            case "IPOEnq": return ipoApplications(a);
            case "IPOCancel": return ipoCancel(a, f);
            case "clientInfo": return clientInfo(a, f);
            default: return Reply.error("SEE599", "Unsupported request " + name);
        }
    }

    private Reply login(Map<String, String> f) {
        Account a = accounts.get(f.getOrDefault("client_acc_code", "").trim().toUpperCase());
        if (a == null || !a.get("password").equals(f.get("password"))) {
            return Reply.error("SEE100", "Invalid user ID or password");
        }
        if (a.session != null) {
            sessions.remove(a.session);
            replacedSessions.add(a.session);
        }
        a.session = randomHex(16);
        a.verified = a.get("auth").isEmpty();
        sessions.put(a.session, a);
        Reply reply = Reply.ok().row(loginRow(a));
        a.lastLogin = LocalDateTime.now().format(TIME);
        return reply;
    }

    private String[] loginRow(Account a) {
        return new String[] {a.get("id"), a.get("auth"), a.lastLogin, a.get("server"),
                a.attrs.getOrDefault("mdpUser", a.get("id")), a.get("mdfPassword"), a.session, a.get("tradeTypes"),
                a.get("prefix"), a.get("order"), a.get("name"), a.get("clientType"), a.get("registration"),
                baseCurrency, a.get("lang"), a.get("branch"), a.get("broker"), a.get("email"), a.get("phone"),
                a.get("type"), a.get("expiry"), a.get("reminder"), a.get("reminderOption"), "", "", "", "", "",
                "name=" + a.get("name") + ";branch=" + a.get("branch") + ";broker=" + a.get("broker") + ";lang=" + a.get("lang")};
    }

    /** 516 and 523: a salt and a challenge, which the next 500 or 524 of the session answers (see answer). */
    private Reply challenge(Account a, Map<String, String> f, boolean second) {
        Reply refused = second ? secondAuthRefused(a) : null;
        if (refused != null) {
            return refused;
        } else if (!second && !f.getOrDefault("timestamp", "").trim().matches("\\d{14}")) {
            return Reply.error("SEE105", "Invalid request time, use yyyyMMddHHmmss");
        }
        String[] challenge = {randomHex(8), randomHex(16)};
        if (second) {
            a.secondChallenge = challenge;
        } else {
            a.challenge = challenge;
        }
        return Reply.ok().row(challenge);
    }

    /** 500 after 516: the password answers the session's challenge; the session stays as it is. */
    private Reply challengedLogin(Account a, Map<String, String> f) {
        String[] challenge = a.challenge;
        a.challenge = null;
        if (challenge == null) {
            return Reply.error("SEE104", "No login challenge for this session");
        } else if (!answer(a.get("password"), challenge).equals(f.get("enc_password"))) {
            return Reply.error("SEE100", "Invalid user ID or password");
        }
        Reply reply = Reply.ok().row(loginRow(a));
        a.lastLogin = LocalDateTime.now().format(TIME);
        return reply;
    }

    /**
     * The client's answer to a challenge, as app.util.PasswordEncrypter makes it (mode 2): HMAC-SHA256
     * of the password keyed by salt + challenge, in lower-case hex.
     */
    private static String answer(String password, String[] challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((challenge[0] + challenge[1]).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** Why the account has no second login to make, or null when it has one. */
    private static Reply secondAuthRefused(Account a) {
        String auth = a.get("auth").toUpperCase();
        if (auth.equals("A")) {
            return Reply.error("SEE102", "The second password must be changed before login");
        } else if (!auth.equals("E") && !auth.equals("S") && !auth.equals("T") && !auth.equals("P")) {
            return Reply.error("SEE103", "No second authentication is needed for this account");
        }
        return null;
    }

    /**
     * 524: the one-time password (E, S, T) or the asked digits of the second password (P) as the
     * token; or, after a 523, the answer (enc_password) to its challenge with the one-time password
     * (E, S, T) or the whole second password (P).
     */
    private Reply secondLogin(Account a, Map<String, String> f) {
        Reply refused = secondAuthRefused(a);
        if (refused != null) {
            return refused;
        }
        boolean otp = !a.get("auth").equalsIgnoreCase("P");
        String expected = a.get("prefix") + (otp ? a.get("otp") : secondPasswordDigits(a.get("second"), a.get("order")));
        String[] challenge = a.secondChallenge;
        a.secondChallenge = null;
        boolean valid = !f.containsKey("enc_password") ? expected.equals(f.getOrDefault("token", ""))
                : challenge != null && answer(otp ? expected : a.get("second"), challenge).equals(f.get("enc_password"));
        if (!valid) {
            return Reply.error("SEE101", otp ? "Invalid one-time password" : "Invalid second password");
        }
        a.verified = true;
        return Reply.ok().row(loginRow(a));
    }

    /** The digits the client asks for, in the order of their positions (F n: n-th, L n: n-th from the end). */
    private static String secondPasswordDigits(String second, String order) {
        Set<Integer> positions = new TreeSet<>();
        for (int i = 0; i + 1 < order.length(); i += 2) {
            int n = order.charAt(i + 1) - '0';
            positions.add(Character.toUpperCase(order.charAt(i)) == 'L' ? second.length() + 1 - n : n);
        }
        StringBuilder digits = new StringBuilder();
        for (int position : positions) {
            digits.append(second.charAt(position - 1));
        }
        return digits.toString();
    }

    // ---- orders

    private Order newOrder(Product p, char side, double price, long quantity, String type) {
        Order o = new Order();
        o.id = String.valueOf(++orderSeq);
        o.product = p.code;
        o.side = side;
        o.price = price;
        o.quantity = quantity;
        o.type = type;
        o.status = "Q";
        o.time = LocalDateTime.now().format(TIME);
        return o;
    }

    private String[] trade(double price, long quantity) {
        return new String[] {"", String.valueOf(++tradeSeq), num(price), String.valueOf(quantity),
                LocalDateTime.now().format(TIME), num(money(price * quantity * CHARGE_RATE))};
    }

    private Reply placeOrder(Account a, Map<String, String> f) {
        Product p = products.get(f.getOrDefault("product_code", "").trim().toUpperCase());
        String side = f.getOrDefault("bs_flag", "").trim().toUpperCase();
        String type = f.getOrDefault("order_type", "").trim().toUpperCase();
        type = type.isEmpty() ? "L" : type;
        long quantity = parseLong(f.get("qty"));
        double price = "A".equals(type) && p != null ? p.price : parseDouble(f.get("price"));
        if (p == null) {
            return Reply.error("SEE530", "Unknown product");
        } else if (!side.equals("B") && !side.equals("S")) {
            return Reply.error("SEE530", "The buy/sell flag must be B or S");
        }
        try {
            if (date(f.get("gtd_date"), LocalDate.MAX).isBefore(LocalDate.now())) {
                return Reply.error("SEE533", "The good-till date is past");
            }
        } catch (DateTimeParseException e) {
            return Reply.error("SEE533", "Invalid good-till date, use yyyy-MM-dd or yyyyMMdd");
        }
        Reply invalid = checkOrder(a, p, side.charAt(0), price, quantity, quantity, null);
        if (invalid != null) {
            return invalid;
        }
        Order o = newOrder(p, side.charAt(0), price, quantity, type);
        a.orders.add(o);
        match(a, o);
        return Reply.ok().row(o.id, o.status);
    }

    /** Checks an order's price, quantity and the cash or holding it needs; null when it may go. */
    private Reply checkOrder(Account a, Product p, char side, double price, long quantity, long outstanding, Order replaced) {
        if (quantity <= 0 || quantity % p.lot != 0) {
            return Reply.error("SEE531", "The quantity must be a positive multiple of the lot size " + p.lot);
        } else if (price <= 0) {
            return Reply.error("SEE532", "The price must be above zero");
        } else if (side == 'B' && price * outstanding * (1 + CHARGE_RATE) > buyingPower(a, p.currency, replaced) + 1e-6) {
            return Reply.error("SEE540", "Insufficient cash");
        } else if (side == 'S' && outstanding > sellable(a, p.code, replaced)) {
            return Reply.error("SEE541", "Insufficient holding");
        }
        return null;
    }

    /** Fills an open order at the market price when its price reaches the market. */
    private void match(Account a, Order o) {
        Product p = products.get(o.product.toUpperCase());
        long quantity = o.outstanding();
        if (quantity <= 0 || (o.side == 'B' ? o.price < p.price : o.price > p.price)) {
            return;
        }
        String[] trade = trade(p.price, quantity);
        o.trades.add(trade);
        o.executed += quantity;
        o.status = "FEX";
        double value = money(p.price * quantity), charge = Double.parseDouble(trade[5]);
        Holding h = a.holdings.computeIfAbsent(p.code, k -> new Holding());
        if (o.side == 'B') {
            h.averagePrice = (h.averagePrice * h.quantity + value) / (h.quantity + quantity);
            h.quantity += quantity;
            a.cash.merge(p.currency, -(value + charge), Double::sum);
        } else {
            h.quantity -= quantity;
            a.cash.merge(p.currency, value - charge, Double::sum);
        }
        a.cash.put(p.currency, money(a.cash.get(p.currency)));
    }

    private Order findOrder(Account a, Map<String, String> f) {
        String id = f.getOrDefault("order_no", "").trim();
        for (Order o : a.orders) {
            if (o.id.equals(id)) {
                return o;
            }
        }
        return null;
    }

    private Reply updateOrder(Account a, Map<String, String> f) {
        Order o = findOrder(a, f);
        if (o == null) {
            return Reply.error("SEE550", "Order not found");
        } else if (!o.isOpen()) {
            return Reply.error("SEE551", "The order cannot be modified in status " + o.status);
        }
        Product p = products.get(o.product.toUpperCase());
        double price = parseDouble(f.get("price"));
        price = price > 0 ? price : o.price;
        long quantity = f.getOrDefault("qty", "").isBlank() ? o.quantity : parseLong(f.get("qty"));
        if (quantity <= o.executed) {
            return Reply.error("SEE531", "The quantity must be above the executed quantity " + o.executed);
        }
        Reply invalid = checkOrder(a, p, o.side, price, quantity, quantity - o.executed, o);
        if (invalid != null) {
            return invalid;
        }
        o.price = price;
        o.quantity = quantity;
        match(a, o);
        return Reply.ok().row("Success", o.id);
    }

    private Reply cancelOrder(Account a, Map<String, String> f) {
        Order o = findOrder(a, f);
        if (o == null) {
            return Reply.error("SEE550", "Order not found");
        } else if (!o.isOpen()) {
            return Reply.error("SEE551", "The order cannot be cancelled in status " + o.status);
        }
        o.status = "CAN";
        return Reply.ok().row("Success", o.id);
    }

    private String[] orderRow(Order o) {
        Product p = products.get(o.product.toUpperCase());
        double value = 0;
        for (String[] t : o.trades) {
            value += Double.parseDouble(t[2]) * Long.parseLong(t[3]);
        }
        String[] r = blank(18);
        r[0] = o.product;
        r[1] = String.valueOf(o.side);
        r[2] = num(o.price);
        r[3] = String.valueOf(o.quantity);
        r[4] = String.valueOf(o.outstanding());
        r[5] = String.valueOf(o.executed);
        r[6] = o.executed > 0 ? num(value / o.executed) : "0";
        r[7] = o.status;
        r[8] = p.exchange;
        r[9] = o.id;
        r[10] = o.type;
        r[11] = o.time;
        r[12] = o.rejectReason;
        r[13] = p.name;
        r[14] = String.valueOf(p.lot);
        r[16] = Reply.table(o.trades);
        return r;
    }

    private Reply todayOrders(Account a, Map<String, String> f) {
        String status = f.getOrDefault("order_status", "").trim();
        Reply reply = Reply.ok();
        for (Order o : a.orders) {
            if (status.isEmpty() || status.equalsIgnoreCase("ALL") || status.equalsIgnoreCase(o.status)) {
                reply.row(orderRow(o));
            }
        }
        return reply;
    }

    private Reply singleOrder(Account a, Map<String, String> f) {
        Order o = findOrder(a, f);
        return o == null ? Reply.error("SEE550", "Order not found") : Reply.ok().row(orderRow(o));
    }

    // ---- cash and positions

    /** The cash of a currency that open buy orders and IPO applications do not hold. */
    private double availableCash(Account a, String currency, Order except) {
        double held = 0;
        for (Order o : a.orders) {
            if (o != except && o.side == 'B' && currency.equals(products.get(o.product.toUpperCase()).currency)) {
                held += o.price * o.outstanding() * (1 + CHARGE_RATE);
            }
        }
        for (String[] app : a.applications) {
            if ("Applied".equals(app[7]) && currency.equals(app[6])) {
                held += Double.parseDouble(app[5]);
            }
        }
        return money(a.cash.getOrDefault(currency, 0.0) - held);
    }

    /** Available cash, plus the credit limit for the base currency. */
    private double buyingPower(Account a, String currency, Order except) {
        return availableCash(a, currency, except) + (currency.equals(baseCurrency) ? parseDouble(a.get("limit")) : 0);
    }

    private long sellable(Account a, String product, Order except) {
        Holding h = a.holdings.get(product);
        long quantity = h == null ? 0 : h.quantity;
        for (Order o : a.orders) {
            if (o != except && o.side == 'S' && o.product.equals(product)) {
                quantity -= o.outstanding();
            }
        }
        return quantity;
    }

    private Reply cashInfo(Account a) {
        double total = 0, available = 0, marketValue = 0;
        for (Map.Entry<String, Double> e : a.cash.entrySet()) {
            total += e.getValue() * rate(e.getKey());
            available += availableCash(a, e.getKey(), null) * rate(e.getKey());
        }
        for (Map.Entry<String, Holding> e : a.holdings.entrySet()) {
            Product p = products.get(e.getKey().toUpperCase());
            marketValue += e.getValue().quantity * p.price * rate(p.currency);
        }
        double limit = parseDouble(a.get("limit"));
        String[] r = blank(23);
        r[0] = num(money(total));
        r[1] = num(money(available));
        r[2] = "0";
        r[3] = num(money(marketValue));
        r[4] = "0";
        r[5] = baseCurrency;
        r[7] = num(money(total + limit));
        r[8] = num(money(total - available));
        r[9] = num(money(available + limit));
        r[13] = num(limit);
        return Reply.ok().row(r);
    }

    private Reply cashByCurrency(Account a) {
        String today = LocalDate.now().format(DATE);
        Reply reply = Reply.ok();
        for (Map.Entry<String, Double> e : a.cash.entrySet()) {
            String currency = e.getKey();
            double netTrade = 0, withdrawals = 0;
            for (Order o : a.orders) {
                if (currency.equals(products.get(o.product.toUpperCase()).currency)) {
                    for (String[] t : o.trades) {
                        double value = Double.parseDouble(t[2]) * Long.parseLong(t[3]), charge = Double.parseDouble(t[5]);
                        netTrade += o.side == 'B' ? -(value + charge) : value - charge;
                    }
                }
            }
            for (String[] tx : a.cashTransactions) {
                if (currency.equals(tx[2]) && tx[8].startsWith(today) && tx[3].startsWith("-")) {
                    withdrawals -= Double.parseDouble(tx[3]);
                }
            }
            String[] r = blank(15);
            r[1] = currency;
            r[2] = num(rate(currency));
            r[3] = num(availableCash(a, currency, null));
            r[4] = num(e.getValue());
            r[5] = "0";
            r[6] = num(money(netTrade));
            r[7] = num(money(withdrawals));
            r[8] = "0";
            r[9] = num(money(e.getValue() * rate(currency)));
            reply.row(r);
        }
        return reply;
    }

    /** 509: the holdings; error 130 when there are none. */
    private Reply positions(Account a) {
        Reply reply = Reply.ok();
        boolean any = false;
        for (Map.Entry<String, Holding> e : a.holdings.entrySet()) {
            Product p = products.get(e.getKey().toUpperCase());
            if (e.getValue().quantity > 0) {
                any = true;
                reply.row(p.exchange, p.code, p.name, String.valueOf(e.getValue().quantity),
                        num(e.getValue().averagePrice), num(p.price));
            }
        }
        return any ? reply : Reply.error("130", "No position");
    }

    private Reply exchangeList() {
        Set<String> codes = new LinkedHashSet<>();
        for (Product p : products.values()) {
            codes.add(p.exchange);
        }
        Reply reply = Reply.ok();
        for (String code : codes) {
            String[] names = exchanges.getOrDefault(code, new String[] {code, code});
            reply.row("", code, names[0], names[1], "", "");
        }
        return reply;
    }

    private Reply currencyRates() {
        Reply reply = Reply.ok();
        for (Map.Entry<String, Double> e : rates.entrySet()) {
            reply.row("", e.getKey(), num(e.getValue()), e.getKey().equals(baseCurrency) ? "Y" : "N", "", "");
        }
        return reply;
    }

    private double rate(String currency) {
        return rates.getOrDefault(currency, 1.0);
    }

    private Reply changePassword(Account a, Map<String, String> f) {
        String newPassword = f.getOrDefault("new_pwd", "");
        if (!f.getOrDefault("pwd_type", "Internet").equalsIgnoreCase("Internet")) {
            return Reply.error("SEE562", "Only the login (Internet) password can be changed");
        } else if (!a.get("password").equals(f.get("old_pwd"))) {
            return Reply.error("SEE560", "The old password is incorrect");
        } else if (newPassword.isBlank()) {
            return Reply.error("SEE561", "The new password is empty");
        }
        a.attrs.put("password", newPassword);
        return Reply.ok().row("Success");
    }

    /** 603: the client's BCAN (the seed's bcan, else broker code and account id). */
    private Reply clientInfo(Account a, Map<String, String> f) {
        if (!"LoadAccountBCAN".equals(f.get("action"))) {
            return Reply.error("SEE599", "Unsupported action " + f.getOrDefault("action", ""));
        }
        return Reply.ok().row(a.get("id"), a.attrs.getOrDefault("bcan", a.get("broker") + a.get("id")));
    }

    // ---- cash in and out

    private String[] cashRow(String kind, String currency, double amount, String remark, String bank, String bankAccount,
            LocalDateTime when) {
        String id = String.valueOf(++cashSeq);
        return new String[] {"", id, currency, num(kind.equals("OUT") ? -amount : amount), "Completed", remark, bank,
                bankAccount, when.format(TIME), when.format(TIME), (kind.equals("OUT") ? "WD" : "DP") + id};
    }

    private Reply cashInOut(Account a, Map<String, String> f, String kind) {
        String currency = f.getOrDefault("ccy", "").trim().toUpperCase();
        currency = currency.isEmpty() ? baseCurrency : currency;
        double amount = money(parseDouble(f.get("amount")));
        if (!rates.containsKey(currency)) {
            return Reply.error("SEE570", "Unknown currency " + currency);
        } else if (amount <= 0) {
            return Reply.error("SEE571", "The amount must be above zero");
        } else if (kind.equals("OUT") && amount > availableCash(a, currency, null)) {
            return Reply.error("SEE540", "Insufficient cash");
        }
        a.cash.put(currency, money(a.cash.getOrDefault(currency, 0.0) + (kind.equals("OUT") ? -amount : amount)));
        String[] row = cashRow(kind, currency, amount, f.getOrDefault("remark", ""), f.getOrDefault("bank_code", ""),
                f.getOrDefault("bank_acc", ""), LocalDateTime.now());
        a.cashTransactions.add(row);
        return Reply.ok().row("Success", row[1]);
    }

    private Reply cashHistory(Account a, Map<String, String> f) {
        LocalDate from, to;
        try {
            from = date(f.get("fromDate"), LocalDate.MIN);
            to = date(f.get("toDate"), LocalDate.MAX);
        } catch (DateTimeParseException e) {
            return Reply.error("SEE580", "Invalid date, use yyyy-MM-dd or yyyyMMdd");
        }
        Reply reply = Reply.ok();
        for (String[] tx : a.cashTransactions) {
            LocalDate day = LocalDate.parse(tx[8].substring(0, 10));
            if (!day.isBefore(from) && !day.isAfter(to)) {
                reply.row(tx);
            }
        }
        return reply;
    }

    private static LocalDate date(String text, LocalDate absent) {
        if (text == null || text.isBlank()) {
            return absent;
        }
        text = text.trim();
        return LocalDate.parse(text, text.contains("-") ? DATE : DateTimeFormatter.BASIC_ISO_DATE);
    }

    // ---- IPO

    /** An offer's status from its dates: Coming, Open or Closed. */
    private static String offerStatus(String[] offer) {
        String today = LocalDate.now().format(DATE);
        return today.compareTo(offer[8]) < 0 ? "Coming" : today.compareTo(offer[9]) > 0 ? "Closed" : "Open";
    }

    private Reply ipoOffers() {
        Reply reply = Reply.ok();
        for (String[] offer : offers.values()) {
            String[] r = offer.clone();
            r[18] = offerStatus(offer);
            reply.row(r);
        }
        return reply;
    }

    private Reply ipoApply(Account a, Map<String, String> f) {
        String[] offer = offers.get(f.getOrDefault("product_code", "").trim().toUpperCase());
        long quantity = parseLong(f.get("qty"));
        if (offer == null) {
            return Reply.error("SEE590", "No such IPO offer");
        } else if (!"Open".equals(offerStatus(offer))) {
            return Reply.error("SEE591", "The IPO offer is not open for application");
        }
        long lot = parseLong(offer[7]), min = parseLong(offer[14]), max = parseLong(offer[15]);
        if (quantity < Math.max(min, 1) || (max > 0 && quantity > max) || (lot > 0 && quantity % lot != 0)) {
            return Reply.error("SEE592", "The quantity must be a multiple of " + lot + " from " + min + " to " + max);
        }
        for (String[] app : a.applications) {
            if (app[1].equals(offer[1]) && "Applied".equals(app[7])) {
                return Reply.error("SEE593", "An application for this offer is already in");
            }
        }
        double amount = money(quantity * parseDouble(offer[6]));
        double deposit = money(amount + parseDouble(offer[13]));
        if (deposit > availableCash(a, offer[3], null)) {
            return Reply.error("SEE540", "Insufficient cash");
        }
        String id = String.valueOf(++applicationSeq);
        a.applications.add(new String[] {"", offer[1], id, String.valueOf(quantity), num(amount), num(deposit), offer[3],
                "Applied", LocalDateTime.now().format(TIME), "0", ""});
        return Reply.ok().row("Success", id);
    }

    private Reply ipoApplications(Account a) {
        Reply reply = Reply.ok();
        for (String[] app : a.applications) {
            reply.row(app);
        }
        return reply;
    }

    /** 609: the application id travels in order_no, the one field name for an id. */
    private Reply ipoCancel(Account a, Map<String, String> f) {
        String id = f.getOrDefault("order_no", "").trim();
        for (String[] app : a.applications) {
            if (app[2].equals(id)) {
                String[] offer = offers.get(app[1].toUpperCase());
                if (!"Applied".equals(app[7]) || offer == null || !"Open".equals(offerStatus(offer))) {
                    return Reply.error("SEE595", "The application cannot be cancelled");
                }
                app[7] = "Cancelled";
                return Reply.ok().row("Success", id);
            }
        }
        return Reply.error("SEE594", "Application not found");
    }

    // ---- values

    private static String[] blank(int columns) {
        String[] row = new String[columns];
        Arrays.fill(row, "");
        return row;
    }

    static String num(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static double money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static double parseDouble(String text) {
        try {
            double value = text == null || text.isBlank() ? 0 : Double.parseDouble(text.trim().replace(",", ""));
            return Double.isFinite(value) ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long parseLong(String text) {
        try {
            return text == null || text.isBlank() ? 0 : Long.parseLong(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
