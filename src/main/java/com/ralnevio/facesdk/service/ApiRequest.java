/*
 * Base for the SDK's HTTP calls. sendRequest checks the INTERNET permission, opens the connection,
 * lets an optional ConnectionConfigurator adjust it, adds headers, sends the payload and reads the
 * body. The status code and body then go to handleResponse, which maps transport and parsing
 * problems to numbered ApiError codes and hands server-reported errors to the subclass's
 * parseError. The caller gets an ApiResponse holding the raw body, which may be null, and an
 * error, which is null on success.
 */
package com.ralnevio.facesdk.service;

import android.Manifest;

import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONObject;

import com.ralnevio.common.error.BaseError;
import com.ralnevio.common.http.HttpRequest;
import com.ralnevio.common.utils.AppContext;
import com.ralnevio.common.util.Log;
import com.ralnevio.common.utils.Permissions;
import com.ralnevio.facesdk.net.ConnectionConfigurator;

abstract class ApiRequest<R, E extends BaseError> {

    protected String url;

    private final ConnectionConfigurator configurator;

    ApiRequest(String url, ConnectionConfigurator configurator) {
        this.url = url;
        this.configurator = configurator;
    }

    /**
     * Subclasses return null when the JSON holds no error, and handleResponse then reports
     * success.
     */
    @Nullable
    protected abstract E parseError(JSONObject from);

    /**
     * Checks run in this order: missing body (2004), status other than 200 or 400 (2005, with the
     * body as message), unparseable JSON (2001), then a subclass-parsed error (2003, with the
     * model attached as inner error). A 400 whose JSON parseError does not recognise as an error
     * returns null, the same as success.
     */
    @Nullable
    ApiError handleResponse(int code, String body) {
        if (body == null) {
            return new ApiError(2004);
        }

        if (code != 200 && code != 400) {
            return new ApiError(2005, body);
        }

        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            Log.error(e);
            return new ApiError(2001, e.getMessage());
        }

        E model = parseError(json);
        if (model != null) {
            ApiError apiError = new ApiError(2003, model.getMessage());
            apiError.setInnerError(model);
            return apiError;
        }

        return null;
    }

    ApiResponse sendRequest(String url, Map<String, String> headers, byte[] payload) {
        ApiError error;
        String raw = null;
        int code;

        // Checked before any network work, so a missing manifest permission comes back as error
        // 2007 rather than a failure from the connection.
        if (!Permissions.isGranted(AppContext.get(), Manifest.permission.INTERNET)){
            return new ApiResponse(null, new ApiError(2007, "Permission denied (missing INTERNET permission?)"));
        }

        try {
            HttpRequest client = HttpRequest.open(url);

            boolean configuratorIsNull = configurator == null;
            Log.info("configurator is null: " + configuratorIsNull);

            if (!configuratorIsNull) {
                // Runs before headers are added and the payload is sent, while the connection can
                // still be set up.
                configurator.configure(client.getConnection());
            }

            if (headers != null && !headers.isEmpty()) {
                client.headers(headers);
            }

            raw = client.send(payload).readBody(client);
            Log.info("Response from URL: " + url + " is " + raw);
            code = client.code();

            client.disconnect();
            error = handleResponse(code, raw);
        } catch (HttpRequest.HttpRequestException e) {
            Log.info("Http error from URL: " + url + " is " + e.getMessage());
            error = new ApiError(2006, e.getMessage());
        }
        return new ApiResponse(raw, error);
    }
}
