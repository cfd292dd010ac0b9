package com.drasatia.common.util.tree;

/**
 * A view that only contain the root-node
 */
public class SimpleView<N> extends AbstractView<N> {

	protected final N objectInView;

	public SimpleView(Tree<N> pTree, N pRootNode) {
		super(pTree);
		objectInView = pRootNode;
	}
	
	/**
	 * Only the root node is in view. A null node throws NullPointerException.
	 */
	@Override
	public boolean isItemInView(N pNode)  {
		return pNode.equals(objectInView);
	}

}
