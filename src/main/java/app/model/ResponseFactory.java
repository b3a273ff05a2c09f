/*
 * Maps a numeric response code to a new, empty response object, which the protocol layer then
 * fills and reads. A single shared factory is created lazily on the first getInstance call and
 * reused afterwards. Several codes share a class, and a code with no case yields null, so callers
 * must handle a null response.
 */
package app.model;

import app.QueryRequest;
import app.ResponseSource;

/**
 * Provides the response object that parses the data of a given request type.
 */
public class ResponseFactory implements ResponseSource {

    /**
     * Holds the shared factory once getInstance has run, and is null until then.
     */
    private static ResponseSource instance;

    public static ResponseSource getInstance() {
        if (instance == null) {
            instance = new ResponseFactory();
        }
        return instance;
    }

    @Override
    public QueryRequest createResponse(short code) {
        // Stays null unless one of the cases below matches; for example, code 700 falls through
        // every branch and null is returned.
        QueryRequest req = null;
        // Each case builds a new object, so two calls with the same code never share row data; for
        // example, 508 returns a new CashByCurrencyInfo every time.
        if (code == 500) {
            // Codes 500, 524, 525, 526 and 604 all produce LoginAccount.
            req = new LoginAccount();
        } else if (code == 525) {
            req = new LoginAccount();
        } else if (code == 515) {
            req = new SessionResponse();
        } else if (code == 516) {
            // Codes 516 and 523 both get ErrorNotice, which reads the two encrypted challenge
            // values.
            req = new ErrorNotice();
        } else if (code == 523) {
            req = new ErrorNotice();
        } else if (code == 524) {
            req = new LoginAccount();
        } else if (code == 526) {
            req = new LoginAccount();
        } else if (code == 605) {
            // Many codes, among them 502, 503, 512, 513 and 527, share StatusResponse, which only
            // reports whether column 0 says Success.
            req = new StatusResponse();
        } else if (code == 527) {
            req = new StatusResponse();
        } else if (code == 528) {
            req = new StatusResponse();
        } else if (code == 512) {
            req = new StatusResponse();
        } else if (code == 513) {
            req = new StatusResponse();
        } else if (code == 506) {
            req = new SpreadTable();
        } else if (code == 501) {
            req = new PlaceOrderResponse();
        } else if (code == 502) {
            req = new StatusResponse();
        } else if (code == 503) {
            req = new StatusResponse();
        } else if (code == 504) {
            req = new TodayOrders();
        } else if (code == 507) {
            req = new CashInfo();
        } else if (code == 508) {
            req = new CashByCurrencyInfo();
        } else if (code == 509) {
            req = new PositionList();
        } else if (code == 511) {
            req = new CurrencyRateInfo();
        } else if (code == 510) {
            req = new ExchangeList();
        } else if (code == 505) {
            req = new OrderEnquiry();
        } else if (code == 514) {
            req = new SystemInfo();
        } else if (code == 1000) {
            req = new StatusResponse();
        } else if (code == 517) {
            req = new TradeEnquiry();
        } else if (code == 518) {
            req = new CreditLimitInfo();
        } else if (code == 519) {
            req = new MiscInfo();
        } else if (code == 600) {
            req = new StatusResponse();
        } else if (code == 601) {
            req = new StatusResponse();
        } else if (code == 602) {
            req = new PositionInfo();
        } else if (code == 603) {
            req = new ClientIdResponse();
        } else if (code == 606) {
            req = new TradeDetails();
        } else if (code == 607) {
            req = new StatusResponse();
        } else if (code == 608) {
            req = new AccountDetails();
        } else if (code == 609) {
            req = new StatusResponse();
        } else if (code == 604) {
            req = new LoginAccount();
        }
        return req;
    }
}
