/*
 * Builds the home-page device list for the current family and tells the presenter when to redraw,
 * through handler messages sent on mHandler. Family and home callbacks, device-service events and
 * cache reloads all end in dataDeal. dataDeal resets the style default, the per-family shown flags
 * and the room tabs, then has FamilyHomeDataManager re-analyze and clear its cache before pruning
 * the flags and requesting a redraw on the UI executor. requestUpdateView spaces redraws through a
 * timestamp queue that costAUpdateRequest later drains. The shown flags are saved in preferences
 * under a key ending in mCurrentCacheFamilyId, and every listener the constructor registers is
 * released only by onDestroy.
 */
package com.tuya.smart.homepage.model;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.base.utils.PreferencesUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.api.MicroContext;
import com.tuya.smart.api.service.MicroServiceManager;
import com.tuya.smart.asynclib.schedulers.ThreadEnv;
import com.tuya.smart.commonbiz.api.AbsDeviceService;
import com.tuya.smart.commonbiz.api.OnDeviceServiceListener;
import com.tuya.smart.commonbiz.api.family.AbsFamilyService;
import com.tuya.smart.commonbiz.api.family.OnCurrentFamilyGetter;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.homepage.bean.ConfigBean;
import com.tuya.smart.homepage.bean.ShowBean;
import com.tuya.smart.homepage.event.WarnEvent;
import com.tuya.smart.homepage.event.type.WarnUpdateEventModel;
import com.tuya.smart.homepage.model.manager.FamilyHomeDataManager;
import com.tuya.smart.homepage.repository.R;
import com.tuya.smart.homepage.trigger.api.AbsHomepageTriggerService;
import com.tuya.smart.homepage.trigger.api.enums.DeviceTriggerEnum;
import com.tuya.smart.homepage.utils.ConfigUtil;
import com.tuya.smart.homepage.utils.FamilyHomeUtils;
import com.tuya.smart.homepage.view.bean.HomeItemUIBean;
import com.tuya.smart.homepage.view.bean.RoomUIBean;
import com.tuya.smart.homepage.view.bean.Style;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.utils.BLEUtil;
import com.tuyasmart.stencil.utils.CheckPermissionUtils;
import com.tuyasmart.stencil.utils.MessageUtil;
import com.tuyasmart.stencil.utils.PreferencesGlobalUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives WarnUpdateEventModel through the SDK event bus it joins in the constructor, and sends
 * every result to the presenter as a message on the mHandler inherited from BaseModel.
 */
@SuppressWarnings("unchecked")
public class DeviceListRepo extends BaseModel implements IDeviceListRepo, WarnEvent {

    private static final String TAG = "FamilyHomeModel";

    /**
     * Values of the "state" extra that mStatusReceive reacts to; any other value is ignored.
     */
    private static final int BLE_STATUS_CLOSE = 10;
    private static final int BLE_STATUS_OPEN = 12;

    /**
     * Item-count threshold: more than 10 picks Style.TYPE_MULTI, and 10 or fewer picks TYPE_FEW,
     * in both initDefaultStyle and getCurrentStyle.
     */
    private static final int STYLE1_DEV_COUNTS_LIMIT = 10;
    /**
     * Global preference key that holds the chosen Style's enum name; getCurrentStyle reads it back
     * with Style.valueOf.
     */
    private static final String SP_HOME_STYPE_TYPE = "home_list_type";

    /**
     * Milliseconds added to the last queued time when requestUpdateView schedules a further
     * redraw.
     */
    public static final int UPDATE_TIME_SPACE_LIMIT = 800;

    // error
    public static final String ERROR_CODE_PARSE_DATA = "11100123";

    /**
     * Family whose flags are loaded in mShownCache, and the suffix of the preference key they are
     * saved under; it stays 0 until a valid HomeBean passes through dataDeal.
     */
    private long mCurrentCacheFamilyId = 0;
    /**
     * Per-item expanded flags for the cached family; a CopyOnWriteArrayList, so the loops in
     * foundData and updateShownCache iterate a snapshot and never hit a concurrent-modification
     * error.
     */
    private List<ShowBean> mShownCache;

    private Activity mActivity;

    private AbsDeviceService mAbsDeviceService;
    private AbsFamilyService mAbsFamilyService;

    private CheckPermissionUtils mCheckPermission;

    /**
     * Null means undecided; getCurrentStyle resolves it lazily, and shiftFamily resets it to null.
     */
    private Style mCurrentStyle = null;

    /**
     * Room tabs: the synthetic all-devices entry first when the role permits it, then the family's
     * rooms in HomeBean order.
     */
    private List<RoomUIBean> mRoomUIList;
    /**
     * Ascending times of scheduled redraws, appended by requestUpdateView and drained by
     * costAUpdateRequest.
     */
    private List<Long> mUpdateTimeList;

