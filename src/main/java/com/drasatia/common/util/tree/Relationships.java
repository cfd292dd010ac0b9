package com.drasatia.common.util.tree;

/**
 * Describes how the current node relates to the base node in a tree. Results are computed lazily
 * and cached in the fields below.
 */
public class Relationships<N> {

	private final N mBase, mCurrent, mParent, mBaseParent;
	private final Tree<N> mTree;
	private final View<N> view;
	
	private Boolean ancestor = null, descendant = null;
	/**
	 * Integer.MIN_VALUE marks the distance as not yet computed. Whichever relation check matches
	 * first stores it, and later checks leave it alone.
	 */
	private int distance = Integer.MIN_VALUE;
	private int baseLevel = -1, level = -1;
	private String state;

	/**
	 * This equals the base node's distance, so getDistance cannot tell an unrelated node from the
	 * base.
	 */
	public static final int INVALID_DISTANCE = 0;

	/**
	 * The node is in the tree-path of the current node. This does *not* include
	 * child-nodes or sibling nodes of the current-node, or parents thereof.
	 */
	public static final String IN_PATH = "isInPath";

	/**
	 * The node is the current node. This is equivalent to the base node.
	 */
	public static final String CURRENT = "isCurrent";

	/**
	 * The node is not <em>IN</em> the current path, but the root-node of the
	 * tree.
	 */
	public static final String ROOT = "isRoot";

	/**
	 * The node is a sibling of the current node.
	 */
	public static final String SIBLING = "isSibling";

	/**
	 * The node is a child of the current node.
	 */
	public static final String CHILD = "isChild";
	
	/**
	 * The node is not directly in the current path of the current node, although one of its parent nodes is.
	 */
	public static final String PARENT_IN_PATH = "isParentInPath";
	
	public static final String DEFAULT = "isDefault";
	
	protected Relationships(N pBase, N pCurrent, Tree<N> pTree) {
		this(pBase, pCurrent, pTree, pTree.getRecursiveView());
	}

	protected Relationships(N pBase, N pCurrent, Tree<N> pTree, View<N> view) {
		mBase = pBase;
		mCurrent = pCurrent;
		if (pCurrent != null) {
			mParent = pTree.getParentOf(pCurrent);			
		} else {
			mParent = null;
		}
		if (pBase != null) {
			mBaseParent = pTree.getParentOf(pBase);			
		} else {
			mBaseParent = null;
		}
		mTree = pTree;
		this.view = view;
	}
	
	/**
	 * The root counts as an only, first and last child. Any other node without a parent is
	 * rejected.
	 */
	public boolean isOnlyChild() {
		if (mTree.isRoot(mCurrent)) {
			return true;
		}
		if (mParent == null) {
			throw new NullPointerException("Node was expected to have a parent");
		}
		return mTree.getChildCount(mParent) == 1;
	}
	
	public boolean isFirstChild() {
		if (mTree.isRoot(mCurrent)) {
			return true;
		}
		if (mParent == null) {
			throw new NullPointerException("Node was expected to have a parent");
		}
		if (mTree.getChildCount(mParent) == 1) {
			return true;
		}
		return mTree.getChildOf(mParent, 0).equals(mCurrent);
	}

	public boolean isLastChild() {
		if (mTree.isRoot(mCurrent)) {
			return true;
		}
		if (mParent == null) {
			throw new NullPointerException("Node was expected to have a parent");
		}
		if (mTree.getChildCount(mParent) == 1) {
			return true;
		}
		return mTree.getChildOf(mParent, mTree.getChildCount(mParent) - 1).equals(mCurrent);
	}

	public boolean isBase() {
		if (mCurrent.equals(mBase)) {
			if (distance == Integer.MIN_VALUE) {
				distance = INVALID_DISTANCE;
			}
			return true;
		}
		return false;
	}

	public boolean isSibling() {
		/*
		 * need to make sure that the parent and our current nodes aren't
		 * null...
		 */
		if (isBase()) {
			// If we are the base, we can't be a sibling
			return false;
		}
		if (mParent == null) {
			return false;
		}
		return mParent.equals(mBaseParent);
	}

	public boolean isParent() {
		if (mCurrent.equals(mBaseParent)) {
			if (distance == Integer.MIN_VALUE) {
				distance = -1;
			}
			return true;
		}
		return false;
	}

