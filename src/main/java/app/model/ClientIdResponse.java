/*
 * Returns the identifier held in column 1 of row 0 of the response as a raw String.
 */
package app.model;

import app.BcanResponse;

public class ClientIdResponse extends ResponseBase implements BcanResponse {

    public ClientIdResponse() {
        super(2);
    }

    @Override
    public String getBcan() {
        return (String) super.getValue(0, 1);
    }
}
