/*
 * Wraps the OkGo library to send GET, POST, PUT and DELETE requests, multipart uploads and POST
 * downloads, each tagged so that cancelRequest can abort them by tag. One static HttpHeaders
 * object, commonHeaders, is shared by every request method except getWithHeader. getInstance
 * refreshes the authorization entry in it on every call, so callers should get the instance right
 * before sending. Paths not starting with "http" are prefixed with the base URL stored under
 * SPsConstants.BASE_URL. get, post, put and delete run non-empty params through the helper's data
 * interceptor when one is set.
 */
package com.fenlanor.mclient.http;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.DeleteRequest;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.PutRequest;
import com.fenlanor.mclient.others.SPsConstants;
import com.fenlanor.mclient.others.UrlConfig;
import com.fenlanor.mclient.others.ZghlMClientHelper;
import com.fenlanor.mclient.utils.SpUtil;

import java.io.File;
import java.util.Map;

public class OkGoHttp {
    /**
     * Created lazily by getInstance, with double-checked locking on the class; the constructor is
     * private, so getInstance is the only way to obtain it.
     */
    private static OkGoHttp instance;
    /**
     * Header name under which getInstance stores the current token in commonHeaders.
     */
    public static String AUTHORIZATION_HEADER = "authorization";
    /**
     * Static and changed in place by addHeader and replaceHeader, so a header added for one call
     * stays on every later request that uses commonHeaders.
     */
    public static HttpHeaders commonHeaders = new HttpHeaders();

    private OkGoHttp() {

    }

    public static OkGoHttp getInstance() {
        if (instance == null) {
            synchronized (OkGoHttp.class) {
                if (instance == null) {
                    instance = new OkGoHttp();
                }
            }
        }
        // Runs on every getInstance call, not only the first, so a changed token replaces the old
        // value; when the token is empty, the previous header is left as it is.
        String token = ZghlMClientHelper.getInstance().getAuthorizationHeader(false);
        if (!TextUtils.isEmpty(token)) {//更新header
            OkGoHttp.addHeader(OkGoHttp.AUTHORIZATION_HEADER, token);
        }
        return instance;
    }

    /**
     * 添加公共请求头
     *
     * @param headKey
     * @param headValue
     */
    public static void addHeader(String headKey, String headValue) {
        // put replaces any value already held for the same key, so calling this again with
        // AUTHORIZATION_HEADER updates the token instead of adding a second one.
        commonHeaders.put(headKey, headValue);
    }

    /**
     * 替换公共请求头
     *
     * @param headKey
     * @param headValue
     */
    public static void replaceHeader(String headKey, String headValue) {
        // Removes every common header, including the authorization entry, and leaves only this
        // pair; the next getInstance call adds the token back if one is available.
        commonHeaders.clear();
        commonHeaders.put(headKey, headValue);
    }

    /**
     * 取消该tag相关的请求
     *
     * @param tag
     */
    public void cancelRequest(Object tag) {
        // Cancels every pending request that was given this tag through the methods below.
        OkGo.getInstance().cancelTag(tag);
    }

    /**
     * get请求
     *
     * @param tag      当前网络请求标签
     * @param url      不能为空
     * @param params   为空的话传null或空的map
     * @param callBack
     */
    public <T> void get(final Object tag, String url, Map<String, String> params, StringCallback callBack) {
        // url must be non-null. A relative path is joined to the stored base with no separator
        // added, so for path "user/info" and base B the request goes to B + "user/info"; the base
        // and the path must supply the slash between them.
        if (!url.startsWith("http")) {
            // The base is read again on each relative request and copied into UrlConfig.baseUrl,
            // so a newly stored base takes effect at once.
            UrlConfig.baseUrl = (String) SpUtil.getGlobal(SPsConstants.BASE_URL, "");
            url = UrlConfig.baseUrl + url;
        }
        Map<String, String> tempParams;
        // Encoding happens only when an interceptor is registered and params holds at least one
        // entry; a null or empty map is passed on unchanged.
        if (ZghlMClientHelper.getInstance().getDataInterceptor() != null && params != null && params.size() > 0) {
            tempParams = ZghlMClientHelper.getInstance().getDataInterceptor().encodeParams(params);
        } else {
            tempParams = params;
        }
        GetRequest<String> getRequest = OkGo.<String>get(url)
                .headers(commonHeaders)
                .tag(tag);

        getRequest
                .params(tempParams)
                .execute(callBack);
    }

    /**
     * get请求
     *
     * @param tag      当前网络请求标签
     * @param url      不能为空
     * @param params   为空的话传null或空的map
     * @param callBack
     */
    public <T> void getDirect(final Object tag, String url, Map<String, String> params, StringCallback callBack) {
        // Same URL handling as get, but params skip the data interceptor and are sent exactly as
        // given.
        if (!url.startsWith("http")) {
            UrlConfig.baseUrl = (String) SpUtil.getGlobal(SPsConstants.BASE_URL, "");
            url = UrlConfig.baseUrl + url;
        }

        GetRequest<String> getRequest = OkGo.<String>get(url)
                .headers(commonHeaders)
                .tag(tag);

        getRequest
                .params(params)
                .execute(callBack);
    }


