package com.garmevik.datatypes;

import com.garmevik.uAccess.ConnectionResult;

public class ConnectionState {

	private ConnectionResult state;
	private int networkId;

	/**
	 * Until set, state is UnableToConnect and networkId is -1, so a new object reports failure.
	 */
	public ConnectionState() {
		super();
		this.state = ConnectionResult.UnableToConnect;
		this.networkId = -1;
	}
	public ConnectionResult getState() {
		return state;
	}
	public void setState(ConnectionResult state) {
		this.state = state;
	}
	public int getNetworkId() {
		return networkId;
	}
	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}
}
