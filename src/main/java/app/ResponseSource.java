/*
 * Makes the empty reply object that matches a request type code.
 */
package app;

public interface ResponseSource {

    QueryRequest createResponse(short code);
}
