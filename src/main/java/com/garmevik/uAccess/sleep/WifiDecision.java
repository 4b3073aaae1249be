package com.garmevik.uAccess.sleep;

/**
 * isBlocked is the exact negation of isAllowed. Both DISALLOWED values block.
 */
public enum WifiDecision
{
	/** The connection is allowed. */
	WIFI_ALLOWED,

	/** This disallows a connection due to the system WiFi sleep policy. */
	DISALLOWED_WIFI_SLEEP_POLICY,

	/** This disallows a connection for a reason other than the WiFi sleep policy. */
	DISALLOWED_SBI;
	
	/** 
	 * Questions whether WiFi is allowed.
	 * @return true if WiFi is allowed, false otherwise
	 */
	public boolean isAllowed() {
		return this == WIFI_ALLOWED;
	}
	
	/**
	 * Answers "does this decision block the connection?" Any decision but WIFI_ALLOWED blocks.
	 * @return true if this decision blocks the connection.
	 */
	public boolean isBlocked() {
		return this != WIFI_ALLOWED;
	}

	/** 
	 * Answers "is this decision DISALLOWED_SBI?" 
	 * @return true if this decision is DISALLOWED_SBI
	 */
	public boolean isStateMachineBlocked() {
		// Only DISALLOWED_SBI counts here. A sleep-policy block returns false.
		return this == DISALLOWED_SBI;
	}
}
