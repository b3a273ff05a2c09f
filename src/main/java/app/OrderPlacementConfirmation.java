package app;

/**
 * The reply of a placed order (501).
 */
public interface OrderPlacementConfirmation extends QueryRequest {

    String getOrderId();

    String getStatus();
}
