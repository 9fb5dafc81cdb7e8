/*
 * Fetches the charging stations around a coordinate and flattens them into an array of charging
 * points. The build methods describe a GET request with lat, lng and maxDistance parameters.
 * onCompleted turns the JSON reply into NETChargingPoint objects passed to notifyResponse, or
 * reports a QAPIException through notifyFailure. Each station can yield several points that share
 * its name, address, location and distance. Malformed stations are skipped rather than failing the
 * whole call.
 */
package io.quisque.enelxsdk.net;

import android.util.Log;

import io.quisque.enelxsdk.httpclient.Method;
import io.quisque.enelxsdk.utils.StringUtils;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChargingPointsCall extends QAPICall<NETChargingPoint[]> {

	/**
	 * Locale.US symbols keep a dot as the decimal separator whatever the device locale. The
	 * pattern keeps up to twelve fraction digits and drops trailing zeros, so 45.5 formats as
	 * "45.5" and 7.0 as "7". The same formatter also parses the latitude and longitude strings in
	 * the reply.
	 */
	private static final DecimalFormat sDecimalFormat = new DecimalFormat("0.############", new DecimalFormatSymbols(Locale.US));

	private final double mLat;
	private final double mLon;
	private final int mMaxDistance;


	ChargingPointsCall(String baseUrl, String appId, double lat, double lon, int maxDistance) {
		super(baseUrl, appId, null);

		mLat = lat;
		mLon = lon;
		mMaxDistance = maxDistance;
	}


	@Override
	protected Method buildMethod() {
		return Method.GET;
	}

	@Override
	protected String buildEndpoint() {
		return "/v2/charging-stations";
	}

	@Override
	protected Map<String, String> buildRequestParams() {
		Map<String, String> params = new HashMap<>();
		// Formatting through the shared formatter keeps a comma from ever appearing in the
		// coordinates, which could happen with locale-dependent formatting.
		params.put("lat", sDecimalFormat.format(mLat));
		params.put("lng", sDecimalFormat.format(mLon));
		params.put("maxDistance", String.valueOf(mMaxDistance));
		return params;
	}

	@Override
	protected void onCompleted(int code, Map<String, String> headers, JSONObject response) {
		Log.d(LOG_TAG, "[ChargingPointsCall] Call completed with status " + code + " and response: " + response);

		// Any status other than 200 fails the call, including other 2xx codes; for example, 404
		// gives the code STATUS_CODE_404.
		if (code != HttpURLConnection.HTTP_OK) {
			notifyFailure(new QAPIException("STATUS_CODE_" + code, "Unexpected status code " + code, false));
			return;
		}

		// An errorCode field is reported as a failure even when the status was 200.
		if (response.has("errorCode")) {
			String errorCode = response.optString("errorCode");
			notifyFailure(new QAPIException(errorCode, "Error code: " + errorCode, false));
			return;
		}

		List<NETChargingPoint> chargingPoints = new ArrayList<>();
		String currEntryName;
		int currEntryDistanceInMeters;

		JSONArray jsonChargingStations;
		try {
			// A missing or non-array "response" field fails the whole call, unlike problems inside
			// single entries.
			jsonChargingStations = response.getJSONArray("response");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "[ChargingPointsCall] Invalid response", e);
			notifyFailure(new QAPIException("INVALID_RESPONSE", e, false));
			return;
		}

		// Each entry in the list is a charging station location: it may contain multiple charging points
		for (int i = 0 ; i < jsonChargingStations.length() ; i++) {
			JSONObject jsonChargingStation;

			try {
				jsonChargingStation = jsonChargingStations.getJSONObject(i);
			} catch (JSONException e) {
				Log.w(LOG_TAG, "[ChargingPointsCall] Invalid entry [" + i + "] in response, not a JSON object, skipping it");
				continue;
			}

			// Explicit JSON nulls in the array are skipped without a log line.
			if (jsonChargingStation == null || JSONObject.NULL.equals(jsonChargingStation))
				continue;

			// A JSONException anywhere in this block, such as a missing chargingPoints, evseId or
			// side, abandons the rest of this station only. Points of the same station that were
			// already added stay in the list.
			try {
				currEntryName = StringUtils.emptyIfNull(jsonChargingStation.optString("name"));

				NETChargingPoint.Address address = new NETChargingPoint.Address();
				JSONObject jsonAddress = jsonChargingStation.optJSONObject("address");

				if (jsonAddress != null) {
					address.city = StringUtils.emptyIfNull(jsonAddress.optString("city"));
					address.country = StringUtils.emptyIfNull(jsonAddress.optString("country"));
					address.floor = StringUtils.emptyIfNull(jsonAddress.optString("floor"));
					address.houseNumber = StringUtils.emptyIfNull(jsonAddress.optString("houseNumber"));
					address.postalCode = StringUtils.emptyIfNull(jsonAddress.optString("postalCode"));
					address.region = StringUtils.emptyIfNull(jsonAddress.optString("region"));
					address.street = StringUtils.emptyIfNull(jsonAddress.optString("street"));
				}

				NETChargingPoint.Location location = new NETChargingPoint.Location();

				// optString yields "" when the field is absent, and parsing "" throws. The
				// exception is only logged, and the station is still processed with the latitude
				// Location already holds.
				try {
					location.latitude = sDecimalFormat.parse(jsonChargingStation.optString("latitude")).doubleValue();
				} catch (Throwable e) {
					Log.w(LOG_TAG, "[ChargingPointsCall] Invalid latitude value in entry [" + i + "], skipping it. Entry was: " + jsonChargingStation, e);
				}

				try {
					location.longitude = sDecimalFormat.parse(jsonChargingStation.optString("longitude")).doubleValue();
				} catch (Throwable e) {
					Log.w(LOG_TAG, "[ChargingPointsCall] Invalid longitude value in entry [" + i + "], skipping it. Entry was: " + jsonChargingStation, e);
				}

				// Falls back to -1 when the field is absent or not numeric.
				currEntryDistanceInMeters = jsonChargingStation.optInt("distanceInMeters", -1);
				JSONArray jsonChargingPoints = jsonChargingStation.getJSONArray("chargingPoints");

				// Each sub-list item is a charging point
				for (int j = 0 ; j < jsonChargingPoints.length() ; j++) {
					JSONObject jsonChargingPoint = jsonChargingPoints.getJSONObject(j);

					if (jsonChargingPoint == null || JSONObject.NULL.equals(jsonChargingPoint))
						continue;

					String evseId = jsonChargingPoint.getString("evseId");
					// getString already throws when the key is missing, and this check also
					// rejects an empty value.
					if (StringUtils.isEmpty(evseId))
						throw new JSONException("evseId is missing, empty or null");

					JSONObject jsonChargingPointDescription = jsonChargingPoint.getJSONObject("chargingPointDescription");
					// Side is read from the nested description object, while status is read from
					// the point itself.
					NETChargingPoint.Side side = parseSide(jsonChargingPointDescription, "side");
					NETChargingPoint.Status status = parseStatus(jsonChargingPoint, "status");

					NETChargingPoint chargingPoint = new NETChargingPoint();
					chargingPoint.name = currEntryName;
					// The address and location objects are shared by every point of this station,
					// so changing one point's address changes its siblings' too.
					chargingPoint.address = address;
					chargingPoint.location = location;
					chargingPoint.distanceInMeters = currEntryDistanceInMeters;
					chargingPoint.evseId = evseId;
					chargingPoint.side = side;
					chargingPoint.status = status;

					chargingPoints.add(chargingPoint);
				}
			} catch (JSONException e) {
				Log.w(LOG_TAG, "[ChargingPointsCall] Invalid entry [" + i + "] in response, skipping it. Entry was: " + jsonChargingStation, e);
			}
		}

		// When nothing could be parsed, an empty array is still delivered as a response, not as a
		// failure.
		notifyResponse(chargingPoints.toArray(new NETChargingPoint[0]));
	}

	/**
	 * Matching ignores case. Any value other than LEFT or RIGHT throws, which discards the rest of
	 * the station.
	 */
	private NETChargingPoint.Side parseSide(JSONObject json, String field) throws JSONException {
		String value = json.getString(field);
		if (StringUtils.nullSafeEqualsIgnoreCase(value, "LEFT"))
			return NETChargingPoint.Side.LEFT;
		if (StringUtils.nullSafeEqualsIgnoreCase(value, "RIGHT"))
			return NETChargingPoint.Side.RIGHT;
		throw new JSONException("Invalid SIDE value: " + value);
	}

	/**
	 * A missing field throws, but an unknown value does not. The server value RESERVED maps to
	 * BOOKED.
	 */
	private NETChargingPoint.Status parseStatus(JSONObject json, String field) throws JSONException {
		String value = json.getString(field);
		if (StringUtils.nullSafeEqualsIgnoreCase(value, "AVAILABLE"))
			return NETChargingPoint.Status.AVAILABLE;
		if (StringUtils.nullSafeEqualsIgnoreCase(value, "RESERVED"))
			return NETChargingPoint.Status.BOOKED;
		if (StringUtils.nullSafeEqualsIgnoreCase(value, "OCCUPIED"))
			return NETChargingPoint.Status.OCCUPIED;
		// Any other value is treated as a fault
		return NETChargingPoint.Status.FAULT;
	}

	@Override
	protected void onError(Exception e) {
		// Errors reaching here are passed on with the flag set to true, whereas status and body
		// failures above pass false.
		notifyFailure(new QAPIException("CALL_ERROR", e, true));
	}
}
