/*
 * Pairs each kind of error with a String.format pattern. The error methods fill the pattern with
 * the given arguments and return, not throw, a LiveViewException tagged with the constant, which
 * callers then throw.
 */
package com.melnodor.liveview.client;

/**
 * The kinds of LiveView error, each with its message format; error(...) makes the exception.
 */
public enum LiveViewExceptionType {
	UNEXPECTED("Unexpected error: %s"),
	UNDERLYING_SB_EXCEPTION("StreamBase error: %s"),
	CANNOT_SAVE_DATA_WITH_NULL_ID("%s"),
	INVALID_GUID("Invalid GUID '%s'"),
	INVALID_SESSION("Unknown session '%s'"),
	CONNECTION_FAILED("Connection to the LiveView server at %s failed: %s"),
	TABLE_NOT_FOUND("Table '%s' not found"),
	TABLE_IS_NOT_WRITEABLE("Table '%s' is not writeable"),
	TABLE_DOES_NOT_SUPPORT_QUERY("The table does not support queries"),
	TABLE_IS_SHUTTING_DOWN("Table '%s' is shutting down"),
	TABLE_IN_PURGATORY("Table '%s' has no schema that a majority of its servers agree on"),
	INVALID_QUERY("Invalid query: %s"),
	INVALID_QUERY_ID("Invalid query id '%s'"),
	SNAPSHOT_OVER_LIMIT("The snapshot has more rows than the query's limit"),
	UPDATE_OVER_LIMIT("The query's rows went over its limit"),
	INVALID_PUBLISHER("Invalid publisher '%s'"),
	MAX_SB_CONNECTIONS_EXCEEDED("The maximum of %s StreamBase connections is reached"),
	TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS("Table provider %s: missing or bad parameter %s"),
	TRANSACTIONAL_MEMORY_REQUIRED("Table provider '%s' needs transactional memory"),
	REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING("The LiveView server at %s does not support external hosting"),
	NOT_SUPPORTED_IN_MULTISERVER("%s is not supported for a table served by several servers"),
	EMPTY_JSON_DATA("No JSON data to import"),
	JSON_DATA_IMPORT_ERROR("The JSON data cannot be read: %s"),
	MISSING_JSON_DATA_ERROR("No JSON data for '%s'"),
	UNABLE_TO_PREPARE_JSON_RESPONSE("Unable to prepare the JSON response"),
	UNKNOWN_REQUESTED_RESOURCES("%s"),
	CONFIGURED_RESOURCE_PATH_INVALID("The configured resource path '%s' is not a directory"),
	ERROR_READING_FILE("Error reading file '%s': %s");

	private final String message;

	LiveViewExceptionType(String message) {
		this.message = message;
	}

	/**
	 * Arguments fill the %s slots in order: TABLE_NOT_FOUND.error("orders") gives "Table 'orders'
	 * not found". Fewer arguments than slots makes String.format throw, and extra ones are
	 * ignored.
	 */
	public LiveViewException error(Object... args) {
		return new LiveViewException(this, String.format(message, args));
	}

	/**
	 * The cause is kept on the exception but is not part of the message unless it is also passed
	 * among the arguments.
	 */
	public LiveViewException error(Throwable cause, Object... args) {
		return new LiveViewException(this, String.format(message, args), cause);
	}

	/** The throwable itself when it is a LiveViewException, else an UNEXPECTED error wrapping it. */
	public static LiveViewException error(Throwable t) {
		// When a constant is called with a single Throwable, Java picks this static method over
		// the varargs ones, so the constant is ignored. A wrapped error reads "Unexpected error: "
		// followed by the throwable's toString.
		return t instanceof LiveViewException ? (LiveViewException) t : UNEXPECTED.error(t, String.valueOf(t));
	}
}
