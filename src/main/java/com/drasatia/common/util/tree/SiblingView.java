/*
 * Puts the root item and the other children of its parent in view. A width limits this to a window
 * of positions around the root item's index. A root item without a parent leaves only itself in
 * view.
 */
package com.drasatia.common.util.tree;

/**
 * A view that takes all the nodes in the siblings of this node.
 */
public class SiblingView<N> extends SimpleView<N> {

	/**
	 * -1 means there is no window, so every sibling is included.
	 */
	private int width = -1;
	
	public SiblingView(Tree<N> pTree, N pRootNode) {
		super(pTree, pRootNode);
	}

	public SiblingView(Tree<N> pTree, N pRootItem, int pWidth) {
		super(pTree, pRootItem);
		width = pWidth;
	}

	@Override
	public boolean isItemInView(N pItem) {
		if (super.isItemInView(pItem)) {
			return true;
		}
		if (width == -1) {
			return inView(mTree.getParentOf(objectInView), pItem);			
		}
		
		return inView(mTree.getParentOf(objectInView), pItem, width);
	}

	private boolean inView(N pParent, N pItem) {
		if (pParent != null) {
			int children = mTree.getChildCount(pParent);
			for (int i = 0; i < children; i++) {
				if (mTree.getChildOf(pParent, i).equals(pItem)) {
					return true;
				}
			}			
		}
		return false;		
	}

	private boolean inView(N pParent, N pItem, int pWidth) {
		if (inView(pParent, pItem)) {
			int children = mTree.getChildCount(pParent);
			
			int current = 0;
			for (int i = 0; i < children; i++) {
				if (mTree.getChildOf(pParent, i).equals(objectInView)) {
					current = i;
				}
			}
			// The window is centred and then clamped. With 10 children, the root item at index 5
			// and width 4, it covers indices 3 to 6. At index 9 the end clamps to 10 and the start
			// shifts to 6.
			int start = current - pWidth / 2;
			if (start < 0) {
				start = 0;
			}
			int end = start + pWidth;
			if (end > children) {
				end = children;
			}
			if (end == children) {
				start = children - pWidth;
				if (start < 0) {
					start = 0;
				}
			}
			for (int i = start; i < end; i++) {
				if (mTree.getChildOf(pParent, i).equals(pItem)) {
					return true;
				}
			}			
		}
		return false;		
	}
}
