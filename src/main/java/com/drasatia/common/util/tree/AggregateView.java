package com.drasatia.common.util.tree;

public class AggregateView<T> extends AbstractView<T> {

	/**
	 * the main view.
	 */
	protected final View<T> mainView;

	/**
	 * The subview. Only the elements in this view affected by the includes flag
	 * will be part of the view.
	 */
	protected final View<T> subView;

	/**
	 * true if the subview should be included the view, false if it should be
	 * excluded.
	 */
	protected final boolean include;

	public AggregateView(View<T> mainView, View<T> subView, boolean include) {
		super(mainView.getTree());
		// Trees are compared by identity, not equals, so both views must share the same Tree
		// instance.
		if (mainView.getTree() != subView.getTree()) {
			throw new IllegalArgumentException(
					"View and SubView must belong to the same tree!");
		}
		this.mainView = mainView;
		this.subView = subView;
		this.include = include;
	}

	/**
	 * The subview wins. An item in subView is in the result only if include is true, whatever
	 * mainView says. Otherwise mainView decides.
	 */
	public boolean isItemInView(T o) {
		if (subView.isItemInView(o)) {
			return include;
		}
		return mainView.isItemInView(o);
	}
}
