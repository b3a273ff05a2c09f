/*
 * A reply that carries a BCAN value as text, beside its error.
 */
package app;

public interface BcanResponse extends QueryRequest {

    String getBcan();
}
