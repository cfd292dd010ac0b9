/*
 * Iterator that also exposes an integer level through getLevel.
 */
package com.drasatia.common.util.tree;

import java.util.Iterator;

public interface Walker<T> extends Iterator<T> {

	int getLevel();

}
