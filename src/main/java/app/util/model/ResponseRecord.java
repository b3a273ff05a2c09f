package app.util.model;

/**
 * A record parsed from a reply of the quote server.
 */
public class ResponseRecord {
}
