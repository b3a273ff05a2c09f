/*
 * Returns the two encrypted values of a challenge response from the current row, the random from
 * column 0 and the session from column 1, and prints both under short labels.
 */
package app.model;

import app.AuthChallenge;

import java.io.PrintStream;

public class ErrorNotice extends ResponseBase implements AuthChallenge {

    @Override
    public String getEncryptedSession() {
        return (String) super.getValue(super.getCurrentRow(), 1);
    }

    @Override
    public String getEncryptedRandom() {
        return (String) super.getValue(super.getCurrentRow(), 0);
    }

    @Override
    public void printTo(PrintStream writer) {
        if (writer != null) {
            writer.println("ERND             : " + getEncryptedRandom());
            writer.println("ESESS            : " + getEncryptedSession());
        }
    }
}
