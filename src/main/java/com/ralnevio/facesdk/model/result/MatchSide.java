package com.ralnevio.facesdk.model.result;

/**
 * The type Match side.
 */
public final class MatchSide {
    private final int status;
    private final int index;
    private final String label;

    /**
     * Instantiates a new Match side.
     *
     * @param status the status
     * @param index  the index
     * @param label  the label
     */
    public MatchSide(int status, int index, String label) {
        this.status = status;
        this.index = index;
        this.label = label;
    }

    /**
     * Gets status.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Gets index.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Gets label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }
}
