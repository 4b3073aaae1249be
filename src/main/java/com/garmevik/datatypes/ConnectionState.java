package com.garmevik.datatypes;

import com.garmevik.uAccess.ConnectionResult;

public class ConnectionState {

	private ConnectionResult state;
	private int errorCode;

	/**
	 * Until set, state is UnableToConnect and errorCode is -1, so a new object reports failure.
	 */
	public ConnectionState() {
		super();
		this.state = ConnectionResult.UnableToConnect;
		this.errorCode = -1;
	}
	public ConnectionResult getState() {
		return state;
	}
	public void setState(ConnectionResult state) {
		this.state = state;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
