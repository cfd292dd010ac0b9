package com.drasatia.common.util.tree;

public interface View<N> extends Iterable<N> {

	/**
	 * This is the membership test used by the in-view position checks in Relationships.
	 */
	public boolean isItemInView(N pNode);
	
	public View<N> exclude(View<N> view);
	
	public View<N> include(View<N> view);
	
	public Tree<N> getTree();
	
	/**
	 * Create a walker that is aware of hierarchical structure.
	 * 
	 * @return a walker that is aware of hierarchical structure.
	 */
	public Walker<N> walker();
	
	public Relationships<N> relationships(N base, N current);

}
