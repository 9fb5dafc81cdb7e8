/*
 * Base class for calls to the charge service. It joins the base URL with each subclass's endpoint
 * and adds the headers all requests share. Method, parsing and error handling are left to
 * subclasses and JSONCall.
 */
package io.quisque.enelxsdk.net;

import io.quisque.enelxsdk.httpclient.JSONCall;
import io.quisque.enelxsdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

abstract class QAPICall<R> extends JSONCall<R, QAPIException> {

    static final String LOG_TAG = "QEnelX.NET.APICall";
    private final String mBaseUrl;
    private final String mAppId;
    private final String mAuthToken;

    QAPICall(String baseUrl, String appId, String authToken) {
        mBaseUrl = baseUrl;
        mAppId = appId;
        mAuthToken = authToken;
    }

    @Override
    protected final String buildUrl() {
        // Plain concatenation with no separator added. GetChargeCall's endpoint starts with "/",
        // so the base URL is expected to have no trailing slash.
        return mBaseUrl + buildEndpoint();
    }

    protected abstract String buildEndpoint();

    @Override
    protected Map<String, String> buildRequestHeaders() {
        Map<String, String> result = new HashMap<>();
        // Authorization and the app id header are omitted when StringUtils.isNotEmpty rejects
        // their value; X-QUISQUE-ACCESS is always sent as USER.
        if (StringUtils.isNotEmpty(mAuthToken)) {
            result.put("Authorization", "Bearer " + mAuthToken);
        }
        if (StringUtils.isNotEmpty(mAppId)) {
            result.put("QUISQUE-APP-ID", mAppId);
        }
        result.put("X-QUISQUE-ACCESS", "USER");
        return result;
    }

}