    private final String fAllDevString;

    /**
     * The data-manager listener is set before any service can call back. The BLE receiver, device
     * listener and event-bus registration made here stay active until onDestroy, so every instance
     * must be destroyed.
     */
    public DeviceListRepo(Context context, Activity activity, SafeHandler handler, CheckPermissionUtils checkPermission) {
        super(context, handler);

        fAllDevString = context.getString(R.string.ty_all_device);
        this.mActivity = activity;

        mShownCache = new CopyOnWriteArrayList<>();

        FamilyHomeDataManager.getInstance().initListener();
        FamilyHomeDataManager.getInstance().setDataGetListener(mOnDataGetListener);

        // The device service may be missing; every later use checks it for null.
        mAbsDeviceService = (AbsDeviceService) MicroServiceManager.getInstance().findServiceByInterface(AbsDeviceService.class.getName());
        if (mAbsDeviceService != null) {
            mAbsDeviceService.registerDeviceServiceListener(onDeviceServiceListener);
        }

        mAbsFamilyService = MicroServiceManager.getInstance().findServiceByInterface(AbsFamilyService.class.getName());

        mCheckPermission = checkPermission;

        mUpdateTimeList = new CopyOnWriteArrayList<>();

        mRoomUIList = new ArrayList<>();
        // Must come after the family service lookup above, because addAllDevMockRoom reads the
        // role through that service.
        addAllDevMockRoom();

        registerBLEBroadcast();

        // Registration is what lets onEvent receive warning updates.
        TuyaSdk.getEventBus().register(this);
    }

    /**
     * Roles 0, 1 and 2 give id -1, and role -1 gives id -2. Any other role, including the -999
     * that getCurrentFamilyRole returns when no home is known, adds nothing, so the tab list can
     * start without an all-devices entry.
     */
    private void addAllDevMockRoom() {
        RoomUIBean roomUIBean = new RoomUIBean();
        int role = getCurrentFamilyRole();
        switch (role) {
            case 0:
            case 1:
            case 2:
                roomUIBean.setId(-1);
                break;
            case -1:
                roomUIBean.setId(-2);
                break;
            default:
                return;
        }
        roomUIBean.setName(fAllDevString);
        mRoomUIList.add(roomUIBean);
    }

    /**
     * Central refresh for one HomeBean. A null bean or one with id 0 reports error 9093 with
     * ERROR_CODE_PARSE_DATA and leaves all state untouched.
     */
    private void dataDeal(HomeBean result) {
        if (result == null || result.getHomeId() == 0) {
            L.e(TAG, "home bean data error!");
            resultError(9093, ERROR_CODE_PARSE_DATA, "");
            return;
        }

        initDefaultStyle(result);
        // Must run before mCurrentCacheFamilyId is updated. updateShowCacheData skips loading when
        // the id already matches, so swapping these two lines would never load a new family's
        // flags.
        updateShowCacheData(result.getHomeId());
        mCurrentCacheFamilyId = result.getHomeId();
        // The tabs are rebuilt from scratch so that deleted or renamed rooms disappear, and the
        // all-devices entry is re-added using the role as it is now.
        mRoomUIList.clear();
        addAllDevMockRoom();
        for (RoomBean roomBean : result.getRooms()) {
            RoomUIBean roomUIBean = new RoomUIBean();
            roomUIBean.setId(roomBean.getRoomId());
            roomUIBean.setName(roomBean.getName());
            mRoomUIList.add(roomUIBean);
        }
        // 重新解析数据
        FamilyHomeDataManager.getInstance().analysisData(null);

        // 清除缓存信息
        FamilyHomeDataManager.getInstance().clearCacheData(new Runnable() {
            @Override
            public void run() {
                ThreadEnv.ui().execute(new Runnable() {
                    @Override
                    public void run() {
                        L.e("HlmHomeData", "dataDeal");
                        updateShownCache();
                        requestUpdateView();
                    }
                });
            }
        });
    }

    /**
     * Linear search that returns the first entry whose id matches; entries with an empty id never
     * match, and null means there is no entry.
     */
    private ShowBean foundData(String id) {
        for (ShowBean showBean : mShownCache) {
            if (!TextUtils.isEmpty(showBean.getHomeBeanId()) && showBean.getHomeBeanId().equals(id)) {
                return showBean;
            }
        }
        return null;
    }

    private String getShowTypeNameInSP() {
        return PreferencesGlobalUtil.getString(SP_HOME_STYPE_TYPE);
    }

    /**
     * Null when the SDK has no logged-in user.
     */
    private String getUid() {
        User user = TuyaHomeSdk.getUserInstance().getUser();
        if (user != null) {
            return user.getUid();
        }
        return null;
    }

