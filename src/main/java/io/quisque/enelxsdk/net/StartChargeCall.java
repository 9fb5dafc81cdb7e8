/*
 * Starts a charging session for one EVSE and charge card UID, then turns the JSON reply into a
 * charge id or a QAPIException. The overrides supply the POST method, the endpoint and the request
 * body. onCompleted and onError then route the outcome to notifyResponse or notifyFailure.
 */
package io.quisque.enelxsdk.net;

import android.util.Log;

import io.quisque.enelxsdk.httpclient.Method;
import io.quisque.enelxsdk.utils.StringUtils;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class StartChargeCall extends QAPICall<String> {

    private final String mEvseId;
    private final String mChargeCardUid;

    StartChargeCall(String baseUrl, String appId, String authToken, String evseId, String chargeCardUid) {
        super(baseUrl, appId, authToken);

        mEvseId = evseId;
        mChargeCardUid = chargeCardUid;
    }

    @Override
    protected Method buildMethod() {
        return Method.POST;
    }

    @Override
    protected String buildEndpoint() {
        return "/v2/services/charge/charging-processes";
    }

    @Override
    protected JSONObject buildRequestObject() throws JSONException {
        // Body shape: {"idTag": {"tagId": uid, "type": "UID"}, "evseId": id}.
        JSONObject idTag = new JSONObject();
        idTag.put("tagId", mChargeCardUid);
        idTag.put("type", "UID");

        JSONObject request = new JSONObject();
        request.put("idTag", idTag);
        request.put("evseId", mEvseId);

        return request;
    }

    @Override
    protected void onCompleted(int responseCode, Map<String, String> headers, JSONObject body) {
        Log.d(LOG_TAG, "[StartChargeCall] Call completed with status " + responseCode +
                " and response: " + body);

        // Any status other than 200 fails non-recoverably before the body is read; a 404, for
        // example, gives the code STATUS_CODE_404.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            notifyFailure(new QAPIException("STATUS_CODE_" + responseCode,
                    "Unexpected status code: " + responseCode, false));
            return;
        }

        // An errorCode field overrides a 200 status, and its value becomes the exception's code.
        if (body.has("errorCode")) {
            String errorCode = body.optString("errorCode");
            notifyFailure(new QAPIException(errorCode, "Error code: " + errorCode, false));
            return;
        }

        String chargeId;
        try {
            // getString throws JSONException when the key is missing, which lands in the catch
            // below.
            chargeId = body.getString("chargeId");

            // A JSON null can come back from getString as the text "null", hence the separate
            // isNull check. Empty and null ids both end as INVALID_RESPONSE.
            if (StringUtils.isEmpty(chargeId) || body.isNull("chargeId")) {
                throw new JSONException("chargeId is empty or null");
            }
        } catch (JSONException exc) {
            Log.e(LOG_TAG, "[StartChargeCall] Invalid response", exc);
            notifyFailure(new QAPIException("INVALID_RESPONSE", exc, false));
            return;
        }

        notifyResponse(chargeId);
    }

    @Override
    protected void onError(Exception exception) {
        // In this call, transport errors are the only failures marked recoverable.
        notifyFailure(new QAPIException("CALL_ERROR", exception, true));
    }
}
