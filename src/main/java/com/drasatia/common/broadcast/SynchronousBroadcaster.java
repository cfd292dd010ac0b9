package com.drasatia.common.broadcast;

import java.util.Queue;

/**
 * Delivers messages to all subscribers synchronously. It is thread safe, and will deliver messages
 * to all the subscribers in the order they where signed up.
 *
 */
public class SynchronousBroadcaster<M> extends AbstractBroadcaster<M> {

  /**
   * Delivers the message to all subscribers in a defined order. What strategy is used is up to the
   * implementor.
   *
   * @param pMessage     the message to broadcast
   * @param pSubscribers all subscribers that should receive the message
   */
  @Override
  synchronized protected void broadcast(M pMessage, Queue<Subscriber<M>> pSubscribers) {
    // The lock serializes broadcasts. The queue iterates in subscription order, and a failing
    // subscriber is logged while the loop goes on.
    for (Subscriber<M> subscriber : pSubscribers) {
      broadcast(pMessage, subscriber);
    }
  }

}
