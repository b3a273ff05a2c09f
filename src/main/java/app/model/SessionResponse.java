/*
 * Returns the session id from column 0 of the current row as a raw String, and prints it on one
 * labelled line for a non-null stream.
 */
package app.model;

import app.SessionInfo;

import java.io.PrintStream;

public class SessionResponse extends ResponseBase implements SessionInfo {

	@Override
	public String getSessionId() {
		return (String) super.getValue(super.getCurrentRow(), 0);
	}

	@Override
	public void printTo(PrintStream writer) {
		if (writer != null) {
			writer.println("Session ID             : " + getSessionId());
		}
	}

}
