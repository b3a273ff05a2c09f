package app;

public interface SessionInfo extends QueryRequest {

    String getSessionId();

    /**
     * @return Whether the session ended because the account logged in elsewhere.
     */
    boolean isDuplicateLogin();
}
