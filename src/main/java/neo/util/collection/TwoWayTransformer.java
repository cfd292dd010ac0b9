/*
 * Converts values in either direction between two distinct types through one commons-collections
 * Transformer entry point: transform checks the runtime type of its argument and hands it to the
 * subclass's fromAtoB or fromBtoA.
 */
package neo.util.collection;

import org.apache.commons.collections.Transformer;

public abstract class TwoWayTransformer<A, B> implements Transformer {
	private final Class<A> classA;
	private final Class<B> classB;

	protected TwoWayTransformer(final Class<A> pA, final Class<B> pB) {
		if ((pA == null) || (pB == null)) {
			throw new IllegalArgumentException("Can't be passed null.");
		} else if (pA == pB) {
			throw new IllegalArgumentException("In and out object was the same, no use for me...");
		} else {
			classA = pA;
			classB = pB;
		}
	}

	/**
	 * Null passes through as null, and A is tested before B, so an object that is an instance of
	 * both types always goes through fromAtoB.
	 */
	@SuppressWarnings("unchecked")
	public final Object transform(Object pToTransform) {
		if (pToTransform == null) {
			return null;
		} else if (classA.isInstance(pToTransform)) {
			return fromAtoB(classA.cast(pToTransform));
		} else if (classB.isInstance(pToTransform)) {
			return fromBtoA(classB.cast(pToTransform));
		} else {
			throw new IllegalArgumentException("Don't know how to transform '"
					+ pToTransform.getClass().getName() + "' into '" + classB.getName() + "' or '"
					+ classA.getName() + "'!");
		}
	}

	protected abstract B fromAtoB(A pValue);
	protected abstract A fromBtoA(B pValue);
}
