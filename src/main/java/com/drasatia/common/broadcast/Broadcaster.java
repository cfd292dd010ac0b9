package com.drasatia.common.broadcast;

/**
 * A broadcast represents a subscription system where messages can be sent. Subscribers subscribe to
 * the broadcaster and get their messages delivered. Implementors must supply the strategy that
 * handles the delivering of messages to the subscribers when the broadcast() method is called.
 *
 * @param <M> the message type that is broadcasted
 */
public interface Broadcaster<M> {

  /**
   * Adds a subscriber. Same listener can only be registered once in a parent. The subscriber can
   * subscribe to any class extending the class, <code>M</code>, this Broadcaster is parameterised
   * with.
   *
   * @param pSubscriber the Subscriber that should receive the messages
   * @throws IllegalArgumentException if the subscriber is already registered
   * @throws IllegalStateException    if the number of subscribers have already reached the maximum
   *                                  allowed
   */
  void subscribe(Subscriber<M> pSubscriber) throws IllegalArgumentException, IllegalStateException;

  /**
   * Removes a subscriber.
   *
   * @param pSubscriber the Subscriber that should no longer receive the messages
   * @throws IllegalArgumentException if the subscriber is not registered
   */
  void unsubscribe(Subscriber<M> pSubscriber) throws IllegalArgumentException, IllegalStateException;

  /**
   * Get the total number of subscribers
   */
  int numberOfSubscribers();

  /**
   * Broadcast a message <tt>M</tt> to all subscribers. Implementing classes are free to implement
   * any strategy for message delivery.
   *
   * @param pMessage the message to publish
   * @throws IllegalStateException if the broadcaster is already shutdown
   */
  void broadcast(M pMessage) throws IllegalStateException;

  /**
   * Releases all resources for this broadcast. Broadcast must not be used after this method has
   * been called.
   *
   * @throws IllegalStateException if the broadcaster is already shutdown
   */
  void shutdown() throws IllegalStateException;
}
