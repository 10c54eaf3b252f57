/*
 * Builds JSON report payloads and the user parameter set sent with reports. buildJson and
 * buildErrorJson both delegate to one private builder and differ only in whether a Throwable is
 * passed. The builder puts the message at the top level and the caller's fields in a nested
 * "fields" object. For errors it adds the exception message inside "fields" and a printed stack
 * trace at the top level. buildUserParams reads a stored terms flag, collects identifiers from a
 * UserInfoSource and optional SDK version data, and adds the raw advertising id only when the flag
 * is set.
 */
package io.privonor.protection;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtectionReports {

    static JSONObject buildJson(String message, HashMap<String, Object> fields) throws JSONException {

        return buildJsonPayload(message, fields, null);
    }

    static JSONObject buildErrorJson(String message, HashMap<String, Object> fields, Throwable throwable) throws JSONException {

        return buildJsonPayload(message, fields, throwable);
    }

    /**
     * A null throwable yields just "message" and "fields". fields must be non-null because its key
     * set is iterated.
     */
    private static JSONObject buildJsonPayload(String message, HashMap<String, Object> fields, Throwable throwable) throws JSONException {

        JSONObject payload = new JSONObject();
        payload.put("message", message);
        JSONObject fieldsJson = new JSONObject();
        for (String key : fields.keySet()) {
            fieldsJson.put(key, fields.get(key));
        }
        if (throwable != null) {
            // The exception message goes into the nested fields object, while the stack trace is
            // stored at the top level of the payload.
            fieldsJson.put("exception_message", throwable.getMessage());
            StringWriter stringWriter = new StringWriter(256);
            PrintWriter printWriter = new PrintWriter(stringWriter, false);
            // This fallback text is kept if printing the trace throws before the buffer is read.
            String stackTrace = "stacktrace error";
            try {
                throwable.printStackTrace(printWriter);
                printWriter.flush();
                stackTrace = stringWriter.toString();
            } catch (Exception ignored) {
            } finally {
                // Closing in finally releases the writer even when printing failed; the trace text
                // has already been read by then.
                printWriter.close();
            }
            payload.put("stacktrace", stackTrace);
        }
        payload.put("fields", fieldsJson);
        return payload;
    }

    static ParamsBuilder buildUserParams(Context context, UserInfoSource source, SdkInfoProvider.SdkInfo sdkInfo) {
        // The flag defaults to false when it has never been written, so the raw advertising id is
        // left out.
        boolean tosAccepted = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getBoolean("tos-accepted", false);
        ParamsBuilder params = new ParamsBuilder().put("user_uuid", source.getUserUuid()).put("advertising_id_hashed", source.getHashedAdvertisingId()).put("external_user_id", source.getExternalUserId()).put("client_user_id", source.getClientUserId());
        // A null sdkInfo omits all three version keys.
        if (sdkInfo != null) {
            params.put("library_version", sdkInfo.getLibraryVersion());
            params.put("external_version", sdkInfo.getExternalVersion());
            params.put("client_app_version", sdkInfo.getClientAppVersion());
        }
        // The hashed advertising id is always sent, but the raw one is sent only after the terms
        // flag is true.
        if (tosAccepted) {
            params.put("advertising_id", source.getAdvertisingId());
        }
        return params;
    }
}
