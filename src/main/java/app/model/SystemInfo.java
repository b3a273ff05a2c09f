package app.model;

import app.QueryRequest;

/**
 * The trading system's information (514), printed as its rows.
 */
final class SystemInfo extends ResponseBase implements QueryRequest {

    public SystemInfo() {
        super(2);
    }
}
