/*
 * A reply whose result is whether the request succeeded, beside its error.
 */
package app;

public interface StatusCheck extends QueryRequest {

    boolean isSuccess();
}
