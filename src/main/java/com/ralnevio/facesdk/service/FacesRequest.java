package com.ralnevio.facesdk.service;

import com.ralnevio.common.error.BaseError;
import com.ralnevio.facesdk.config2.FaceDetectionConfig;
import com.ralnevio.facesdk.error.ProcessorError;
import com.ralnevio.facesdk.model.result.MatchResponse;
import com.ralnevio.facesdk.net.ConnectionConfigurator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Faces request.
 */
final class FacesRequest extends ApiRequest {

    private final FaceDetectionConfig matchRequest;

    /**
     * Instantiates a new Faces request.
     *
     * @param url              the url
     * @param requestConfigurator the request configurator
     * @param matchRequest     the match request
     */
    FacesRequest(String url, ConnectionConfigurator requestConfigurator, FaceDetectionConfig matchRequest) {
        super(url, requestConfigurator);
        this.matchRequest = matchRequest;
    }

    /**
     * Parse error.
     *
     * @param json the json
     * @return the parsed error, or null if there is none
     */
    @Override
    protected BaseError parseError(JSONObject json) {
        // A body without a "results" array is error -1. A non-zero "code" replaces that, so the
        // server's own code wins. Null means the body carries no error.
        BaseError error = null;
        final JSONArray results = json.optJSONArray("results");
        if (results == null) {
            error = new ClientError(-1);
        }
        final int code = json.optInt("code");
        if (code != 0) {
            error = new ClientError(code);
        }
        return error;
    }

    /**
     * Fetch faces match response.
     *
     * @param headers the request headers
     * @return the match response
     */
    protected MatchResponse fetchFaces(final Map headers) {
        // If the config cannot be turned into JSON, no request is sent and the response carries
        // processor error 10.
        final ResultJson resultJson = new ResultJson(matchRequest);
        final String requestJson = resultJson.toJson();
        MatchResponse.Builder builder;
        if (requestJson == null) {
            builder = new MatchResponse.Builder().setError(new ProcessorError(10));
        } else {
            final ApiResponse response = sendRequest(url, headers, requestJson.getBytes());
            final ApiError error = response.error;
            if (error == null) {
                builder = new MatchResponse.Builder().parseJson(response.body, matchRequest);
            } else {
                ProcessorError processorError = null;
                // Outer codes 2001 and 2004 to 2007 all become processor error 10. Any other outer
                // code except 2003 leaves processorError null, so the response has neither an
                // error nor matches.
                switch (error.getErrorCode()) {
                    case 2001:
                    case 2004:
                    case 2005:
                    case 2006:
                    case 2007:
                        processorError = new ProcessorError(10);
                        break;
                    case 2003:
                        // For 2003 the inner code is remapped: -1 becomes 11, 1 to 5 stay as they
                        // are, 200 to 203 shift to 6 to 9, and any other code becomes 10.
                        final BaseError cause = error.getInnerError();
                        int errorCode;
                        // Maps the server error code to the processor error code
                        switch (cause.getErrorCode()) {
                            case -1:
                                errorCode = 11;
                                break;
                            case 1:
                                errorCode = 1;
                                break;
                            case 2:
                                errorCode = 2;
                                break;
                            case 3:
                                errorCode = 3;
                                break;
                            case 4:
                                errorCode = 4;
                                break;
                            case 5:
                                errorCode = 5;
                                break;
                            case 200:
                                errorCode = 6;
                                break;
                            case 201:
                                errorCode = 7;
                                break;
                            case 202:
                                errorCode = 8;
                                break;
                            case 203:
                                errorCode = 9;
                                break;
                            default:
                                errorCode = 10;
                        }
                        processorError = new ProcessorError(errorCode, error.getMessage());
                }
                builder = new MatchResponse.Builder().setError(processorError);
            }
        }
        return builder.build();
    }
}
