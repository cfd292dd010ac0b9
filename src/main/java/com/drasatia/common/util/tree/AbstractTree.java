package com.drasatia.common.util.tree;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * A tree abstraction. By implementing the abstract instance methods, one can provide a
 * tree representation over existing domain objects.
 */
public abstract class AbstractTree<N> implements Tree<N> {

	public boolean isRoot(N o) {
		// getRoot() must not return null.
		return getRoot().equals(o);
	}

	/**
	 * Recursive pre-order traversal starting from the root.
	 */
	public void forEach(Visitor<N> v) {
		forEach(v, getRoot());
	}

	private void forEach(Visitor<N> v, N o) {
		v.visit(o);
		for (int i = 0; i < getChildCount(o); i++) {
			forEach(v, getChildOf(o, i));
		}
	}

	public Iterator<N> iterator() {
		return walker(getRecursiveView());
	}

	/**
	 * Every walker starts at getRoot() and uses the view only as a filter. A view anchored lower
	 * down still costs a walk from the root.
	 */
	public Walker<N> walker(View<N> view) {
		return new AbstractTreeWalker<N>(view);
	}

	public View<N> getRecursiveView(N o) {
		return new RecursiveView<N>(this, o);
	}

	public View<N> getRecursiveView(N o, int depth) {
		return new RecursiveView<N>(this, o, depth);
	}

	public View<N> getRecursiveView() {
		return getRecursiveView(getRoot());
	}

	public View<N> getRecursiveView(int depth) {
		return getRecursiveView(getRoot(), depth);
	}

	
	public View<N> getRecursiveView(N o, boolean includeRoot) {
		return new RecursiveView<N>(this, o, includeRoot);
	}

	public View<N> getRecursiveView(N o, int depth, boolean includeRoot) {
		return new RecursiveView<N>(this, o, depth, includeRoot);
	}

	public View<N> getRecursiveView(boolean includeRoot) {
		return getRecursiveView(getRoot(), includeRoot);
	}

	public View<N> getRecursiveView(int depth, boolean includeRoot) {
		return getRecursiveView(getRoot(), depth, includeRoot);
	}

	public View<N> getAncestorView(N o) {
		return new AncestorView<N>(this, o);
	}

	public View<N> getAncestorView(N o, int pHeight) {
		return new AncestorView<N>(this, o, pHeight);
	}

	public View<N> getAncestorView(N o, boolean pIncludeRoot) {
		return new AncestorView<N>(this, o, pIncludeRoot);		
	}
	
	public View<N> getAncestorView(N o, int pHeight, boolean pIncludeRoot) {
		return new AncestorView<N>(this, o, pHeight, pIncludeRoot);
	}
	
	public View<N> getView(N o) {
		return new SimpleView<N>(this, o);
	}

	/** 
	 * Implements a tree walker using the methods defined in the tree. This
	 * class should work nicely for most cases. However, if you have special
	 * needs or you want to optimize this walker, you should
	 * likely subclass it.
	 */
	class AbstractTreeWalker<M> implements Walker<N> {

		/**
		 * The view used by this walker.
		 */
		private View<N> view;

		/** 
		 * The current position in the walker.
		 */
		private N mCurrent;

		/**
		 * The "next" object after mCurrent. Use findNextInView() to generate
		 * this object.
		 */
		private N mNext;

		/**
		 * Index of the last visited sibling, per level.
		 */
		private Map<Integer, Integer> mNextSibling = new HashMap<Integer, Integer>();

		/**
		 * The level of the current object.
		 */
		private int currentLevel;

		/**
		 * Level used by the tree views. Should be used as readonly in all
		 * methods except for findNextInView().
		 */
		private int nextLevel;

		/** 
		 * Constructs a walker using the specified view, and start at the root.
		 * This creates a pre-order walker on the tree.
		 * 
		 * @param view The view used to get the elements of the list.
		 */
		public AbstractTreeWalker(View<N> view) {
			this.view = view;
			// The first item is found ahead of time so hasNext() works before the first next().
			mNext = findNextInView(null);
		}

		/**
		 * Gets the next object from mCurrent which is in the view.
		 */
		private N findNextInView(N pStart) {
			N item;
			if (pStart == null) {
				item = getRoot();
			} else {
				item = nextDown(pStart);
			}
			while (item != null) {
				// A node outside the view is skipped, but its children are still walked.
				if (view.isItemInView(item)) {
					return item;
				}
				item = nextDown(item);
			}

			return item;
		}

