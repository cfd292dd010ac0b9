package com.drasatia.common.util.tree;

/**
 * Visitor-pattern interface
 *
 * @param <N> The nodes that is being visited.
 * 
 * @see Tree#forEach(Visitor)
 */
public interface Visitor<N> {
	
	/**
	 * Receives each node handed over by Tree.forEach.
	 */
	public void visit(N pNode);

}