    /**
     * get请求
     *
     * @param tag          当前网络请求标签
     * @param key          请求头名称，只供该请求使用
     * @param value        请求头的值，只供该请求使用
     * @param url          不能为空
     * @param params       为空的话传null或空的map
     * @param callBack
     */
    public <T> void getWithHeader(final Object tag, String key, String value, String url, Map<String, String> params, StringCallback callBack) {
        if (!url.startsWith("http")) {
            UrlConfig.baseUrl = (String) SpUtil.getGlobal(SPsConstants.BASE_URL, "");
            url = UrlConfig.baseUrl + url;
        }

        // Sends only this single header and not commonHeaders, so no authorization header goes out
        // unless key names it.
        GetRequest<String> getRequest = OkGo.<String>get(url)
                .headers(key, value)
                .tag(tag);

        getRequest
                .params(params)
                .execute(callBack);
    }

    /**
     * post请求
     *
     * @param tag      当前网络请求标签
     * @param url      不能为空
     * @param params   为空的话传null或空的map
     * @param callBack
     */
    public <T> void post(final Object tag, String url, Map<String, String> params, final StringCallback callBack) {
        if (!url.startsWith("http")) {
            UrlConfig.baseUrl = (String) SpUtil.getGlobal(SPsConstants.BASE_URL, "");
            url = UrlConfig.baseUrl + url;
        }

        Map<String, String> tempParams;
        // Same interceptor rule as get: only a non-empty map is encoded.
        if (ZghlMClientHelper.getInstance().getDataInterceptor() != null && params != null && params.size() > 0) {
            tempParams = ZghlMClientHelper.getInstance().getDataInterceptor().encodeParams(params);
        } else {
            tempParams = params;
        }
        PostRequest<String> postRequest = OkGo.<String>post(url)
                .headers(commonHeaders)
                .tag(tag);

        postRequest
                .params(tempParams)
                .execute(callBack);
    }

    /**
     * put请求
     *
     * @param tag      当前网络请求标签
     * @param url      不能为空
     * @param params   为空的话传null或空的map
     * @param callBack
     */
    public <T> void put(final Object tag, String url, Map<String, String> params, final StringCallback callBack) {
        if (!url.startsWith("http")) {
            UrlConfig.baseUrl = (String) SpUtil.getGlobal(SPsConstants.BASE_URL, "");
            url = UrlConfig.baseUrl + url;
        }

        Map<String, String> tempParams;
        if (ZghlMClientHelper.getInstance().getDataInterceptor() != null && params != null && params.size() > 0) {
            tempParams = ZghlMClientHelper.getInstance().getDataInterceptor().encodeParams(params);
        } else {
            tempParams = params;
        }
        PutRequest<String> putRequest = OkGo.<String>put(url)
                .headers(commonHeaders)
                .tag(tag);

        putRequest
                .params(tempParams)
                .execute(callBack);
    }

    /**
     * delete请求
     *
     * @param tag      当前网络请求标签
     * @param url      不能为空
     * @param params   为空的话传null或空的map
     * @param callBack
     */
    public <T> void delete(final Object tag, String url, Map<String, String> params, final StringCallback callBack) {
        if (!url.startsWith("http")) {
            UrlConfig.baseUrl = (String) SpUtil.getGlobal(SPsConstants.BASE_URL, "");
            url = UrlConfig.baseUrl + url;
        }

        Map<String, String> tempParams;
        if (ZghlMClientHelper.getInstance().getDataInterceptor() != null && params != null && params.size() > 0) {
            tempParams = ZghlMClientHelper.getInstance().getDataInterceptor().encodeParams(params);
        } else {
            tempParams = params;
        }
        DeleteRequest<String> deleteRequest = OkGo.<String>delete(url)
                .headers(commonHeaders)
                .tag(tag);

        deleteRequest
                .params(tempParams)
                .execute(callBack);
    }

    /**
     * 上传文件
     *
     * @param tag          当前网络请求标签
     * @param url          不能为空
     * @param params       为空的话传null或空的map
     * @param file         上传文件
     * @param httpCallBack 回调函数
     */
    public <T> void uploadFile(final Object tag, String url, Map params, final File file, final
    StringCallback httpCallBack) {

        // Unlike the methods above, url is not prefixed and must already be absolute, and params
        // bypass the interceptor; the file is added as a part named "file".
        PostRequest<String> postRequest = OkGo.<String>post(url);
        postRequest
                .tag(tag)
                .headers(commonHeaders)
                .params(params)
                .params("file", file)
                .execute(httpCallBack);
    }

    /**
     * post请求下载文件
     *
     * @param tag
     * @param url
     * @param fileCallback
     */
    public <T> void downloadByPost(final Object tag, String url, final FileCallback fileCallback) {
        // No parameters are sent and url is used as given; the FileCallback receives the response
        // as a File.
        PostRequest<File> postRequest = OkGo.<File>post(url)
                .tag(tag);
        postRequest
                .headers(commonHeaders)
                .execute(fileCallback);
    }
}
