package com.garmevik.datatypes;

public class ScanState {
    
    private boolean active;
    private int level;
    private boolean pending;
    
    /**
     * Default state is inactive and not pending, with level -1.
     */
    public ScanState() {
        this.active = false;
        this.level = -1;
        this.pending = false;
    }
    
    public ScanState(boolean active, int level, boolean pending) {
        this.active = active;
        this.level = level;
        this.pending = pending;
    } 

    public boolean getActive() {
        return this.active;
    }
    
    public int getLevel() {
        return this.level;
    }
}
