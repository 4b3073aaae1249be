package com.garmevik.uAccess;

/**
 * Possible outcomes of a scan and connect attempt.
 */
public enum ScanOutcome
{
    /**
     * Ordinals follow declaration order, so inserting a constant shifts those after it.
     */
    Unknown,
    NoCachedAPsInProximityAndUAccessDisabled,
    NoCachedAPsInProximityAndNoUAccessAPs,
    NoCachedAPsAboveConnectThresholdAndNoUAccessAPs,
    NoAPsAboveConnectThreshold,
    ConnectFailed,
    ConnectButRssiFellBelowThreshold,
    ConnectThenDisconnected,
    ShutdownRequest
}
