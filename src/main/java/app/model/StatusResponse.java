/*
 * Reports success only when row 0 column 0 equals Success, ignoring case; null or any other text
 * counts as failure.
 */
package app.model;

import app.StatusCheck;

final class StatusResponse extends ResponseBase implements StatusCheck {

    public StatusResponse() {
        super(1);
    }

    @Override
    public boolean isSuccess() {
        String value = (String) super.getValue(0, 0);
        return "Success".equalsIgnoreCase(value);
    }
}
