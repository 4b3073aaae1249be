/*
 * Runnable that only logs that the screen is on and unlocked; it changes no service state.
 */
package com.garmevik.uAccess;

import com.garmevik.util.Logger;

class ScreenUnlockedRunnable implements Runnable {
    final uAccessService service;

    ScreenUnlockedRunnable(uAccessService service){
        this.service = service;
    }

    @Override
    public void run() {
        Logger.info("uAccessSvcMain", "*** Screen Is On and Unlocked ***");
    }
}
