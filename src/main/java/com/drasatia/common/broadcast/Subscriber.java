package com.drasatia.common.broadcast;

/**
 * Subscribe to a broadcast. Register the subscriber on the Broadcaster object to receive messages
 * on
 *
 */
public interface Subscriber<M> {

  /**
   * Notifies this subscriber when a message was received.
   *
   * @param pMessage the <tt>M</tt> that was broadcast
   * @throws Exception when the subscriber was not able to handle the object. Any exception thrown
   *                   means the subscriber was not able to handle the object. Whether it is logged
   *                   or not is up to the Broadcaster implementation.
   */
  void receive(M pMessage) throws Exception;

  /**
   * Optional callback the subscriber can implement. Is called by the broadcaster when the
   * subscriber subscribes to the broadcaster.
   *
   * @param pBroadcaster the broadcaster
   */
  default void connected(Broadcaster<M> pBroadcaster) {
  }

  /**
   * Optional callback the subscriber can implement.
   *
   * @param pBroadcaster the broadcaster
   */
  default void disconnected(Broadcaster<M> pBroadcaster) {
  }

}