    /**
     * Acts only when no style has been saved yet. It then counts owned devices, shared devices,
     * groups and shared groups, with a null list counting as 0. Example: 6 + 3 + 2 + 0 = 11, which
     * is more than 10, gives TYPE_MULTI. Unlike getCurrentStyle, it does not save the choice.
     */
    private void initDefaultStyle(HomeBean result) {
        //设置默认显示方式
        String showTypeNameInSP = PreferencesGlobalUtil.getString(SP_HOME_STYPE_TYPE);
        if (TextUtils.isEmpty(showTypeNameInSP)) {
            if (result == null) {
                return;
            }

            int deviceCount = result.getDeviceList() != null ? result.getDeviceList().size() : 0;
            int totalCount = deviceCount
                    + (result.getSharedDeviceList() != null ? result.getSharedDeviceList().size() : 0)
                    + (result.getGroupList() != null ? result.getGroupList().size() : 0)
                    + (result.getSharedGroupList() != null ? result.getSharedGroupList().size() : 0);
            if (totalCount > STYLE1_DEV_COUNTS_LIMIT) {
                mCurrentStyle = Style.TYPE_MULTI;
            } else {
                mCurrentStyle = Style.TYPE_FEW;
            }
        }
    }

    /**
     * An item with no saved entry counts as not shown.
     */
    private boolean isMoreShown(String homeBeanId) {
        ShowBean showBean = foundData(homeBeanId);
        return showBean != null && showBean.isShown();
    }

    /**
     * currentFamily may be null when no listed home matched the current id. The results go out as
     * message 9094 (several families) and message 9095 (info completed).
     */
    private void onGetCompleteHomeBean(List<HomeBean> availableFamilies, HomeBean currentFamily) {
        L.d(TAG, "requestAvailableFamilies currentFamily " + currentFamily);

        boolean hasMultiFamilies = FamilyHomeUtils.showHomeFuncManager(
                mActivity, availableFamilies, currentFamily);
        mHandler.sendMessage(MessageUtil.getMessage(9094, Boolean.valueOf(hasMultiFamilies)));

        boolean isFamilyInfoCompleted = FamilyHomeUtils.isFamilyInfoCompleted(mActivity, currentFamily);
        mHandler.sendMessage(MessageUtil.getMessage(9095, Boolean.valueOf(isFamilyInfoCompleted)));
    }

