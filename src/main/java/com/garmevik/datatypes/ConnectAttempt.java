/*
 * Holds an enabled flag, a network id and an added flag that only the constructors set, so an
 * instance never changes after it is created.
 */
package com.garmevik.datatypes;

public class ConnectAttempt {
    
    private boolean enabled;
    private int networkId;
    private boolean added;
    
    /**
     * Default state is not enabled and not added, with network id -1.
     */
    public ConnectAttempt() {
        this.enabled = false;
        this.networkId = -1;
        this.added = false;
    }
    
    /**
     * Stores the arguments as given; the network id is not checked.
     */
    public ConnectAttempt(boolean enabled, int networkId, boolean added) {
        this.enabled = enabled;
        this.networkId = networkId;
        this.added = added;
    } 

    public boolean isEnabled() {
        return this.enabled;
    }
    
    public int getNetworkId() {
        return this.networkId;
    }
}
