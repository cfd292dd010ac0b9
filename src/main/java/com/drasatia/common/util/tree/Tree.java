package com.drasatia.common.util.tree;

/**
 * Children are indexed 0 to getChildCount - 1 in order. The first, last and window checks depend
 * on that order.
 */
public interface Tree<N> extends Iterable<N> {
	public N getRoot();
	
	public boolean isRoot(N pNode);

	/**
	 * Callers treat null as having no parent and stop their upward walks there.
	 */
	public N getParentOf(N pNode);

	public N getChildOf(N pNode, int pIndex);

	public int getChildCount(N pNode);
	
	/**
	 * Get the next node in the tree. This is calculated as if the tree where flattened.
	 * 
	 * That is:<ol>
	 * <li>The children-node of the current node comes next after the current node.</li>
	 * <li>The first sibling-node follows next the last-child node of the current-node. (Order 1.)</li>
	 * <li>Order 1 repeats.</li>
	 * <li>The successive nodes of the parent follows after last-child node of the current-node.</li>
	 * </ol>
	 *  
	 * @param pNode the current node
	 */
	public N getNextOf(N pNode);
	
	public N getPreviousOf(N pNode);
	
	public void forEach(Visitor<N> pVisitor);

	public Walker<N> walker(final View<N> view);

	public View<N> getRecursiveView();

	public View<N> getRecursiveView(N rootNode);

	public View<N> getRecursiveView(int depth);

	public View<N> getRecursiveView(N rootNode, int depth);
	
	public View<N> getRecursiveView(boolean includeRootNode);

	public View<N> getRecursiveView(N rootNode, boolean includeRootNode);

	public View<N> getRecursiveView(int depth, boolean includeRootNode);
	
	public View<N> getRecursiveView(N rootNode, int depth, boolean includeRootNode);

	public View<N> getAncestorView(N node);
	
	public View<N> getView(N rootNode);

	public Relationships<N> relationships(N base, N current);
}
