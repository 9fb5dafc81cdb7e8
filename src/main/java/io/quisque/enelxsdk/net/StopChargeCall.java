/*
 * Stops one charging process by sending a PUT with {"status": "STOPPED"} to that process's URL. A
 * success carries no value. Status and errorCode handling matches the start call, except that a
 * null or JSON-null body is accepted here.
 */
package io.quisque.enelxsdk.net;

import android.util.Log;

import io.quisque.enelxsdk.httpclient.Method;
import io.quisque.enelxsdk.utils.URLUtils;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class StopChargeCall extends QAPICall<Void> {

    private final String mChargeId;

    StopChargeCall(String baseUrl, String appId, String authToken, String chargeId) {
        super(baseUrl, appId, authToken);

        mChargeId = chargeId;
    }

    @Override
    protected Method buildMethod() {
        return Method.PUT;
    }

    @Override
    protected String buildEndpoint() {
        // The charge id, passed through URLUtils.encode, is the last path segment, so the request
        // targets that single process.
        return "/v2/services/charge/charging-processes/" + URLUtils.encode(mChargeId);
    }

    @Override
    protected JSONObject buildRequestObject() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("status", "STOPPED");
        return request;
    }

    @Override
    protected void onCompleted(int responseCode, Map<String, String> headers, JSONObject body) {
        Log.d(LOG_TAG, "[StopChargeCall] Call completed with status " + responseCode +
                " and response: " + body);

        if (responseCode != HttpURLConnection.HTTP_OK) {
            notifyFailure(new QAPIException("STATUS_CODE_" + responseCode,
                    "Unexpected status code " + responseCode, false));
            return;
        }

        // A null or JSONObject.NULL body goes straight to success. Only a present errorCode turns
        // a 200 into a non-recoverable failure, with its value as the code.
        if (body != null && !JSONObject.NULL.equals(body) && body.has("errorCode")) {
            String errorCode = body.optString("errorCode");
            notifyFailure(new QAPIException(errorCode, "Error code: " + errorCode, false));
            return;
        }

        // The result type is Void, so null is the only value that can be reported.
        notifyResponse(null);
    }

    @Override
    protected void onError(Exception exception) {
        // Transport errors stay recoverable, unlike status and errorCode failures.
        notifyFailure(new QAPIException("CALL_ERROR", exception, true));
    }
}
