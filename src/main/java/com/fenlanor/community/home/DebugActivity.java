/*
 * Provides a debug screen for switching the app between backend environments. initData loads the
 * debug environment list, resolves the stored environment name to an ENVDebug and checks the
 * matching radio button. Radio changes replace selectedEnv through findEnvById. The complete
 * button reinitialises the client for the chosen environment, saves its name and closes the
 * screen; the test button only logs the APK directory. initData checks the radio buttons that
 * initView binds, so the views must be bound first.
 */
package com.fenlanor.community.home;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenlanor.community.ENVDebug;
import com.fenlanor.community.R;
import com.fenlanor.community.ZGUrlConstants;
import com.fenlanor.mclient.client.ZghlMClient;
import com.fenlanor.mclient.client.ZghlStateListener;
import com.fenlanor.mclient.client.utils.LogUtil;
import com.fenlanor.mclient.client.utils.ZghlUtil;
import com.fenlanor.mclient.http.OkGoHttp;
import com.fenlanor.openui.base.BaseActivity;
import com.fenlanor.openui.beans.EventBusBean;
import com.fenlanor.openui.utils.AppUtils;
import com.fenlanor.openui.utils.ToastUtils;
import com.fenlanor.openui.utils.ZGSpUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DebugActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private RadioGroup envRadioGroup;
    private RadioButton preRadio;
    private RadioButton devRadio;
    private RadioButton testRadio;
    private RadioButton releaseRadio;
    private RadioButton preOpenRadio;
    private RadioButton preOpenSandboxRadio;
    private RadioButton devOpenRadio;
    private RadioButton releaseOpenRadio;
    private RadioButton releaseOpenSandboxRadio;
    private RadioButton privateFsRadio;
    private Button completeButton;
    private Button testButton;

    /**
     * Never null once initData has run, because both finders fall back to a new id-0 entry instead
     * of returning null.
     */
    private ENVDebug selectedEnv;
    /**
     * May be null or empty; both finders check for that before searching.
     */
    private List<ENVDebug> envList;

    /**
     * Resets state for an open-platform environment. It wipes the preferences and the shared HTTP
     * headers, writes back the version code and the base URL, rebuilds the URLs and posts event
     * code 10001. It then reinitialises preferences and authenticates the client with the
     * environment's app id and secret.
     */
    private void initClient() {
        ZGSpUtil.clearAll();
        OkGoHttp.commonHeaders.clear();
        // Written straight after the clear so the version code survives it.
        ZGSpUtil.put("sp_version_code", AppUtils.getVersionCode());
        // The base URL goes into the separate "debug_sp" file rather than the default store.
        ZGSpUtil.putInFile("base_url", selectedEnv.getBaseUrl(), "debug_sp");
        ZGUrlConstants.initUrl(false, "https://api.platform.example");
        LogUtil.e("DebugActivity", ZGUrlConstants.baseUrl + ZGUrlConstants.getPrivatePath());
        EventBus.getDefault().post(new EventBusBean<>(0, 10001, ""));
        ZGSpUtil.init(getApplication());
        ZghlMClient.setDebug(true);
        // Id 9 gets its own package name; every other open environment uses the second one.
        if(selectedEnv.getId()==9){
            ZghlUtil.setPackage("com.zgthl.smart");
        }else {
            ZghlUtil.setPackage("smartlifeopen");
        }
        // The token endpoint is the environment base URL plus the fixed path, for example base B
        // gives B/openapi/v3/oauth/token. Success does nothing, and an error shows a toast with
        // the server message.
        ZghlMClient.init(this, selectedEnv.getAppId(), selectedEnv.getAppSecret(),selectedEnv.getBaseUrl() +"/openapi/v3/oauth/token", new ZghlStateListener() {
            @Override
            public void onSuccess(int code, String message) {
            }

            @Override
            public void onError(int code, String message) {
                ToastUtils.showToast("鉴权失败：" + message);
            }
        });
    }

    /**
     * Resets state for a private environment. Unlike initClient, it keeps the HTTP headers, does
     * not reinitialise ZGSpUtil, and uses initPrivate with the same URL and package setup as
     * ZgApplication.initConfig.
     */
    private void initPrivateEnv(){
        ZGSpUtil.clearAll();
        ZGSpUtil.put("sp_version_code", AppUtils.getVersionCode());
        ZGSpUtil.putInFile("base_url", selectedEnv.getBaseUrl(), "debug_sp");

        ZGUrlConstants.initUrl(TextUtils.equals("mijiashequ", "gxymj"), "https://api.platform.example");
        ZghlMClient.initPrivate(this, ZGUrlConstants.baseUrl, ZGUrlConstants.getPrivatePath());

        LogUtil.e("DebugActivity", ZGUrlConstants.baseUrl + ZGUrlConstants.getPrivatePath());
        EventBus.getDefault().post(new EventBusBean<>(0, 10001, ""));
        ZghlUtil.setPackage("mijiashequ");
        if(TextUtils.equals("mijiashequ","xiaowo")){
            ZghlUtil.setPackage("littlesnail");
        }
    }

    private void logApkDir(){
        LogUtil.e("DebugActivity",getExternalFilesDir("apk").getAbsolutePath());
    }

    /**
     * The argument is first compared with the release URL constant; otherwise entries are matched
     * by name, not by URL. Example: initData's default name does not equal the URL, so the list is
     * searched by name, and if no entry has that name the id-0 fallback is returned.
     */
    public ENVDebug findEnvByUrl(String url) {
        if (TextUtils.equals("https://api.platform.example", url)) {
            return new ENVDebug(0, "正式环境", "https://api.platform.example");
        }
        ENVDebug envDebug = null;
        if (envList != null && envList.size() > 0) {
            for (int i = 0, len = envList.size(); i < len; i++) {
                if (TextUtils.equals(envList.get(i).getName(), url)) {
                    envDebug = envList.get(i);
                    break;
                }
            }
        }
        if (envDebug == null) {
            envDebug = new ENVDebug(0, "正式环境", "https://api.platform.example");
        }
        return envDebug;
    }

    /**
     * Id 0 returns a new release entry without searching. Otherwise the first entry with that id
     * wins, and an unknown id falls back to the id-0 entry.
     */
    public ENVDebug findEnvById(int id) {
        if (id == 0) {
            return new ENVDebug(0, "正式环境", "https://api.platform.example");
        }
        ENVDebug envDebug = null;
        if (envList != null && envList.size() > 0) {
            for (int i = 0, len = envList.size(); i < len; i++) {
                if (envList.get(i).getId() == id) {
                    envDebug = envList.get(i);
                    break;
                }
            }
        }
        if (envDebug == null) {
            envDebug = new ENVDebug(0, "正式环境", "https://api.platform.example");
        }
        return envDebug;
    }

    @Override
    public void initData() {
        envList = ZGUrlConstants.getDebugEnvList();
        // The key holds the name that onClick saves. When the key is absent, the default name
        // passes through findEnvByUrl and ends in the release entry if nothing matches.
        selectedEnv = findEnvByUrl((String) ZGSpUtil.get("env_name", "正式环境"));
        LogUtil.e("DebugActivity", "当前：" + selectedEnv.toString());
        // Ids outside 0 to 9 leave no button checked. Because the listener is already attached,
        // each setChecked here also runs onCheckedChanged, which reassigns selectedEnv through
        // findEnvById.
        if (selectedEnv.getId() == 1) {
            preRadio.setChecked(true);
        } else if (selectedEnv.getId() == 2) {
            devRadio.setChecked(true);
        }else if (selectedEnv.getId() == 3) {
            testRadio.setChecked(true);
        } else if (selectedEnv.getId() == 0) {
            releaseRadio.setChecked(true);
        } else if (selectedEnv.getId() == 8) {
            privateFsRadio.setChecked(true);
        } else if (selectedEnv.getId() == 7) {
            devOpenRadio.setChecked(true);
        }else if (selectedEnv.getId() == 6) {
            preOpenSandboxRadio.setChecked(true);
        } else if (selectedEnv.getId() == 4) {
            releaseOpenRadio.setChecked(true);
        }else if (selectedEnv.getId() == 5) {
            preOpenRadio.setChecked(true);
        }else if (selectedEnv.getId() == 9) {
            releaseOpenSandboxRadio.setChecked(true);
        }
    }

    @Override
    public void initView() {
        completeButton = findViewById(R.id.btn_debug_complete);
        envRadioGroup = findViewById(R.id.rg_debug);
        preRadio = findViewById(R.id.rb_debug_pre);
        devRadio = findViewById(R.id.rb_debug_dev);
        testRadio = findViewById(R.id.rb_debug_test);
        releaseRadio = findViewById(R.id.rb_debug_release);
        preOpenRadio = findViewById(R.id.rb_debug_pre_open);
        preOpenSandboxRadio = findViewById(R.id.rb_debug_pre_open_s);
        devOpenRadio = findViewById(R.id.rb_debug_dev_open);
        releaseOpenRadio = findViewById(R.id.rb_debug_release_open);
        releaseOpenSandboxRadio = findViewById(R.id.rb_debug_release_open_sandbox);
        privateFsRadio = findViewById(R.id.rb_debug_private_fs);
        testButton = findViewById(R.id.btn_debug_test);
        // This button cannot be clicked, so it is only ever checked by initData for id 9.
        releaseOpenSandboxRadio.setClickable(false);
        completeButton.setOnClickListener(this);
        testButton.setOnClickListener(this);
        envRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_debug);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Unlisted ids, including the non-clickable id-9 button, hit default and leave selectedEnv
        // as it was.
        switch (checkedId) {
            case R.id.rb_debug_pre:
                selectedEnv = findEnvById(1);
                break;
            case R.id.rb_debug_pre_open:
                selectedEnv = findEnvById(5);
                break;
            case R.id.rb_debug_pre_open_s:
                selectedEnv = findEnvById(6);
                break;
            case R.id.rb_debug_release:
                selectedEnv = findEnvById(0);
                break;
            case R.id.rb_debug_test:
                selectedEnv = findEnvById(3);
                break;
            case R.id.rb_debug_dev:
                selectedEnv = findEnvById(2);
                break;
            case R.id.rb_debug_dev_open:
                selectedEnv = findEnvById(7);
                break;
            case R.id.rb_debug_private_fs:
                selectedEnv = findEnvById(8);
                break;
            case R.id.rb_debug_release_open:
                selectedEnv = findEnvById(4);
                break;
            default:
                break;
        }
        LogUtil.e("DebugActivity", "切换：" + selectedEnv.toString());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_debug_complete:
                // Envtype 1 takes the open-platform path; every other value takes the private
                // path.
                if (selectedEnv.getEnvType() != 1) {
                    initPrivateEnv();
                } else {
                    initClient();
                }
                // The name is saved only after the init methods run, because both call clearAll
                // and would otherwise erase it.
                ZGSpUtil.put("env_name", selectedEnv.getName());
                finish();
                break;
            case R.id.btn_debug_test:
                logApkDir();
                break;
            default:
                break;
        }
    }
}
