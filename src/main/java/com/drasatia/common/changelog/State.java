/*
 * Holds the head and tail URIs of the walked change log plus checksums handled since the last
 * clear, and converts to and from a JSONMap so a StateStorage can persist it as text.
 */
package com.drasatia.common.changelog;

import com.drasatia.common.util.JSONMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Represents the state for the algorithm for polling a change log.
 *
 */
public final class State {
    /**
     * Keys of the JSON form, also used as labels in toString.
     */
    private static final String HEAD_URI = "headURI";
    private static final String TAIL_URI = "tailURI";
    private static final String PROCESSED = "processed";
    // URI representing the head of the change list.
    private URI mHeadURI;
    // URI representing the tail of the change list.
    private URI mTailURI;
    // Checksums of entries that have been processed since the processed
    // list was last cleared.
    private final List<String> mProcessed = new ArrayList<>();

    /**
     * Leaves both URIs null and the list empty; fromJSON sets the fields afterwards.
     */
    public State() {
        super();
    }

    /**
     * Head and tail both begin at the start page, from which PollTask moves them in opposite
     * directions.
     */
    public State(URI pStartURI) {
        super();
        mHeadURI = Objects.requireNonNull(pStartURI, "Start URI is null");
        mTailURI = pStartURI;
    }

    /**
     * Copies the checksums into this instance's own list, so later adds or clears on either State
     * do not affect the other; the immutable URI objects are shared.
     */
    public State(State pState) {
        super();
        Objects.requireNonNull(pState, "State is null");
        mHeadURI = pState.mHeadURI;
        mTailURI = pState.mTailURI;
        mProcessed.addAll(pState.mProcessed);
    }

    public URI getHeadURI() {
        return mHeadURI;
    }

    public void setHeadURI(URI pHeadURI) {
        mHeadURI = pHeadURI;
    }

    public URI getTailURI() {
        return mTailURI;
    }

    public void setTailURI(URI pTailURI) {
        mTailURI = pTailURI;
    }

    /**
     * Linear search of the list, so cost grows with the number of checksums; addProcessed does not
     * reject duplicates.
     */
    public boolean isProcessed(String pChecksum) {
        return mProcessed.contains(Objects.requireNonNull(pChecksum, "Checksum is null"));
    }

    public void addProcessed(String pChecksum) {
        mProcessed.add(Objects.requireNonNull(pChecksum, "Checksum is null"));
    }

    public void clearProcessed() {
        mProcessed.clear();
    }

    @Override
    public boolean equals(Object pOther) {
        if (pOther == null) {
            return false;
        }
        if (pOther == this) {
            return true;
        }
        if (pOther.getClass() != getClass()) {
            return false;
        }
        State otherState = (State) pOther;
        // The list compares in order, so the same checksums added in a different order make two
        // States unequal.
        return new EqualsBuilder()
            .append(mHeadURI, otherState.mHeadURI)
            .append(mTailURI, otherState.mTailURI)
            .append(mProcessed, otherState.mProcessed)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires an odd initial value and multiplier, which 13 and 31 satisfy.
        return new HashCodeBuilder(13, 31)
            .append(mHeadURI)
            .append(mTailURI)
            .append(mProcessed)
            .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append(HEAD_URI, mHeadURI)
            .append(TAIL_URI, mTailURI)
            .append(PROCESSED, mProcessed)
            .toString();
    }

    public JSONMap toJSON() {
        JSONMap json = new JSONMap();
        // Null URIs are left out of the map rather than written as null.
        if (mHeadURI != null) {
            json.put(HEAD_URI, mHeadURI.toString());
        }
        if (mTailURI != null) {
            json.put(TAIL_URI, mTailURI.toString());
        }
        json.put(PROCESSED, mProcessed);
        return json;
    }

    public static State fromJSON(JSONMap pJSONMap) {
        Objects.requireNonNull(pJSONMap, "JSON map is null");
        State state = new State();
        state.setHeadURI(getAsURI(pJSONMap, HEAD_URI));
        state.setTailURI(getAsURI(pJSONMap, TAIL_URI));
        JSONMap.JSONList checksums = pJSONMap.getAsList(PROCESSED);
        // Each item is cast to String, so a non-string value in the stored list throws
        // ClassCastException.
        for (Object checksum : checksums) {
            state.addProcessed((String) checksum);
        }
        return state;
    }

    private static URI getAsURI(JSONMap pJSONMap, String pKey) {
        String stringValue = pJSONMap.getAsString(pKey);
        // URI.create throws IllegalArgumentException for a malformed stored value.
        return stringValue == null ? null : URI.create(stringValue);
    }
}
