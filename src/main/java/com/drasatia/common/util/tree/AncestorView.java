package com.drasatia.common.util.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A view over the given node and its ancestors.
 * 
 */
public class AncestorView<N> extends SimpleView<N> {

	/**
	 * Maximum number of levels above the node in the view, or -1 for no limit.
	 */
	private final int height;

	/**
	 * True if the root node is part of the view.
	 */
	private final boolean includeRoot;

	/**
	 * Creates a View containing this node and all it's ancestors. The order
	 * of insertion in the list is from the root to the node.
	 * 
	 * @param pTree The tree to operate on. This is unlike other views linked to
	 *            a real tree being operated on. This view creates a completely
	 *            virtual view of the tree based on the node. The paramater is
	 *            used to find the parents of the object.
	 * @param pRootView The object under which the tree is placed.
	 */
	public AncestorView(Tree<N> pTree, N pRootView) {
		// -1 means no limit on height.
		this(pTree, pRootView, -1);
	}

	/**
	 * @param pHeight Maximum number of parents to add to the list. Starts from
	 *            node and moves upwards. Set to -1 to have no limits. Special
	 *            case: a height of 0 gives an empty view. If you only want
	 *            to get the node in the view, use a height of 1.
	 * 
	 */
	public AncestorView(Tree<N> pTree, N pRootView, int pHeight) {
		this(pTree, pRootView, pHeight, true);
	}

	/**
	 * @param pRootView Object the view is positioned at. We just want to get
	 *            the parents comming from this.
	 * @param pIncludeRoot Include the root node? Set to true for yes, false for
	 *            no.
	 */
	public AncestorView(Tree<N> pTree, N pRootView, boolean pIncludeRoot) {
		this(pTree, pRootView, -1, pIncludeRoot);
	}

	/**
	 * @param pRootView Object the view is positioned at. We just want to get
	 *            the parents comming from this.
	 * @param pHeight Maximum number of parents to add to the list. Starts from
	 *            me and moves upwards. Set to -1 to have no limits.
	 * @param pIncludeRoot Include the root node? Set to true for yes, false for
	 *            no.
	 */
	public AncestorView(Tree<N> pTree, N pRootView, int pHeight,
			boolean pIncludeRoot) {
		super(pTree, pRootView);
		height = pHeight;
		includeRoot = pIncludeRoot;
	}

	/**
	 * An item is in view if it is objectInView or one of its ancestors. objectInView is level 0,
	 * so a height of 2 covers the node and its parent.
	 */
	public boolean isItemInView(N pItem) {
		if (height == -1) {
			return inView(objectInView, pItem);
		} else {
			return inView(objectInView, pItem, 0);
		}
	}

	private boolean inView(N pRoot, N pItem) {

		// With the root excluded, the upward search stops at the root without matching it.
		if (pRoot.equals(mTree.getRoot()) && !includeRoot) {
			return false;
		}

		if (pRoot.equals(pItem)) {
			return true;
		}

		if (mTree.getParentOf(pRoot) == null) {
			return false;
		}

		return inView(mTree.getParentOf(pRoot), pItem);
	}

	private boolean inView(N pRoot, N pItem, int pLevel) {

		// The level is checked before the match, which makes a height of 0 an empty view.
		if (pLevel >= height) {
			return false;
		}

		if (pRoot.equals(mTree.getRoot()) && !includeRoot) {
			return false;
		}

		if (pRoot.equals(pItem)) {

			return true;
		}

		if (mTree.getParentOf(pRoot) == null) {
			return false;
		}

		return inView(mTree.getParentOf(pRoot), pItem, pLevel + 1);
	}

	public Walker walker() {
		return new AncestorWalker();
	}

	class AncestorWalker implements Walker {

		private N next;

		private Iterator<N> iterator;

		private int currentLevel;

		/**
		 * The level of the next item. Here it's initialized to -1.
		 */
		private int nextLevel = -1;

		public AncestorWalker() {
			List path = new ArrayList();
			// Builds the path from the tree root down to objectInView. Inserting at the front puts
			// the root first, for example [root, news, domestic].
			for (N current = objectInView; current != null; current = mTree
					.getParentOf(current)) {
				path.add(0, current);
			}
			iterator = path.iterator();
			next = findNextInView();
		}

		public boolean hasNext() {
			return next != null;
		}

		public Object next() {
			Object current = next;
			currentLevel = nextLevel;
			next = findNextInView();
			return current;
		}

		public void remove() {
			throw new UnsupportedOperationException("AncestorWalker"
					+ ".remove()");
		}

		public int getLevel() {
			return currentLevel;
		}

		private N findNextInView() {
			while (iterator.hasNext()) {
				N item = iterator.next();
				// Counts every path position, including items that are filtered out. Starting from
				// -1, the root is level 0 even when it is excluded.
				nextLevel++;
				if (isItemInView(item)) {
					return item;
				}
			}
			return null;
		}

	}
}
