/*
 * Adapts an OkGo StringCallback to a ZghlStateListener by parsing the response body as JSON into
 * OkHttpResult. The listener gets onSuccess for code 200 with a payload string, or onError with
 * the server code or -1. Code 1006 on a normal request is passed to
 * ZghlMClientHelper.refreshLoginToken with the listener instead of being reported directly. Codes
 * 1086 and 1087 trigger re-authorization and a "need_relogin" MQTT message before the error is
 * reported. The listener may be null, in which case outcomes are dropped apart from those side
 * effects.
 */
package com.fenlanor.mclient.others;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenlanor.mclient.client.ZghlMClient;
import com.fenlanor.mclient.client.ZghlStateListener;
import com.fenlanor.mclient.client.beans.OkHttpResult;
import com.fenlanor.mclient.client.utils.LogUtil;

public class DataCallBack extends StringCallback {

    private ZghlStateListener stateListener;
    /**
     * Any value other than 0 turns off the token-refresh path, so code 1006 is then reported as an
     * ordinary error.
     */
    private int requestType = 0; //0 为普通请求

    private DataCallBack() {
    }

    public DataCallBack(int requestType, ZghlStateListener listener) {
        this.requestType = requestType;
        stateListener = listener;
    }

    public DataCallBack(ZghlStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void onError(Response<String> response) {
        super.onError(response);
        // Transport-level failure: the HTTP status code and the exception message go to the
        // listener.
        if (stateListener != null)
            stateListener.onError(response.code(), response.getException().getMessage());
    }

    @Override
    public void onSuccess(Response<String> response) {
        LogUtil.e("DataCallBack", " onSuccess " + response);
        OkHttpResult result = null;
        try {
            // A body that fails to parse is reported as -1 with "UN_ERROR" and handling stops; a
            // null result gets the same report in the final else.
            result = JSON.parseObject(response.body(), OkHttpResult.class);
        } catch (Exception e) {
            if (stateListener != null)
                stateListener.onError(-1, "UN_ERROR");
            return;
        }
        if (result != null) {//对result非空判断
            if (result.getCode() == 200) {
                //正常情况
                if (stateListener != null) {
                    LogUtil.e("DataCallBack", " onSuccess 200");
                    String res = "";
                    // The payload is picked in this order: decoded content when an interceptor
                    // exists and content is non-empty, then data, then msg, otherwise an empty
                    // string. For example, empty content with data "x" yields "x".
                    if (ZghlMClientHelper.getInstance().getDataInterceptor() != null && !TextUtils.isEmpty(result.getContent())) {
                        res = ZghlMClientHelper.getInstance().getDataInterceptor().decodeContent(result.getContent());
                    } else if (!TextUtils.isEmpty(result.getData())) {
                        res = result.getData();
                    } else if (!TextUtils.isEmpty(result.getMsg())) {
                        res = result.getMsg();
                    }
                    stateListener.onSuccess(result.getCode(), res);
                }
            } else {
                LogUtil.e("DataCallBack", " onSuccess " + result.getCode());
                // 1006 goes to the refresh path only for normal requests, and the listener is
                // handed over so the refresh logic reports the outcome.
                if (result.getCode() == 1006 && requestType == 0) {
                    //token错误 并且是普通请求
                    ZghlMClientHelper.getInstance().refreshLoginToken(stateListener, result.getCode(), "" + result.getMsg());
                } else if (result.getCode() == 1086 || result.getCode() == 1087) {
                    // For 1086 or 1087, autoOauthorization is called with null, the MQTT listener,
                    // if set, gets "need_relogin" with the message, and the error still reaches
                    // stateListener.
                    ZghlMClient.getInstance().autoOauthorization(null);
                    if (ZghlMClient.getInstance().getMqttListener() != null) {
                        ZghlMClient.getInstance().getMqttListener().onReceiveMessage("need_relogin", "" + result.getMsg());
                    }
                    if (stateListener != null) {
                        stateListener.onError(result.getCode(), "" + result.getMsg());
                    }
                } else {
                    if (stateListener != null) {
                        stateListener.onError(result.getCode(), "" + result.getMsg());
                    }
                }
            }
        } else {
            if (stateListener != null) {
                stateListener.onError(-1, "UN_ERROR");
            }
        }
    }
}
