/*
 * A reply carrying an encrypted session and an encrypted random value as text.
 */
package app;

public interface AuthChallenge extends QueryRequest {

    String getEncryptedSession();

    String getEncryptedRandom();
}
