/*
 * Saves and restores a State; PollTask treats a null load as a first run.
 */
package com.drasatia.common.changelog;

public interface StateStorage {
    void store(State pState);
    State load();
}