    /**
     * Registered with LocalBroadcastManager, so only in-process broadcasts with this action reach
     * mStatusReceive.
     */
    private void registerBLEBroadcast() {
        IntentFilter intentFilter = new IntentFilter("com.tuya.smart.bluetooth.received");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mStatusReceive, intentFilter);
    }

    /**
     * Stores the enum name, which getCurrentStyle parses back with Style.valueOf.
     */
    private void saveShowType(Style style) {
        PreferencesGlobalUtil.set(SP_HOME_STYPE_TYPE, style.name());
    }

    /**
     * Undoes registerBLEBroadcast.
     */
    private void unregisterBLEBroadcast() {
        if (mStatusReceive != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStatusReceive);
        }
    }

    /**
     * Creates a missing entry, which counts as a change even when state is false; an existing
     * entry counts only if its flag actually flips. It returns whether anything changed and saves
     * nothing itself; the list overload does the saving.
     */
    private boolean updateLocalConfig(String id, boolean state) {
        ShowBean showBean = foundData(id);

        boolean modified = false;
        if (showBean == null) {
            showBean = new ShowBean();
            showBean.setHomeBeanId(id);
            showBean.setShown(state);
            mShownCache.add(showBean);
            modified = true;
        } else {
            if (showBean.isShown() != state) {
                showBean.setShown(state);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Loads saved flags only when switching to a different, nonzero family. An empty saved string
     * clears the cache, and a parse that yields null keeps the old entries.
     */
    private void updateShowCacheData(long familyId) {
        if (familyId == 0 || familyId == mCurrentCacheFamilyId) {
            return;
        }
        List<ShowBean> parseResultList;
        String json = PreferencesUtil.getString("device_show_more_config_json" + familyId, "");
        if (!TextUtils.isEmpty(json)) {
            parseResultList = JSON.parseArray(json, ShowBean.class);
            if (parseResultList != null) {
                mShownCache.clear();
                mShownCache.addAll(parseResultList);
            }
        } else {
            mShownCache.clear();
        }
    }

    /**
     * Drops flags for items that no longer appear in the UI list, and saves only when something
     * was removed. Example: cache [A, B] with UI items [A] removes B and writes [A] under the
     * current family's key.
     */
    private void updateShownCache() {
        // 未初始化完成，不做任何处理
        if (FamilyHomeDataManager.getInstance().getUIBeanList().isEmpty()) {
            return;
        }

        List<ShowBean> removeList = new ArrayList<>();
        String homeBeanId;
        for (ShowBean showBean : mShownCache) {
            homeBeanId = showBean.getHomeBeanId();
            boolean isFounded = false;
            for (HomeItemUIBean item : FamilyHomeDataManager.getInstance().getUIBeanList()) {
                if (item.getId().equals(homeBeanId)) {
                    isFounded = true;
                    break;
                }
            }

            if (!isFounded) {
                removeList.add(showBean);
            }
        }

        if (!removeList.isEmpty()) {
            mShownCache.removeAll(removeList);
            PreferencesUtil.set("device_show_more_config_json" + mCurrentCacheFamilyId, JSON.toJSONString(mShownCache));
        }
    }

    /**
     * 获取最近的更新请求时间
     */
    @Override
    public long costAUpdateRequest(long costTime) {
        // Walks the ascending queue. Times at or before costTime are dropped as handled, and the
        // first later time is returned as the next pending redraw; -1 means none is left. Example:
        // queue [1000, 1800, 2600] with costTime 1800 removes 1000 and 1800 and returns 2600.
        long result = -1;
        List<Long> removeTime = new ArrayList<>();
        for (Long time : mUpdateTimeList) {
            if (costTime >= time) {
                removeTime.add(time);
            } else if (costTime < time) {
                result = time;
                break;
            }
        }

        if (!removeTime.isEmpty()) {
            // Removal happens after the loop, once the handled times are known.
            mUpdateTimeList.removeAll(removeTime);
        }

        return result;
    }

    /**
     * 获取点击需要的数据
     */
    @Override
    public Object getClickData(HomeItemUIBean uiBean) {
        // Delegates to the data manager, which resolves what a tap on this item needs.
        return FamilyHomeDataManager.getInstance().getClickData(uiBean);
    }

    /**
     * 获取当前缓存的信息是哪个家庭的
     */
    @Override
    public long getCurrentCacheFamilyId() {
        return mCurrentCacheFamilyId;
    }

    /**
     * 在当前家庭中的角色信息
     */
    @Override
    public int getCurrentFamilyRole() {
        // Returns -999 when there is no family service, no current home id, or no cached HomeBean
        // for that id.
        long homeId = mAbsFamilyService != null ? mAbsFamilyService.getCurrentHomeId() : 0;
        int currentFamilyRole = -999;
        if (homeId == 0) {
            return currentFamilyRole;
        }
        HomeBean homeBean = TuyaHomeSdk.getDataInstance().getHomeBean(homeId);
        return homeBean != null ? homeBean.getRole() : currentFamilyRole;
    }

    /**
     * Resolves the style lazily: a saved name wins. Otherwise it counts the UI items, for example
     * 12 items gives TYPE_MULTI, and saves that choice so it holds from then on.
     */
    @Override
    public Style getCurrentStyle() {
        if (mCurrentStyle == null) {
            String showStyle = getShowTypeNameInSP();
            if (!TextUtils.isEmpty(showStyle)) {
                mCurrentStyle = Style.valueOf(showStyle);
            } else {
                if (getHomeUIBeanList().size() > STYLE1_DEV_COUNTS_LIMIT) {
                    mCurrentStyle = Style.TYPE_MULTI;
                } else {
                    mCurrentStyle = Style.TYPE_FEW;
                }
                saveShowType(mCurrentStyle);
            }
        }

        return mCurrentStyle;
    }

    @Override
    public List<HomeItemUIBean> getHomeUIBeanList() {
        return FamilyHomeDataManager.getInstance().getUIBeanList();
    }

    /**
     * Uses the home bean held by a new home instance for the current id. It does nothing when
     * there is no family service, no current home, or no bean.
     */
    @Override
    public void getLocalDeviceList() {
        if (mAbsFamilyService == null || mAbsFamilyService.getCurrentHomeId() == 0) {
            return;
        }
        HomeBean homeBean = TuyaHomeSdk.newHomeInstance(mAbsFamilyService.getCurrentHomeId()).getHomeBean();
        if (null != homeBean) {
            dataDeal(homeBean);
        }
    }

    /**
     * Returns the field itself; dataDeal clears and refills this same list object, so callers
     * holding it see the rebuilds.
     */
    @Override
    public List<RoomUIBean> getRoomUIBeanList() {
        return mRoomUIList;
    }

    /**
     * Requires both that the app supports BLE and that Bluetooth is on for the activity.
     */
    @Override
    public boolean isBLEEnable() {
        return ConfigUtil.hasSupportBLE(mContext)
                && BLEUtil.checkBLEEnabled(mActivity);
    }

    /**
     * Checks coarse location without prompting the user; prompting goes through message 9092
     * instead.
     */
    @Override
    public boolean isBLEPermissionAllowed() {
        return mCheckPermission.checkSinglePermissionWithoutRequest(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * False when there is no family service, no current home id, or no cached bean.
     */
    @Override
    public boolean isInCurrentFamilyAdmin() {
        long homeId = mAbsFamilyService != null ? mAbsFamilyService.getCurrentHomeId() : 0;
        if (homeId == 0) {
            return false;
        }
        HomeBean homeBean = TuyaHomeSdk.getDataInstance().getHomeBean(homeId);
        return homeBean != null ? homeBean.isAdmin() : false;
    }

    /**
     * Releases everything the constructor registered and also destroys both services, so the
     * instance must not be reused afterwards.
     */
    @Override
    public void onDestroy() {
        unregisterBLEBroadcast();
        FamilyHomeDataManager.getInstance().onDestroy();
        if (mAbsDeviceService != null) {
            mAbsDeviceService.unregisterDeviceServiceListener(onDeviceServiceListener);
            mAbsDeviceService.onDestroy();
        }
        if (mAbsFamilyService != null) {
            mAbsFamilyService.onDestroy();
        }
        TuyaSdk.getEventBus().unregister(this);
    }

    /**
     * Warnings are ignored until the UI list has items; after that, re-analysis is followed by a
     * redraw posted to the UI executor.
     */
    @Override
    public void onEvent(WarnUpdateEventModel eventModel) {
        if (!FamilyHomeDataManager.getInstance().getUIBeanList().isEmpty()) {
            FamilyHomeDataManager.getInstance().analysisData(new Runnable() {
                @Override
                public void run() {
                    ThreadEnv.ui().execute(new Runnable() {
                        @Override
                        public void run() {
                            L.e("HlmHomeData", "WarnUpdateEventModel....");
                            requestUpdateView();
                        }
                    });
                }
            });
        }
    }

    /**
     * Queries every home. Homes with status 2 count as available, and the one matching the current
     * id becomes currentFamily. If that home's rooms are null, full info is fetched first; if that
     * fetch fails, the partial bean is used so the messages are still sent.
     */
    @Override
    public void requestAvailableFamilies() {
        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
            @Override
            public void onSuccess(List<HomeBean> result) {
                L.d(TAG, "requestAvailableFamilies  success");
                HomeBean currentFamily = null;

                final List<HomeBean> availableFamilies = new ArrayList<>();
                for (HomeBean homeBean : result) {
                    if (homeBean.getHomeStatus() == 2) {
                        availableFamilies.add(homeBean);
                    }

                    if (mAbsFamilyService != null && homeBean.getHomeId() == mAbsFamilyService.getCurrentHomeId()) {
                        currentFamily = homeBean;
                    }
                }

                L.i(TAG, "rooms.isComplete:" + (currentFamily != null && currentFamily.getRooms() == null));

                if (currentFamily != null && currentFamily.getRooms() == null) {
                    // A final copy is needed because currentFamily is reassigned inside the loop
                    // and cannot be captured by the anonymous callback.
                    final HomeBean finalCurrentFamily = currentFamily;
                    TuyaHomeSdk.getHomeManagerInstance().queryHomeInfo(currentFamily.getHomeId(), new ITuyaHomeResultCallback() {
                        @Override
                        public void onSuccess(HomeBean homeBean) {
                            onGetCompleteHomeBean(availableFamilies, homeBean);
                        }

                        @Override
                        public void onError(String errorCode, String errorMsg) {
                            onGetCompleteHomeBean(availableFamilies, finalCurrentFamily);
                        }
                    });
                } else {
                    onGetCompleteHomeBean(availableFamilies, currentFamily);
                }
            }

            @Override
            public void onError(String errorCode, String error) {
                L.d(TAG, "requestAvailableFamilies  error");
                // Falls back to the current family's name: it sends 9094 carrying true unless
                // FamilyHomeUtils treats that name as the default family, and sends nothing when
                // the service cannot be found.
                AbsFamilyService absFamilyService = MicroServiceManager.getInstance().findServiceByInterface(AbsFamilyService.class.getName());
                if (null != absFamilyService) {
                    String familyName = absFamilyService.getCurrentHomeName();
                    L.d(TAG, "familyName : " + familyName);
                    boolean isDefaultFamily = FamilyHomeUtils.isDefaultFamily(mActivity, familyName);
                    mHandler.sendMessage(MessageUtil.getMessage(9094, Boolean.valueOf(!isDefaultFamily)));
                }
            }
        });
    }

    /**
     * Passes false to getHomeDetail, while the first-load path passes true; the result arrives in
     * mITuyaHomeResultCallback.
     */
    @Override
    public void requestData() {
        L.d(TAG, "requestData");
        if (mAbsFamilyService != null) {
            mAbsFamilyService.getHomeDetail(mITuyaHomeResultCallback, false);
        }
    }

    /**
     * Waits for the current family's id and name through mOnCurrentFamilyGetter, which then
     * requests the home detail.
     */
    @Override
    public void requestDataFirstLoad() {
        if (mAbsFamilyService != null) {
            mAbsFamilyService.requestCurrentFamilyInfo(mOnCurrentFamilyGetter);
        }
    }

    /**
     * 当该方法被执行，有几种操作：<br/>
     * <p>
     * 第一种情况：当前队列中没有数据
     * 直接进行更新UI
     * <p>
     * 第二种情况：所有数据的更新时间早于了当前时间
     * 间隔 UPDATE_TIME_SPACE_LIMIT 后，再进行UI的更新操作
     * <p>
     * 第三种情况：存在数据的更新时间不早于当前时间
     * <p>
     * 不再执行UI更新，等待下一次满足第一种或第二种情况，执行更新
     */
    public void requestUpdateView() {
        L.v("HlmHomeData", "requestUpdateView");
        long currentTime = System.currentTimeMillis();
        long nextTime = currentTime;
        // The first redraw is sent at once, stamped with the current time that costAUpdateRequest
        // later compares against.
        if (mUpdateTimeList.isEmpty()) {
            mUpdateTimeList.add(nextTime);
            mHandler.sendMessage(MessageUtil.getMessage(9091, nextTime));
        } else {
            // Example: with queue [1000], a call at 1300 appends 1800 and delays the message 500
            // ms; a second call at 1500 finds 1500 is not after 1800 and does nothing.
            int last = mUpdateTimeList.size() - 1;
            long lastTime = mUpdateTimeList.get(last);
            if (currentTime > lastTime) {
                nextTime = lastTime + UPDATE_TIME_SPACE_LIMIT;
                mUpdateTimeList.add(nextTime);
                // 已有待处理的更新消息时不要多次发送，发送一次就好了
                if (!mHandler.hasMessages(9091)) {
                    mHandler.sendMessageDelayed(MessageUtil.getMessage(9091, nextTime),
                            nextTime - currentTime);
                }
            }
        }
    }

    /**
     * Uses the cached bean, asks the manager for that home's warnings, then reprocesses the bean
     * through dataDeal.
     */
    @Override
    public void requestWarnData() {
        if (mAbsFamilyService != null) {
            HomeBean homeBean = TuyaHomeSdk.getDataInstance().getHomeBean(mAbsFamilyService.getCurrentHomeId());
            L.d(TAG, "requestWarnData " + homeBean);
            if (homeBean != null) {
                FamilyHomeDataManager.getInstance().requestWarnData(homeBean.getHomeId());
                dataDeal(homeBean);
            }
        }
    }

    /**
     * Clears the UI items and the style so that getCurrentStyle recounts for the new family, drops
     * the device cache, then requests the home detail. familyId itself goes only to the zero check
     * and to registUpgradeStatusListener.
     */
    @Override
    public void shiftFamily(long familyId) {
        if (familyId == 0 || mAbsFamilyService == null) {
            return;
        }

        if (getHomeUIBeanList() != null) {
            getHomeUIBeanList().clear();
            mCurrentStyle = null;
        }
        if (null != mAbsDeviceService) {
            mAbsDeviceService.clearCache();
        }
        requestData();
        FamilyHomeDataManager.getInstance().registUpgradeStatusListener(familyId);
    }

    /**
     * Toggles between the two styles; a null style becomes TYPE_MULTI, because null is not
     * TYPE_FEW.
     */
    @Override
    public void shiftStyle() {
        mCurrentStyle = mCurrentStyle == Style.TYPE_FEW ? Style.TYPE_MULTI : Style.TYPE_FEW;
        saveShowType(mCurrentStyle);
        L.e("HlmHomeData", "shiftStyle");
        requestUpdateView();
    }

    /**
     * Re-analyzes the device data, then posts a redraw to the UI executor once analysis completes.
     */
    @Override
    public void updateBLEStatus(boolean isBLEEnabled, boolean isBLEAuthorized) {
        // 重新解析设备信息，重新分类
        FamilyHomeDataManager.getInstance().analysisData(new Runnable() {
            @Override
            public void run() {
                ThreadEnv.ui().execute(new Runnable() {
                    @Override
                    public void run() {
                        // 刷新页面
                        L.e("HlmHomeData", "updateBLEStatus");
                        requestUpdateView();
                    }
                });
            }
        });
    }

    /**
     * Passes the cached bean even when it is null, in which case dataDeal reports error 9093.
     */
    @Override
    public void updateCacheData() {
        if (mAbsFamilyService != null) {
            dataDeal(TuyaHomeSdk.getDataInstance().getHomeBean(mAbsFamilyService.getCurrentHomeId()));
        }
    }

    /**
     * The local flags are saved before the manager updates, so anything that reads isSubItemShown
     * during that update sees the new values. A redraw is requested only when the manager reports
     * a change.
     */
    @Override
    public void updateShownData(List<HomeItemUIBean> showAllList, HomeItemUIBean uiBean, boolean isShown) {
        // 先更新预先保存的显示信息
        updateLocalConfig(showAllList, uiBean, isShown);
        // 再解析数据，重新分类
        if (FamilyHomeDataManager.getInstance().updateShownData(showAllList, uiBean, isShown)) {
            ThreadEnv.ui().execute(new Runnable() {
                @Override
                public void run() {
                    // 刷新页面
                    L.e("HlmHomeData", "updateShownData");
                    requestUpdateView();
                }
            });
        }
    }

    /**
     * With a list, the clicked item is the only one that can be shown: every other listed item is
     * set to false, so expanding one collapses its siblings. Example: [A, B, C] with B clicked and
     * isShown true gives A false, B true, C false. With no list, only the clicked item changes.
     * Any change triggers a single save.
     */
    private void updateLocalConfig(List<HomeItemUIBean> showAllList, HomeItemUIBean uiBean, boolean isShown) {
        boolean modified = false;
        boolean accept = false;
        if (showAllList == null || showAllList.isEmpty()) {
            accept = updateLocalConfig(uiBean.getId(), isShown);
            if (accept) {
                modified = true;
            }
        } else {
            for (HomeItemUIBean bean : showAllList) {
                // 点击的选项更新状态
                if (bean.equals(uiBean)) {
                    accept = updateLocalConfig(bean.getId(), isShown);
                } else {
                    accept = updateLocalConfig(bean.getId(), false);
                }

                // Once set, modified stays true, so a later unchanged item cannot cancel the save.
                if (accept && !modified) {
                    modified = true;
                }
            }
        }
        if (modified) {
            PreferencesUtil.set("device_show_more_config_json" + mCurrentCacheFamilyId, JSON.toJSONString(mShownCache));
        }
    }

    /**
     * On success it fires the devices-ready trigger, requests warnings and runs dataDeal before
     * sending 9095 and 9098; 9094 carrying true is sent only when the family info is complete.
     */
    private ITuyaHomeResultCallback mITuyaHomeResultCallback = new ITuyaHomeResultCallback() {
        @Override
        public void onSuccess(HomeBean homeBean) {
            L.d(TAG, "mITuyaHomeResultCallback success");
            AbsHomepageTriggerService absHomepageTriggerService = MicroContext.findServiceByInterface(AbsHomepageTriggerService.class.getName());
            if (absHomepageTriggerService != null) {
                absHomepageTriggerService.fireDevicesTrigger(mActivity, homeBean, DeviceTriggerEnum.DEVICES_READY);
            }

            FamilyHomeDataManager.getInstance().requestWarnData(homeBean.getHomeId());
            dataDeal(homeBean);
            boolean isFamilyInfoCompleted = FamilyHomeUtils.isFamilyInfoCompleted(mActivity, homeBean);
            mHandler.sendMessage(MessageUtil.getMessage(9095,
                    Boolean.valueOf(isFamilyInfoCompleted)));
            mHandler.sendMessage(MessageUtil.getMessage(9098, null));
            if (isFamilyInfoCompleted) {
                mHandler.sendMessage(MessageUtil.getMessage(9094, true));
            }
        }

        @Override
        public void onError(String errorCode, String errorMsg) {
            L.d(TAG, "mITuyaHomeResultCallback onError s " + errorCode + " s1 " + errorMsg);
            resultError(9093, errorCode, errorMsg);
        }
    };

    /**
     * In the closed state it refreshes only while isBLEEnable still returns true; in the open
     * state, only while it returns false.
     */
    private BroadcastReceiver mStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(TAG, "bluetooth state change:" + intent.getIntExtra("state", 0));
            int state = intent.getIntExtra("state", 0);
            switch (state) {
                case BLE_STATUS_CLOSE:
                    if (isBLEEnable()) {
                        updateBLEStatus(false, isBLEPermissionAllowed());
                    }
                    break;
                case BLE_STATUS_OPEN:
                    if (!isBLEEnable()) {
                        updateBLEStatus(true, isBLEPermissionAllowed());
                    }
                    break;
            }
        }
    };

    /**
     * A failure sends 9096 with the response's code and message, or empty strings when the
     * response is null; a success sends 9097 with the config bean.
     */
    private Business.ResultListener<ConfigBean> configListener = new Business.ResultListener<ConfigBean>() {
        @Override
        public void onFailure(BusinessResponse businessResponse, ConfigBean configBean, String s) {
            if (businessResponse != null) {
                resultError(9096, businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            } else {
                resultError(9096, "", "");
            }
        }

        @Override
        public void onSuccess(BusinessResponse businessResponse, ConfigBean configBean, String s) {
            mHandler.sendMessage(MessageUtil.getMessage(9097, configBean));
        }
    };

    /**
     * Every change reloads the cached home through updateCacheData, except an add that has a link
     * result, which requests the full home detail.
     */
    private OnDeviceServiceListener onDeviceServiceListener = new OnDeviceServiceListener() {

        @Override
        public void onDeviceNameChanged(String devId, String name) {
            updateCacheData();
        }

        @Override
        public void onDeviceRemoved(String devId) {
            updateCacheData();
        }

        @Override
        public void onDevicesAdd(List<String> devIds, boolean hasAddLinkResult) {
            if (hasAddLinkResult) {
                requestData();
            } else {
                updateCacheData();
            }
        }

        @Override
        public void onGroupAdd(long groupId) {
            updateCacheData();
        }

        @Override
        public void onGroupDissolved(long groupId) {
            updateCacheData();
        }

        @Override
        public void onGroupNameChanged(long groupId, String name) {
            updateCacheData();
        }

        @Override
        public void onShareDeviceChanged(List<DeviceBean> deviceBeanList) {
            updateCacheData();
        }

        @Override
        public void onShareFamilyRemoved() {
            updateCacheData();
        }

        @Override
        public void onShareGroupChanged(List<GroupBean> groupBeanList) {
            updateCacheData();
        }
    };

    /**
     * Gives the data manager read access to this repo's family, admin, BLE and shown-flag state,
     * and a way to trigger redraws.
     */
    private FamilyHomeDataManager.OnDataGetListener mOnDataGetListener = new FamilyHomeDataManager.OnDataGetListener() {

        @Override
        public ITuyaHome getCurrentTuyaHome() {
            return mAbsFamilyService != null ? mAbsFamilyService.getTuyaHome() : null;
        }

        @Override
        public List<HomeItemUIBean> getUIBeanList() {
            return FamilyHomeDataManager.getInstance().getUIBeanList();
        }

        @Override
        public boolean isAdmin() {
            return isInCurrentFamilyAdmin();
        }

        @Override
        public boolean isBLEOpen() {
            return isBLEEnable();
        }

        @Override
        public boolean isBLEPermissionAllowed() {
            return DeviceListRepo.this.isBLEPermissionAllowed();
        }

        @Override
        public boolean isSubItemShown(String id) {
            return isMoreShown(id);
        }

        @Override
        public void notifyDataChanged(final boolean hasAddLinkResult, final boolean resetOrder) {
            L.i("HlmHomeData", String.format("notifyDataChanged, hasErrorDevice: %b, needClearCache: %b", hasAddLinkResult, resetOrder));
            final Runnable updateViewRunnable = new Runnable() {
                @Override
                public void run() {
                    L.e("HlmHomeData", "notifyDataChanged");
                    requestUpdateView();
                }
            };

            // With resetOrder set, the manager's cache is cleared first and the redraw waits for
            // that; otherwise the redraw is posted at once.
            if (resetOrder) {
                FamilyHomeDataManager.getInstance().clearCacheData(new Runnable() {
                    @Override
                    public void run() {
                        ThreadEnv.ui().execute(updateViewRunnable);
                    }
                });
            } else {
                ThreadEnv.ui().execute(updateViewRunnable);
            }
        }

        @Override
        public void requestBLEPermission() {
            // Asks the presenter, through message 9092, to request the BLE permission.
            mHandler.sendEmptyMessage(9092);
        }
    };

    /**
     * Cancels its own registration on the first callback so it runs once, then loads the home
     * detail with true and registers the upgrade listener for the current home.
     */
    private OnCurrentFamilyGetter mOnCurrentFamilyGetter = new OnCurrentFamilyGetter() {
        @Override
        public void onCurrentFamilyInfoGet(long currentHomeId, String currentHomeName) {
            if (mAbsFamilyService != null) {
                mAbsFamilyService.cancelRequestCurrentFamilyInfo(mOnCurrentFamilyGetter);
                mAbsFamilyService.getHomeDetail(mITuyaHomeResultCallback, true);

                FamilyHomeDataManager.getInstance().registUpgradeStatusListener(mAbsFamilyService.getCurrentHomeId());
            }
        }
    };
}