		/**
		 * Returns the first child of the given object. This also sets the
		 * nextLevel to +1 (one level down). Returns null if no children.
		 */
		private N firstChildOf(N o) {
			if (getChildCount(o) == 0) {
				return null;
			}
			// nextLevel is the depth of the node being found, with the root at 0.
			nextLevel++;
			return getChildOf(o, 0);
		}

		/**
		 * Gets the next sibling after this object. If there are no more
		 * siblings, it returns null. Note: This method does NOT modify the
		 * level.
		 */
		private N nextSiblingOf(N o) {

			// Returns null, indicating the end of the list.
			// no parent -> no next
			N parent = getParentOf(o);
			if (parent == null) {
				return null;
			}

			// mNextSibling keeps, per level, the index of the last sibling taken. firstChildOf
			// already took index 0. For three children, later calls yield 1, then 2, then null
			// when 3 >= max. The tree must not change during a walk.
			int next = 0;
			int max = getChildCount(parent);
			if (mNextSibling.containsKey(nextLevel)) {
				// it must be at least 1
				next = mNextSibling.get(nextLevel).intValue() + 1;
			} else {
				// it hasn't been used yet
				next = 1;
			}

			if (next >= max) {
				return null;
			}

			mNextSibling.put(nextLevel, next);
			return getChildOf(parent, next);
		}

		private N nextDown(N o) {

			if (getChildCount(o) > 0) {
				return firstChildOf(o);
			}

			return nextUp(o);
		}

		/**
		 * Move upwards until we find a node that has a sibling.
		 */
		private N nextUp(N o) {
			if (o == null) {
				return null;
			}

			N nextSibling;
			if ((nextSibling = nextSiblingOf(o)) != null) {
				return nextSibling;
			}

			// Leaving a level clears its counter, so the next family at that depth starts again at
			// index 1.
			mNextSibling.remove(new Integer(nextLevel));
			nextLevel--;
			return nextUp(getParentOf(o));
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean hasNext() {
			return mNext != null;
		}

		/**
		 * {@inheritDoc}
		 */
		public N next() {
			mCurrent = mNext;
			// The level is captured before findNextInView moves nextLevel on to the following
			// node.
			currentLevel = nextLevel;
			mNext = findNextInView(mNext);
			return mCurrent;
		}

		/**
		 * Always throws UnsupportedOperationException.
		 */
		public void remove() {
			throw new UnsupportedOperationException("AbstractTreeWalker"
					+ ".remove()");
		}

		/**
		 * {@inheritDoc}
		 */
		public int getLevel() {
			return currentLevel;
		}

	}

	public Relationships<N> relationships(N pBase, N pCurrent) {
		return new Relationships<N>(pBase, pCurrent, this);
	}

	/**
	 * {@inheritDoc}
	 */
	public N getPreviousOf(N pObject) {
		// Pre-order predecessor. The root has none, a first child returns its parent, and any
		// other node returns the deepest last descendant of its previous sibling.
		if (getParentOf(pObject) == null) {
			return null;
		}
		int childIndex = getChildIndex(pObject);
		if (childIndex == 0) {
			return getParentOf(pObject);
		} else {
			return getPreviousOfRecursive(getChildOf(getParentOf(pObject),
					childIndex - 1));
		}
	}

	private N getPreviousOfRecursive(N pObject) {
		if (getChildCount(pObject) == 0) {
			return pObject;
		} else {
			return getPreviousOfRecursive(getChildOf(pObject,
					getChildCount(pObject) - 1));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public N getNextOf(N pObject) {
		// Pre-order successor: the first child if there is one, otherwise the next sibling of the
		// node or of its nearest ancestor that has one. Returns null after the last node.
		if (getChildCount(pObject) > 0) {
			return getChildOf(pObject, 0);
		} else {
			return getNextOfRecursive(pObject);
		}
	}

	private N getNextOfRecursive(N pObject) {
		N parent = getParentOf(pObject);
		if (parent == null) {
			return null;
		}
		int childIndex = getChildIndex(pObject);
		if (childIndex + 1 < getChildCount(parent)) {
			return getChildOf(parent, childIndex + 1);
		} else {
			return getNextOfRecursive(parent);
		}
	}

	/**
	 * Linear search by equals. Equal siblings all map to the first one's index, and a node missing
	 * from its parent gives -1.
	 */
	private int getChildIndex(N pObject) {
		for (int i = 0; i < getChildCount(getParentOf(pObject)); i++) {
			if (pObject
					.equals(getChildOf(getParentOf(pObject), i))) {
				return i;

			}
		}
		return -1;
	}
}
