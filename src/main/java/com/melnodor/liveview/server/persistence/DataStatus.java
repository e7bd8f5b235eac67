package com.melnodor.liveview.server.persistence;

/** Outcome of importing one resource type: status and message, as the import report shows them. */
public class DataStatus
{
	public enum STATUS { SUCCESS, ABORT, ERROR }

	private final STATUS status;
	private final String message;

	private DataStatus(STATUS status, String message)
	{
		this.status = status;
		this.message = message;
	}

	public static DataStatus INSTANCE(STATUS status, String message)
	{
		return new DataStatus(status, message);
	}

	public static DataStatus SUCCESS_INSTANCE()
	{
		return new DataStatus(STATUS.SUCCESS, "Imported");
	}

	public STATUS getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		return status + ": " + message;
	}
}
