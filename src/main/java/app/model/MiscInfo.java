package app.model;

import app.QueryRequest;

/**
 * Further account information (519), printed as its rows.
 */
final class MiscInfo extends ResponseBase implements QueryRequest {

    public MiscInfo() {
        super(2);
    }
}
