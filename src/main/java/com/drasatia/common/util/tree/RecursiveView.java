/*
 * Limits a view to the descendants of its root item. An item passes when every node on its path up
 * to the root item lies within the first children slots of its parent. When depth is set, the item
 * must also sit no more than depth levels below the root item. The root item itself passes only
 * when includeRoot is set.
 */
package com.drasatia.common.util.tree;

public class RecursiveView<N> extends SimpleView<N> {
	private final int depth, children;
	private final boolean includeRoot;

	public RecursiveView(Tree<N> pTree, N rootItem) {
		this(pTree, rootItem, -1, -1, true);
	}
	
	public RecursiveView(Tree<N> pTree, N rootItem, boolean includeRoot) {
		this(pTree, rootItem, -1, -1, includeRoot);
	}
	
	public RecursiveView(Tree<N> pTree, N rootItem, int depth) {
		this(pTree, rootItem, depth, -1, true);
	}
	
	public RecursiveView(Tree<N> pTree, N rootItem, int depth, int children) {
		this(pTree, rootItem, depth, children, true);
	}
	
	public RecursiveView(Tree<N> pTree, N rootItem, int depth, boolean includeRoot) {
		this(pTree, rootItem, depth, -1, includeRoot);
	}
	
	/**
	 * A depth or children of -1 turns that limit off. Each shorter constructor passes -1 for any
	 * limit it omits and true for includeRoot.
	 */
	public RecursiveView(Tree<N> pTree, N rootItem, int depth, int children, boolean includeRoot) {
		super(pTree, rootItem);
		this.depth = depth;
		this.children = children;
		this.includeRoot = includeRoot;
	}

	@Override
	public boolean isItemInView(N pItem) {
		if (super.isItemInView(pItem)) {
			return isIncludeRoot();
		} else if (getDepth() == -1) {
			// With unlimited depth, the check climbs the parent chain until it meets the root
			// item. If it reaches the tree root first, the item lies outside the subtree.
			return inView(pItem);
		} else {
			return inView(pItem, 0);
		}
	}
	
	int getDepth() {
		return depth;
	}
	
	int getChildren() {
		return children;
	}
	
	boolean isIncludeRoot() {
		return includeRoot;
	}
	
	private boolean inView(N pItem) {
		if (mTree.getParentOf(pItem) == null) {
			return includeRoot && pItem == objectInView;
		} else if (mTree.getParentOf(pItem).equals(objectInView) && siblingInView(pItem)) {
			return true;
		} else {
			return siblingInView(pItem) && inView(mTree.getParentOf(pItem));
		}
	}

	private boolean inView(N pItem, int pLevel) {
		// pLevel counts the steps climbed. With depth 1, a child of the root item passes at level
		// 0, but a grandchild reaches its parent at level 1 and fails. So depth 0 leaves only the
		// root item in view.
		if (pLevel >= getDepth()) {
			return false;
		} else if (mTree.getParentOf(pItem) == null) {
			return false;
		} else if (mTree.getParentOf(pItem).equals(objectInView) && siblingInView(pItem)) {
			return true;
		} else {
			return siblingInView(pItem) && inView(mTree.getParentOf(pItem), pLevel + 1);
		}
	}
	
	private boolean siblingInView(N pItem) {
		// check if all the siblings fits into the view.
		if (getChildren() == -1) {
			return true;
		}
		N parent = mTree.getParentOf(pItem);
		int childCount = mTree.getChildCount(parent);
		if (childCount <= getChildren()) {
			return true;
		}

		// With children 3 and five siblings, indices 0 to 2 pass and indices 3 and 4 fail.
		for (int i = 0; i < getChildren(); i++) {
			if (mTree.getChildOf(parent, i).equals(pItem)) {
				return true;
			}
		}
		return false;
	}

}
