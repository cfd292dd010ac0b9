package com.drasatia.common.util.tree;

import java.util.Iterator;

/**
 * The most basic AbstractView. Implements the base methods from View, but
 * implementers have to supply the public boolean isItemInView() and should
 * overide walker() with a more efficient implementation. This base
 * implementation is a far cry from efficient.
 * 
 */
public abstract class AbstractView<N> implements View<N> {

	protected final Tree<N> mTree;

	public AbstractView(Tree<N> pTree) {
		mTree = pTree;
	}

	/**
	 * The argument view is checked first and overrides this view; see AggregateView.
	 */
	public View<N> include(View<N> view) {
		return new AggregateView<N>(this, view, true);
	}

	public View<N> exclude(View<N> view) {
		return new AggregateView<N>(this, view, false);
	}

	public Tree<N> getTree() {
		return mTree;
	}

	/** 
	 * Default implementation. Perfectly valid, but might be slow (not much).
	 */
	public Walker<N> walker() {
		// Cost grows with the size of the whole tree, since the walk covers every node and asks
		// isItemInView for each.
		return mTree.walker(this);
	}

	/** 
	 * Standard implementation. Returns a walker()
	 */
	public final Iterator<N> iterator() {
		// Final, so iteration always goes through walker().
		return walker();
	}

	public Relationships<N> relationships(N pBaseNode, N pCurrentNode) {
		return new Relationships<N>(pBaseNode, pCurrentNode, mTree, this);
	}

}
