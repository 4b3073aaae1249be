/*
 * Serves the service's remote interface by forwarding each call either to the service's workflow
 * thread or to AccessPointClient. Most workflow calls first check service.workflowThread for null
 * and then fall back to a neutral value (null, -1, false, or true for isNotConnectingToAp),
 * usually with a warning log. Listener registration locks the service.listeners list, while the
 * upload result is published and read under service.listenersLock. Cache clearing and cached AP
 * updates go straight to AccessPointClient's static methods and never touch the workflow thread.
 */
package com.garmevik.uAccess;

import android.content.Context;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.AchievementListener;
import com.garmevik.datatypes.AchievementUploadResult;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.uAccess.ipc.ServiceUtilityStub;
import com.garmevik.uAccess.webservice.AccessPointClient;
import com.garmevik.util.Logger;

/**
 * Holds only a reference to the owning service; all state it reads or changes lives there.
 */
class ServiceStub extends ServiceUtilityStub {
    final uAccessService service;

    ServiceStub(uAccessService service){
        this.service = service;
    }

    /**
     * Forwards to suspendWifiControl (doNotDisableWiFi in the log text).
     */
    @Override
    public void suspendWifiControl() {
        Logger.debug("uAccessSvcMain", "doNotDisableWiFi() request received");
        if (service.workflowThread != null)
            service.workflowThread.suspendWifiControl();
        else
            Logger.warn("uAccessSvcMain", "Workflow Thread is null!");
    }

    /**
     * Forwards to resumeWifiControl (allowWiFiDisable in the log text).
     */
    @Override
    public void resumeWifiControl() {
        Logger.debug("uAccessSvcMain", "allowWiFiDisable() request received");
        if (service.workflowThread != null)
            service.workflowThread.resumeWifiControl();
        else
            Logger.warn("uAccessSvcMain", "Workflow Thread is null!");

    }

    /**
     * timerType is passed to TimerType.fromIndex, and the result is used only for the log message.
     */
    @Override
    public boolean userChangedSetting(int timerType) {
        // fromIndex is called only to name the timer in the log; the method always returns false
        // and forwards nothing.
        Logger.debug("uAccessSvcMain", "userChangedSetting(", TimerType.fromIndex(timerType).toString(), ") request received");
        return false;
    }

    /**
     * A null apInfo, or no workflow thread, returns false without contacting the workflow thread.
     */
    @Override
    public boolean connect(AccessPointInfo apInfo) {
        boolean didEnable = false;

        if (apInfo != null && service.workflowThread != null)
            didEnable = service.workflowThread.connectToAccessPoint(apInfo);
        else
            Logger.warn("uAccessSvcMain", apInfo == null ? "connectToAccessPoint(null)" : "Workflow Thread is null!");

        return (didEnable);
    }

    @Override
    public APTable getApTable() {
        // Stays null when there is no workflow thread, so callers must handle a null table.
        APTable aps = null;
        if (service.workflowThread != null)
            aps = service.workflowThread.getCachedAps();
        else
            Logger.warn("uAccessSvcMain", "Workflow Thread is null!");

        return (aps);
    }

    @Override
    public int getCurrentNetworkId() {
        // -1 is returned when no workflow thread exists.
        int networkId = -1;
        if (service.workflowThread != null)
            networkId = service.workflowThread.getCurrentNetworkId();
        else
            Logger.warn("uAccessSvcMain", "Workflow Thread is null!");

        return (networkId);
    }

    @Override
    public void startCacheUpdate() {
        Context context;

        // serviceContext is read while holding uAccessService.lock; the updater is then created
        // outside the lock.
        synchronized (uAccessService.lock) {
            context = service.serviceContext;
        }
        // A new CacheUpdater is created and started only when CacheUpdater reports none running;
        // otherwise the call does nothing and service.cacheUpdater keeps its old value.
        if (!CacheUpdater.isRunning()) {
            service.cacheUpdater = new CacheUpdater(context);
            service.cacheUpdater.start();
        }
    }

