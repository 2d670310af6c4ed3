/*
 * Records configuration analytics as event sessions sent to a StatService, which is looked up
 * again on every call and skipped when it is not registered. A session runs
 * startUpdateBusinessLog, then any number of trackUpdateBusinessLog calls, then
 * endUpdateBusinessLog. All three share the instance's uuid, which ties them into one event. Each
 * of the five static instances keeps its own uuid, flag and result, so their sessions never mix.
 * Events tracked before any start carry the uuid made at construction or by the last destroy.
 */
package com.tuya.smart.deviceconfig.analysis;

import com.tuya.smart.api.MicroContext;
import com.tuya.smart.statapi.StatService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;

public final class ConfigBusinessLogUpdate {
    /**
     * Created lazily on the first call to their getters and kept from then on, each with its own
     * session state.
     */
    private static ConfigBusinessLogUpdate instance,instance2,instanceUiFullLink;

    /**
     * Created eagerly when the class loads, so their getters never return null.
     */
    private static ConfigBusinessLogUpdate mNewConfigBuryInstance = new ConfigBusinessLogUpdate();
    private static ConfigBusinessLogUpdate mSpecialProjectTwo = new ConfigBusinessLogUpdate();

    /**
     * Session id sent with every begin, track and end call of this instance; start and destroy
     * each replace it with a new random value.
     */
    private String uuid = UUID.randomUUID().toString();
    /**
     * Set by every start, even when no StatService is found, and cleared by destroy and therefore
     * by end.
     */
    private boolean isUpdateStart;

    /**
     * Starts at 0 and is only stored and read back here; no call in this class reads it to decide
     * anything.
     */
    private int configResult = 0;

    public static ConfigBusinessLogUpdate get2Instance() {
        if (instance2 == null) {
            instance2 = new ConfigBusinessLogUpdate();
        }
        return instance2;
    }

    public static ConfigBusinessLogUpdate getNewConfigBuryInstance() {
        return mNewConfigBuryInstance;
    }

    public static ConfigBusinessLogUpdate getSpecialTwoInstance(){
        return mSpecialProjectTwo;
    }

    public static ConfigBusinessLogUpdate getInstance() {
        if (instance == null) {
            instance = new ConfigBusinessLogUpdate();
        }
        return instance;
    }

    public static ConfigBusinessLogUpdate getInstanceUiFullLink() {
        if (instanceUiFullLink == null) {
            instanceUiFullLink = new ConfigBusinessLogUpdate();
        }
        return instanceUiFullLink;
    }

    private ConfigBusinessLogUpdate() {
    }

    /**
     * The fresh uuid keeps later track calls from attaching to the session that just finished.
     */
    public void destroy() {
        isUpdateStart = false;
        uuid = UUID.randomUUID().toString();
    }

    /**
     * A new uuid is drawn only when the service exists, so without it the flag is set but the
     * previous uuid stays.
     */
    public void startUpdateBusinessLog(Map<String, Object> map, String bizId) {
        StatService mTrack = (StatService) MicroContext.getServiceManager().findServiceByInterface(StatService.class.getName());
        if (mTrack != null) {
            uuid = UUID.randomUUID().toString();

            mTrack.beginEvent(bizId, uuid, null, map);
        }
        isUpdateStart = true;
    }

    /**
     * The pairs become a map, and a later pair overwrites an earlier one with the same key. The
     * event id is passed on as bizId.
     */
    @SafeVarargs
    public final void startUpdateBusinessLog(String eid,Pair<String, Object>... uiArgParam){
        HashMap uiArgs  =new HashMap<String,Object>();
        for (Pair ui:
                uiArgParam ) {
            uiArgs.put(ui.getFirst(),ui.getSecond());
        }
        startUpdateBusinessLog(uiArgs,eid);
    }




    /**
     * Does not check isUpdateStart, so it sends events under whatever uuid is current.
     */
    public void trackUpdateBusinessLog(Map<String, Object> map) {
        StatService mTracker = (StatService) MicroContext.getServiceManager().findServiceByInterface(StatService.class.getName());
        if (mTracker != null) {
            mTracker.trackEvent(uuid, null, map);
        }
    }

    @SafeVarargs
    public final void trackUpdateBusinessLog(Pair<String, Object>... args){
        Map trackEventContent  =new HashMap<String,Object>();
        for (Pair ui:
                args ) {
            trackEventContent.put(ui.getFirst(),ui.getSecond());
        }
        trackUpdateBusinessLog(trackEventContent);
    }

    /**
     * destroy runs even when no service is found, so the flag is always cleared and the uuid is
     * always renewed.
     */
    public void endUpdateBusinessLog(Map<String, Object> map) {
        StatService mTracker = (StatService) MicroContext.getServiceManager().findServiceByInterface(StatService.class.getName());
        if (mTracker != null) {
            mTracker.endEvent(uuid, map, null, null);
        }
        destroy();
    }


    @SafeVarargs
    public final void endUpdateBusinessLog(Pair<String, Object>... args){
        Map trackEventContent  =new HashMap<String,Object>();
        for (Pair ui :
                args) {
            trackEventContent.put(ui.getFirst(),ui.getSecond());
        }
        endUpdateBusinessLog(trackEventContent);
    }



    public boolean isUpdateStart() {
        return isUpdateStart;
    }

    public void setConfigResult(int code) {
        configResult = code;
    }


    public int getConfigResult() {
        return configResult;
    }

    /**
     * A standalone event that is not tied to the session uuid.
     */
    public void eventUpdateBusinessLog(String eventId) {
        StatService mTrack = (StatService) MicroContext.getServiceManager().findServiceByInterface(StatService.class.getName());
        if (mTrack != null) {
                mTrack.event(eventId);
        }
    }

    public void eventMapUpdateBusinessLog(String eventId, Map<String, String> map) {
        StatService mTrack = (StatService) MicroContext.getServiceManager().findServiceByInterface(StatService.class.getName());
        if (mTrack != null) {
            mTrack.event(eventId, map);
        }
    }

    /**
     * Values here are Objects, so the map goes through eventObjectMap rather than the
     * String-valued event overload.
     */
    @SafeVarargs
    public final void eventMapUpdateBusinessLog(String eventId,Pair<String, Object>... args){
        Map trackEventContent  =new HashMap<String,Object>();
        for (Pair ui:
                args ) {
            trackEventContent.put(ui.getFirst(),ui.getSecond());
        }
        StatService mTrack = (StatService) MicroContext.getServiceManager().findServiceByInterface(StatService.class.getName());
        if (mTrack != null) {
            mTrack.eventObjectMap(eventId, trackEventContent);
        }
    }


}
