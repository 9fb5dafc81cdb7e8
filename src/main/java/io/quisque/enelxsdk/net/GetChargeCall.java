/*
 * Fetches one charge by id with a GET to the charging-processes endpoint and turns the JSON reply
 * into NETChargeInfo. onCompleted reports a failure for a non-200 status, for an errorCode in the
 * body, or for a body it cannot parse. Otherwise it hands the filled result to notifyResponse.
 * Errors raised before any reply arrive in onError.
 */
package io.quisque.enelxsdk.net;

import android.util.Log;

import io.quisque.enelxsdk.httpclient.Method;
import io.quisque.enelxsdk.utils.StringUtils;
import io.quisque.enelxsdk.utils.URLUtils;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GetChargeCall extends QAPICall<NETChargeInfo> {

    private final String mChargeId;

    GetChargeCall(String baseUrl, String appId, String authToken, String chargeId) {
        super(baseUrl, appId, authToken);
        mChargeId = chargeId;
    }

    @Override
    protected Method buildMethod() {
        return Method.GET;
    }

    @Override
    protected String buildEndpoint() {
        // The id is URL-encoded so characters such as '/' or spaces cannot change the path.
        return "/v2/services/charge/charging-processes/" + URLUtils.encode(mChargeId);
    }

    @Override
    protected void onCompleted(int statusCode, Map<String, String> headers, JSONObject response) {
        Log.d(LOG_TAG, "[GetChargeCall] Call completed with status " + statusCode + " and response: " + response);
        // For example, 404 becomes code "STATUS_CODE_404", which the manager's parseError turns
        // into OTHER.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            notifyFailure(new QAPIException("STATUS_CODE_" + statusCode, "Unexpected status code " + statusCode, false));
            return;
        }

        // A 200 reply can still carry an error; its errorCode text becomes the failure code.
        if (response.has("errorCode")) {
            String errorCode = response.optString("errorCode");
            notifyFailure(new QAPIException(errorCode, "Error code: " + errorCode, false));
            return;
        }

        NETChargeInfo result = new NETChargeInfo();
        try {
            // id, status, and the elapsedTime and consumedEnergy inside energyData are required; a
            // missing one throws JSONException and the reply counts as INVALID_RESPONSE. amount
            // and currency are optional, and optString gives "" when they are absent.
            result.id = response.getString("id");
            result.amount = StringUtils.nullIfEmpty(response.optString("amount"));
            result.currency = StringUtils.nullIfEmpty(response.optString("currency"));

            JSONObject jsonEnergyData = response.optJSONObject("energyData");
            // optJSONObject returns null when energyData is absent or is not an object; energyData
            // then stays null.
            if (jsonEnergyData != null && !JSONObject.NULL.equals(jsonEnergyData)) {
                result.energyData = new NETChargeInfo.EnergyData();
                result.energyData.elapsedTime = jsonEnergyData.getInt("elapsedTime");
                result.energyData.consumedEnergy = jsonEnergyData.getString("consumedEnergy");
                result.energyData.sessionStatus = parseEnergyDataSessionStatus(jsonEnergyData, "sessionStatus");
            }

            result.status = parseStatus(response, "status");
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "[GetChargeCall] Invalid response", e);
            notifyFailure(new QAPIException("INVALID_RESPONSE", e, false));
            return;
        }
        notifyResponse(result);
    }

    @Override
    protected void onError(Exception cause) {
        // Failures raised before any reply is received are wrapped with code CALL_ERROR.
        notifyFailure(new QAPIException("CALL_ERROR", cause, true));
    }

    private NETChargeInfo.EnergyData.SessionStatus parseEnergyDataSessionStatus(JSONObject json, String field) throws JSONException {
        // Uppercasing with Locale.ROOT keeps "pending" as "PENDING" even on a device with a
        // Turkish locale, where the default rule would give a dotted capital I.
        return NETChargeInfo.EnergyData.SessionStatus.valueOf(json.getString(field).toUpperCase(Locale.ROOT));
    }

    private NETChargeInfo.Status parseStatus(JSONObject json, String field) throws JSONException {
        return NETChargeInfo.Status.valueOf(json.getString(field).toUpperCase(Locale.ROOT));
    }

}
