package app.protocol;

import app.Protocol;

import java.net.MalformedURLException;

import javax.net.ssl.SSLContext;

/**
 * Defines minimum properties that a {@code Protocol} handler should provide.
 */
public interface ConnectionConfig extends Protocol {

	/**
	 * @return Connect URL to the trading system
	 */
	String getUrl();

	/**
	 * Sets the timeout value that will be used to send request.
	 *
	 * @param time Timeout value to send request.
	 */
	void setTimeout(long time);

	/**
	 * Sets the URL to connect to the trading system.
	 *
	 * @param url Connect URL to the trading system.
	 * @throws MalformedURLException
	 */
	void setUrl(String url) throws MalformedURLException;

	/**
	 * Sets the language code that should be used along in each request.
	 * @param lang Language code.
	 */
	void setLanguage(String lang);

	/**
	 * Sets the SSL context to use to connect to the TLS/SSL server
	 * @param sslContext SSL context for the connection.
	 */
	void setSslContext(SSLContext sslContext);

}
