package app.protocol;

import app.Message;
import app.Protocol;
import app.QueryRequest;

import java.nio.ByteBuffer;

/**
 * General definition of a class directly handling protocol translation.
 */
public interface ProtocolCodec extends Protocol.Listener {

	/**
	 * Every protocol codec has a name.
	 *
	 * @return Name of the protocol codec.
	 */
	String getProtocolName();

	/**
	 * Obtain response object to parse data given the specified request type
	 *
	 * @param token Type of the request token.
	 * @return Response object associated with the request type, which will be used
	 * to parse response data.
	 */
	QueryRequest createResponse(short token);

	/**
	 * Get the number of fields in the request defined by the request type.
	 *
	 * @param token Type of the request token.
	 * @param req Request instance.
	 * @return Number of fields in the request object.
	 */
	int getFieldLength(short token, Message req);

	/**
	 * With the knowledge of the given request id, the method returns the name of
	 * a field located at specific index in the message.
	 *
	 * @param token Type of the request token.
	 * @param index Position of expected field.
	 * @return Name of the request field.
	 */
	String getFieldName(short token, int index);

	/**
	 * Marshal a field of the given request type to the supplied buffer. The
	 * field context can be used to look up values of other fields.
	 *
	 * @param config Connection settings.
	 * @param token Message or actually request type.
	 * @param buffer Buffer for writing the field data.
	 * @param fieldContext FieldContext can be used to scan field values.
	 * @return The field's numerical id.
	 */
	byte encodeField(ConnectionConfig config, short token, ByteBuffer buffer,
			FieldContext fieldContext);

	/**
	 * Unmarshal next field of the given request type from the buffer pointed by
	 * the given <em>buffer</em>. The field context can be used to look up values of
	 * other fields.
	 *
	 * @param config Connection settings.
	 * @param token Message or actually request type.
	 * @param buffer Buffer for reading the field data.
	 * @param fieldContext The field context can be used to peek into some of the field values.
	 * @return Field's numerical id.
	 */
	byte decodeField(ConnectionConfig config, short token, ByteBuffer buffer,
			FieldContext fieldContext);
}
