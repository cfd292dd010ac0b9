/*
 * Holds a tree of rooms under an unnamed root room, where each room may carry a worker of type W.
 * add hangs a new room under a named parent room, or under the root if none is found. accept and
 * size walk the rooms through BuildingTree, an adapter that reads parent and child links straight
 * from the rooms, so each call sees the rooms as they are at that moment.
 */
package com.drasatia.common.util.building;

import com.drasatia.common.util.tree.AbstractTree;
import com.drasatia.common.util.tree.Tree;
import com.drasatia.common.util.tree.Visitor;

import java.util.Iterator;

public class Building<W> {
    private final Room<W> mRootRoom = new Room<W>();

    public Building() {
    }

    /**
     * Visits rooms in pre-order and passes only non-null workers to the visitor, so rooms added
     * with a null worker are skipped.
     */
    public void accept(final Visitor<W> pVisitor) {
        getTree().forEach(new Visitor<Room<W>>() {
            public void visit(Room<W> pNode) {
                if (pNode.getWorker() != null) {
                    pVisitor.visit(pNode.getWorker());
                }
            }
        });
    }

    Room<W> getRootRoom() {
        return mRootRoom;
    }

    Tree<Room<W>> getTree() {
        return new BuildingTree();
    }

    private class BuildingTree extends AbstractTree<Room<W>> {
        public Room<W> getRoot() {
            return getRootRoom();
        }

        public Room<W> getParentOf(Room<W> o) {
            return o.getParent();
        }

        public Room<W> getChildOf(Room<W> o, int index) {
            return o.getChild(index);
        }

        public int getChildCount(Room<W> o) {
            return o.getChildCount();
        }
    }

    public int size() {
        // Starts at -1 so the root room is not counted: a root with two added rooms walks three
        // nodes and returns 2.
        int index = -1;
        Iterator<Room<W>> i = getTree().walker(getTree().getRecursiveView());
        while (i.hasNext()) {
            i.next();
            index++;
        }
        return index;
    }

    public void add(String pName, W pWorker, String pWantsParent) {
        if (pWantsParent != null) {
            // The root room's name is null and never equals pWantsParent, so only added rooms can
            // match; with duplicate names the first room in pre-order wins.
            for (Iterator<Room<W>> i = getTree().iterator(); i.hasNext();) {
                Room<W> room = i.next();
                if (pWantsParent.equals(room.getName())) {
                    addWorkerToRoom(pName, pWorker, room);
                    return;
                }
            }
        }
        addWorkerToRoom(pName, pWorker, getRootRoom());

    }

    private void addWorkerToRoom(String pName, W pWorker, Room<W> pParentRoom) {
        Room<W> room = new Room<W>(pName);
        room.setWorker(pWorker);
        pParentRoom.add(room);
    }

}