    @Override
    public boolean isNotConnectingToAp() {
        // Defaults to true, so with no workflow thread the caller is told that no connection
        // attempt is in progress.
        boolean notConnecting = true;
        if (service.workflowThread != null)
            notConnecting = service.workflowThread.isNotConnectingToAp();
        else
            Logger.warn("uAccessSvcMain", "Workflow Thread is null!");

        return (notConnecting);
    }

    @Override
    public AccessPointInfo getConnectedAccessPoint() {
        // Null when there is no workflow thread.
        AccessPointInfo apInfo = null;
        if (service.workflowThread != null)
            apInfo = service.workflowThread.getConnectedAccessPoint();
        else
            Logger.warn("uAccessSvcMain", "Workflow Thread is null!");

        return (apInfo);
    }

    @Override
    public void requestAuthenticatedAccess() {
        if (service.workflowThread != null)
            service.workflowThread.onAuthenticatedAccessRequested();
        else
            Logger.warn("uAccessSvcMain", "Workflow Thread is null!");
    }

    @Override
    public void onDeviceUnblocked() {
        // Unlike the other forwards, a missing workflow thread is ignored here without a warning.
        if (service.workflowThread != null)
            service.workflowThread.onDeviceUnblocked();
    }

    @Override
    public void clearApCache() {
        Logger.debug("uAccessSvcMain", "Received request to reset UAccess Cache");
        // Clears AccessPointClient's static cache directly, so this works even when no workflow
        // thread exists.
        AccessPointClient.clearCache();
    }

    @Override
    public void setPreference(String key, PreferenceValue value)
    {
        // Renames whichever thread is running this call before the preference is forwarded.
        Thread.currentThread().setName("uAccessSvcMain");
        if (service.workflowThread != null)
            service.workflowThread.onPreferenceChanged(key, value);
        else
            Logger.warn("uAccessSvcMain", "Workflow Thread is null!");
    }

    @Override
    public LocationQuality getLocationQuality(int source) {
        // source is passed through unchanged; null means there is no workflow thread, and no
        // warning is logged.
        LocationQuality accuracy = null;
        if (service.workflowThread != null)
            accuracy = service.workflowThread.getQualityForSource(source);

        return (accuracy);
    }

    @Override
    public LocationQuality getCurrentLocationQuality() {
        LocationQuality accuracy = null;
        // Null when there is no workflow thread, with no warning logged.
        if (service.workflowThread != null)
            accuracy = service.workflowThread.getCombinedLocationQuality();

        return (accuracy);
    }

    /**
     * A fresh result object is published under listenersLock before the upload starts. That same
     * object is passed to uploadCollectedAps, so getUploadResult returns this run's result.
     */
    @Override
    public void uploadCollectedAps() {
        AchievementUploadResult result = new AchievementUploadResult();
        synchronized(service.listenersLock)
        {
            service.uploadResult = result;
        }
        // With no workflow thread, the fresh result stays published but no upload runs, so
        // getUploadResult returns that untouched object.
        if (service.workflowThread != null)
            service.workflowThread.uploadCollectedAps(service.getService(), true, result);
    }

    @Override
    public void registerCallback(AchievementListener listener) {
        // Additions and removals lock the listeners list itself, not listenersLock.
        synchronized (service.listeners) {
            Logger.info("uAccessSvcMain", "Adding Listener");
            service.listeners.add(listener);
        }
    }

    @Override
    public AchievementUploadResult getUploadResult() {
        // Read under the same lock that uploadCollectedAps uses to publish, so the caller gets the
        // most recently published result object.
        synchronized(service.listenersLock)
        {
            Logger.info("uAccessSvcMain", "AchievementUploadResult");
            return (service.uploadResult);
        }
    }

    @Override
    public void unregisterCallback(AchievementListener listener) {
        synchronized (service.listeners) {
            Logger.info("uAccessSvcMain", "Removing Listener");
            service.listeners.remove(listener);
        }
    }

    @Override
    public boolean updateCachedAccessPoint(String apId, PreciseLocation newLocation, MacAddress bssid, String passphrase) {
        // Handled entirely by AccessPointClient, and its boolean result is returned as it is.
        return(AccessPointClient.updateCachedAccessPoint(apId, newLocation, bssid, passphrase));
    }
}
