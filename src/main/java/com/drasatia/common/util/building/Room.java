/*
 * One node of a Building's tree: a named room with an ordered child list, a link back to its
 * parent and an optional worker. add sets both the child entry and the parent link, and child
 * indices follow insertion order.
 */
package com.drasatia.common.util.building;

import java.util.ArrayList;
import java.util.List;

class Room<S> {
    private Room<S> mParent;
    private final List<Room<S>> mChildren = new ArrayList<Room<S>>();
    private final String mName;
    private String mWantsParent;
    private S mWorker;

    /**
     * The no-argument form leaves the name null, which is how Building creates its root room.
     */
    public Room() {
        this(null);
        mParent = null;
    }

    public Room(String pName) {
        mName = pName;
    }

    public Room<S> getParent() {
        return mParent;
    }

    public Room<S> getChild(int pIndex) {
        return mChildren.get(pIndex);
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public void add(Room<S> pRoom) {
        mChildren.add(pRoom);
        pRoom.mParent = this;
    }

    public final String getWantsParent() {
        return mWantsParent;
    }

    public final void setWantsParent(String pName) {
        mWantsParent = pName;
    }

    public final String getName() {
        return mName;
    }

    public S getWorker() {
        return mWorker;
    }

    public void setWorker(S pWorker) {
        mWorker = pWorker;
    }

}
