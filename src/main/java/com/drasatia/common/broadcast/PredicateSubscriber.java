package com.drasatia.common.broadcast;

import java.util.function.Predicate;

import org.apache.commons.lang.Validate;

/**
 * Wraps another subscriber and only delivers messages that pass the predicate, i.e. the predicate
 * returns true.
 *
 * @param <M> the message type the subscriber receive
 * @see DelegatingSubscriber
 */
public class PredicateSubscriber<M> extends DelegatingSubscriber<M> {

  private final Predicate<M> mPredicate;

  public PredicateSubscriber(Subscriber<M> pDelegate, Predicate<M> pPredicate) {
    super(pDelegate);
    Validate.notNull(pPredicate, "The predicate may not be null");

    mPredicate = pPredicate;
  }

  /* (non-Javadoc)
   * @see com.drasatia.common.broadcast.DelegatingSubscriber#receive(java.lang.Object)
   */
  @Override
  public void receive(M pMessage) throws Exception {
    // A message the predicate rejects is dropped without an exception. It therefore counts as
    // handled and resets any failure streak.
    if (mPredicate.test(pMessage)) {
      super.receive(pMessage);
    }
  }
}
