/*
 * Reports which property types a PropertyTransformer handles and creates new transformers.
 */
package com.drasatia.nursery.spi;

import java.util.List;

import neo.nursery.PropertyTransformer;

public interface PropertyTransformerSpi {
  public List<? extends Class> getPropertyTypes();

  public PropertyTransformer newInstance();
}