	public boolean isChild() {
		if(mBase == null) {
			return false;
		}
		if(mBase.equals(mParent)) {
			if (distance == Integer.MIN_VALUE) {
				distance = 1;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Walks up from the base. Finding current i steps up gives distance -i, so a grandparent gets
	 * -2.
	 */
	public boolean isAncestor() {
		if (ancestor == null) {
			int i = 0;
			N node = mBase;
			while ((node = mTree.getParentOf(node)) != null) {
				i++;
				if (node.equals(mCurrent)) {
					ancestor = Boolean.TRUE;
					if (distance == Integer.MIN_VALUE) {
						distance = -i;
					}
					break;
				}
			}
			if (ancestor == null) {
				ancestor = Boolean.FALSE;
			}
		}
		return ancestor;
	}

	/**
	 * Walks up from the current node, and the step count becomes a positive distance.
	 */
	public boolean isDescendant() {
		if (descendant == null) {
			int i = 0;
			N node = mCurrent;
			while ((node = mTree.getParentOf(node)) != null) {
				i++;
				if (node.equals(mBase)) {
					descendant = Boolean.TRUE;
					if (distance == Integer.MIN_VALUE) {
						distance = i;
					}
					break;
				}
			}
			if (descendant == null) {
				descendant = Boolean.FALSE;
			}
		}
		return descendant;
	}

	public int getDistance() {
		return Math.abs(getRelativeDistance());
	}

	/**
	 * Relative distance from the current node to the base-node. The absolute
	 * distance is returned by getDistance().
	 * <ul>
	 * <li>Negative values equals that this node is an ancestor of the base
	 * node.</li>
	 * <li>Positiv values equals that this node is a descendant of the base
	 * node.</li>
	 * <li>0 equals that this node is the base node.</li>
	 * </ul>
	 * 
	 * @return the distance from the current node to the base-node
	 */
	public int getRelativeDistance() {
		// The direct checks run before the ancestor and descendant walks, which can climb all the
		// way to the root.
		if (distance == Integer.MIN_VALUE) {
			if (isBase()) {
				// no need to go farther
				return distance;
			} else if (isChild()) {
				return distance;
			} else if (isParent()) {
				return distance;
			} else if (isAncestor()) {
				return distance;
			} else if (isDescendant()) {
				return distance;
			}
		}
		
		// Unrelated nodes, such as siblings, fall back to 0.
		if (distance == Integer.MIN_VALUE) {
			// if the other relations have been skipped
			distance = INVALID_DISTANCE;
		}
		
		return distance;
	}

	/**
	 * Parent and child need no separate check because the ancestor and descendant checks cover
	 * them.
	 */
	public boolean isUnrelated() {
		return !isAncestor() && !isBase() && !isSibling() && !isDescendant();
	}

	public int getLevel() {
		if (level < 0) {
			level = 0;
			N o = mCurrent;
			while (!mTree.isRoot(o)) {
				level++;
				o = mTree.getParentOf(o);
			}
		}
		return level;
	}
	
	/**
	 * Current level minus base level, e.g. 3 - 1 = 2. The result is negative when the current node
	 * sits above the base.
	 */
	public int getRelativeLevel() {
		if (baseLevel == -1) {
			baseLevel = 0;
			N o = mBase;
			while (!mTree.isRoot(o)) {
				baseLevel++;
				o = mTree.getParentOf(o);
			}
		}
		return getLevel() - baseLevel;
	}

	public boolean isRoot() {
		return mTree.isRoot(mCurrent);
	}
	
	public String getState() {
		if (state == null) {
			// Order matters: a base that is the root gets CURRENT, and the root gets ROOT even
			// when it is an ancestor of the base.
			if (isBase()) {
				state = CURRENT;
			} else if (isRoot()) {
				state = ROOT;
			} else if (isAncestor() || isParent()) {
				state = IN_PATH;
			} else if (isChild()) {
				state = CHILD;
			} else if (isSibling()) {
				state = SIBLING;
			} else {
				// Recurses one level up per call. A non-path child of the root or of a path node
				// gets PARENT_IN_PATH. Deeper nodes and children of siblings get DEFAULT.
				Relationships<N> rel = mTree.relationships(mBase, mTree.getParentOf(mCurrent));
				if (IN_PATH.equals(rel.getState())) {
					state = PARENT_IN_PATH;
				} else if (ROOT.equals(rel.getState())) {
					state = PARENT_IN_PATH;
				} else {
					state = DEFAULT;
				}
			}
		}
		return state;
	}

	public boolean getHasNoChildren() {
		return mTree.getChildCount(mCurrent) == 0;
	}

	public boolean isFirst() {
		return isFirstChild();
	}

	/**
	 * Requires no children, since any child would follow this node in the flattened order.
	 */
	public boolean isLast() {
		return isLastChild() && getHasNoChildren();
	}

	/**
	 * Compares against the first sibling in the view. If no sibling is in the view the answer is
	 * false, and the root is always first.
	 */
	public boolean isFirstInView() {
		N parent = mTree.getParentOf(mCurrent);
		if (parent == null) {
			return true;
		}
		for (int i = 0; i < mTree.getChildCount(parent); i++) {
			N first = mTree.getChildOf(parent, i);
			if (view.isItemInView(first)) {
				// return if our node is the first
				if (first.equals(mCurrent)) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true if this node is the last node <em>in the view</em>.
	 * 
	 * When the node has children but none of them are <em>in the view</em>, or if the node has not children and <em>is</em> in the view, and the parent does not have another child <em>in that view</em> this method will return true. This may be a little counter-intuitive.
	 * 
	 * When this node is the root-node, this method returns true only if<br />
	 * none of its child-nodes are in the view.
	 */
	public boolean isLastInView() {
		N parent = mTree.getParentOf(mCurrent);
		if (parent == null) {
			return !isChildInView();
		}
		// Scans from the end, so the first in-view sibling found is the last one in the view.
		for (int i = mTree.getChildCount(parent) - 1; 0 <= i; i--) {
			N last = mTree.getChildOf(parent, i);
			if (view.isItemInView(last)) {
				if (last.equals(mCurrent)) {
					return !isChildInView();
				}
				else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Check if any of the child-nodes of this node is in the current view.
	 * 
	 * @return true if any of the child nodes of this node are in the current view.
	 */
	public boolean isChildInView() {
		int childCount = mTree.getChildCount(mCurrent);
		if(childCount > 0) {
			for(int i = 0; i < childCount; i++) {
				if(view.isItemInView(mTree.getChildOf(mCurrent, i))) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Checks whether the node preceding the current node is in the view.
	 *  
	 * @return true if there is no previous-node or the previous-node is in the current view, else false.
	 */
	public boolean isPreviousInView() {
		N previous = mTree.getPreviousOf(mCurrent);
		if (previous != null) {
			return view.isItemInView(previous);
		}
		return true;
	}

	/**
	 * Checks whether the node following the current node is in the view.
	 *  
	 * @return true if there is no next-node or the next-node is in the current view, else false.
	 */
	public boolean isNextInView() {
		N next = mTree.getNextOf(mCurrent);
		if (next != null) {
			return view.isItemInView(next);
		}
		return true;
	}
}
