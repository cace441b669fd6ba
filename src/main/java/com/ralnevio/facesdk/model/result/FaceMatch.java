package com.ralnevio.facesdk.model.result;

import com.ralnevio.facesdk.error.FaceProcessingError;

/**
 * The type Face match.
 */
public final class FaceMatch {
    private final MatchSide first;
    private final MatchSide second;
    private final double similarity;
    /**
     * Null unless the server sent an errorCode for this pair.
     */
    public FaceProcessingError error;

    /**
     * Instantiates a new Face match.
     *
     * @param first      the first
     * @param second     the second
     * @param similarity the similarity
     */
    public FaceMatch(MatchSide first, MatchSide second, double similarity) {
        this.first = first;
        this.second = second;
        this.similarity = similarity;
    }

    /**
     * Gets error.
     *
     * @return the error
     */
    public FaceProcessingError getError() {
        return error;
    }

    /**
     * Gets first.
     *
     * @return the first
     */
    public MatchSide getFirst() {
        return first;
    }

    /**
     * Gets second.
     *
     * @return the second
     */
    public MatchSide getSecond() {
        return second;
    }

    /**
     * Gets similarity.
     *
     * @return the similarity
     */
    public double getSimilarity() {
        return similarity;
    }
}
