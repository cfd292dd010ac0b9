/*
 * Keeps the latest State in memory as JSON text, so each load builds a fresh State unaffected by
 * later changes to the stored object.
 */
package com.drasatia.common.changelog;

import com.drasatia.common.util.JSONMap;

public class MemoryStateStorage implements StateStorage {
    private String mData;

    @Override
    public void store(State pState) {
        mData = pState == null ? null : pState.toJSON().toString();
    }

    @Override
    public State load() {
        return mData == null ? null : State.fromJSON(new JSONMap(mData));
    }
}
