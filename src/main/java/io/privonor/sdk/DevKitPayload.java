/*
 * Gathers a token, an SDK hash and two device identifiers into a JSON object with capitalized
 * keys, with optional database and log sections. Callers chain withDatabaseData and withLogData,
 * each of which returns this, before calling toJson. A section left unset stays null and is
 * omitted from the output.
 */
package io.privonor.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DevKitPayload extends BasePrivonorModel {

    private final String androidId;
    private final String sdkHash;
    private final String deviceId;
    /**
     * Stays null until withDatabaseData runs; while it is null, toJson leaves out the DatabaseData
     * key.
     */
    private JSONObject databaseData;
    private JSONArray logData;
    private final String token;

    DevKitPayload(String token, String sdkHash, String deviceId, String androidId) {

        this.token = token;
        this.sdkHash = sdkHash;
        this.deviceId = deviceId;
        this.androidId = androidId;
    }

    JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("Token", this.token);
        json.put("SDKHash", this.sdkHash);
        json.put("DeviceID", this.deviceId);
        json.put("AndroidID", this.androidId);
        // The key is also omitted if the data source returned null.
        if (this.databaseData != null) {
            json.put("DatabaseData", this.databaseData);
        }
        if (this.logData != null) {
            json.put("LogData", this.logData);
        }
        return json;
    }

    DevKitPayload withDatabaseData(Context context) {

        this.databaseData = DevKitDataSource.getDatabaseData(context);
        return this;
    }

    DevKitPayload withLogData() {

        JSONArray logs;
        try {
            // If building the array fails, an empty array is stored instead, so LogData is still
            // present but empty.
            logs = new JSONArray(DevKitDataSource.getLogLines());
        } catch (Exception e) {
            PrivonorLog.warn("PrivonorDevKitHelper", "Encountered Unhandled Exception while serializing log lines");
            logs = new JSONArray();
        }
        this.logData = logs;
        return this;
    }
}
