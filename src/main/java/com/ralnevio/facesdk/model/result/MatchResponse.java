/*
 * Turns a face-matching reply into lists of matched and unmatched face pairs, or into an error.
 * Callers go through the nested Builder: setError wraps a known error, while parseJson reads the
 * reply text and hands it to parseResults. parseResults looks up each pair's labels in the
 * config's face list and sorts the pair by the config's threshold. Each setter call replaces the
 * held response, and build returns whichever one was made last.
 */
package com.ralnevio.facesdk.model.result;

import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.config2.FaceDetectionConfig;
import com.ralnevio.facesdk.error.FaceProcessingError;
import com.ralnevio.facesdk.error.ProcessorError;
import com.ralnevio.facesdk.model.Face;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Match response.
 */
public final class MatchResponse {
    /**
     * Pairs at or above the threshold with no per-pair error; getMatches hands out this same list
     * object, not a copy.
     */
    private final List<FaceMatch> matches = new ArrayList<>();
    /**
     * Pairs below the threshold or carrying a per-pair error.
     */
    private final List<FaceMatch> nonMatches = new ArrayList<>();
    /**
     * Stays null on a clean parse; set for empty input, a missing results array or a nonzero
     * top-level code.
     */
    private ProcessorError error;

    /**
     * Private so that responses are only made by the Builder.
     */
    private MatchResponse() {
    }

    /**
     * Gets error.
     *
     * @return the error
     */
    public ProcessorError getError() {
        return error;
    }

    /**
     * Gets matches.
     *
     * @return the matches
     */
    public List<FaceMatch> getMatches() {
        return matches;
    }

    /**
     * Gets non matches.
     *
     * @return the non matches
     */
    public List<FaceMatch> getNonMatches() {
        return nonMatches;
    }

    /**
     * The type Builder.
     */
    public static class Builder {
        private MatchResponse result;

        /**
         * Sets error.
         *
         * @param error the error
         * @return the error
         */
        public Builder setError(ProcessorError error) {
            // A fresh response on each call, so a response made by an earlier setter call is
            // dropped.
            result = new MatchResponse();
            result.error = error;
            return this;
        }

        /**
         * Parse json builder.
         *
         * @param json         the json
         * @param faceDetectionConfig the face detection config
         * @return the builder
         */
        public Builder parseJson(String json, FaceDetectionConfig faceDetectionConfig) {
            // Starts null so that both empty input and any exception thrown while parsing fall
            // through to the same error response below.
            MatchResponse matchResponse = null;
            if (json != null && !json.isEmpty()) {
                try {
                    // Any exception here, such as malformed JSON or a pair index outside the
                    // config's face list, discards every pair parsed so far.
                    matchResponse = parseResults(new JSONObject(json), faceDetectionConfig);
                } catch (Exception e) {
                    Log.error(e);
                }
            }
            if (matchResponse == null) {
                // Passing null yields a response with ProcessorError 11 and no pairs.
                matchResponse = parseResults(null, faceDetectionConfig);
            }
            result = matchResponse;
            return this;
        }

        /**
         * Build match response.
         *
         * @return the match response
         */
        public MatchResponse build() {
            // Returns null if no setter was called first.
            return result;
        }

        /**
         * Parse results match response.
         *
         * @param jsonResult          the json result
         * @param faceDetectionConfig the face detection config
         * @return the match response
         */
        MatchResponse parseResults(JSONObject jsonResult, FaceDetectionConfig faceDetectionConfig) {
            final MatchResponse matchResponse = new MatchResponse();
            if (jsonResult == null) {
                matchResponse.error = new ProcessorError(11, "Json is empty");
            } else {
                JSONArray results = jsonResult.optJSONArray("results");
                if (results != null) {
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject jsonMatch = results.optJSONObject(i);
                        if (jsonMatch != null) {
                            // A missing similarity comes back from optDouble as NaN; missing
                            // indexes and statuses default to 0.
                            final float similarity = (float) jsonMatch.optDouble("similarity");
                            final int firstIndex = jsonMatch.optInt("firstIndex");
                            final int secondIndex = jsonMatch.optInt("secondIndex");
                            final int firstStatus = jsonMatch.optInt("first");
                            final int secondStatus = jsonMatch.optInt("second");
                            final List<Face> faces = faceDetectionConfig.getItems();
                            // faces.get throws if the server's index is outside the config's list,
                            // and parseJson catches that and turns the whole response into error
                            // 11.
                            final MatchSide firstSide = new MatchSide(firstStatus, firstIndex, faces.get(firstIndex).getLabel());
                            final MatchSide secondSide = new MatchSide(secondStatus, secondIndex, faces.get(secondIndex).getLabel());
                            final FaceMatch faceMatch = new FaceMatch(firstSide, secondSide, similarity);

                            // Only the key's presence matters here; an errorCode of 0 still
                            // attaches an error, mapped to 6.
                            if (jsonMatch.has("errorCode")) {
                                final int code = jsonMatch.optInt("errorCode");
                                int errorCode;
                                // Codes 1..5 are kept as they are, anything else becomes 6
                                switch (code) {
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
                                    default:
                                        errorCode = 6;
                                }
                                final String errorMsg = jsonMatch.optString("errorMsg");
                                faceMatch.error = new FaceProcessingError(errorCode, errorMsg);
                            }
                            final List<FaceMatch> list;
                            // The threshold is inclusive for matches: with a threshold of 0.8, a
                            // similarity of 0.79 goes to nonMatches and 0.8 goes to matches. Any
                            // per-pair error sends the pair to nonMatches whatever its score.
                            if (similarity < faceDetectionConfig.getThreshold() || faceMatch.error != null) {
                                list = matchResponse.nonMatches;
                            } else {
                                list = matchResponse.matches;
                            }
                            list.add(faceMatch);
                        }
                    }
                } else {
                    // Without a results array the error has code 11 but no message, unlike the
                    // empty-input case.
                    matchResponse.error = new ProcessorError(11);
                }
                // Checked after the pairs, so a nonzero code replaces the missing-results error
                // while the collected pairs are kept alongside it; for example, code 3 gives
                // ProcessorError 3.
                final int code = jsonResult.optInt("code");
                if (code != 0) {
                    matchResponse.error = new ProcessorError(code);
                }
            }
            return matchResponse;
        }
    }
}
