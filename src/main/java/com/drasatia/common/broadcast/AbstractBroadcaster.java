package com.drasatia.common.broadcast;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * A broadcast represents a subscription system where messages can be sent. Subscribers subscribe to
 * the broadcaster and get their messages delivered. Implementors must supply the strategy that
 * handles the delivering of messages to the subscribers when the broadcast() method is called.
 *
 * @param <M> the message type that is broadcasted
 */
public abstract class AbstractBroadcaster<M> implements Broadcaster<M> {

  protected final Logger mLogger = Logger.getLogger(this.getClass());

  private final ConcurrentLinkedQueue<Subscriber<M>> mSubscribers;
  private AtomicBoolean mIsRunning;
  private int mRemoveSubscriberAfterConsecutiveFailures = 0;
  /**
   * Counted separately because the queue's size() walks every element.
   */
  private AtomicInteger mNumberOfSubscribers;
  private int mMaximumNumberOfSubscribers = Integer.MAX_VALUE;

  public AbstractBroadcaster() {
    mSubscribers = new ConcurrentLinkedQueue<>();
    mIsRunning = new AtomicBoolean(true);
    mNumberOfSubscribers = new AtomicInteger();
  }

  /**
   * Sets the maximum allowed numbers of subscribers. Default is Integer.MAX_VALUE.
   *
   * @param pMaximumNumberOfSubscribers the maximum number of subscribers this broadcaster can have.
   */
  public void setMaximumNumberOfSubscribers(int pMaximumNumberOfSubscribers) {
    // Must be positive. Subscribe refuses new subscribers once the count reaches this value.
    Validate.isTrue(pMaximumNumberOfSubscribers > 0, "Value must be greater than zero");
    mMaximumNumberOfSubscribers = pMaximumNumberOfSubscribers;
  }

  /**
   * Gets the maximum numbers of subscribers this broadcaster can have.
   *
   * @return the maximum numbers of subscribers this broadcaster can have.
   */
  public int getMaximumNumberOfSubscribers() {
    return mMaximumNumberOfSubscribers;
  }

  /**
   * Returns how many consecutive times a subscriber must fail handling a message before it is
   * removed from the broadcaster. Zero is never.
   */
  public int getRemoveSubscriberAfterConsecutiveFailures() {
    return mRemoveSubscriberAfterConsecutiveFailures;
  }

  /**
   * Sets the number of times a subscriber is allowed to fail return from
   * Subscriber.receive(M) (i.e. throw an exception) before it is removed from the broadcaster.
   * Zero means forever (default).
   *
   * @param pRemoveSubscriberAfterConsecutiveFailures the number of unacceptable failures
   */
  public void setRemoveSubscriberAfterConsecutiveFailures(int pRemoveSubscriberAfterConsecutiveFailures) {
    // Zero turns off removal on failure.
    Validate.isTrue(
        pRemoveSubscriberAfterConsecutiveFailures >= 0,
        "Value must be greater than or equal to zero");
    mRemoveSubscriberAfterConsecutiveFailures = pRemoveSubscriberAfterConsecutiveFailures;
  }

  /* (non-Javadoc)
   * @see com.drasatia.common.broadcast.Broadcaster#subscribe(com.drasatia.common.broadcast.Subscriber)
   */
  @Override
  public final void subscribe(Subscriber<M> pSubscriber) {
    Validate.notNull(pSubscriber);
    assertRunning();

    var wrapped = wrap(pSubscriber);

    // Adapters compare by their original subscriber, so wrapping the same subscriber again still
    // matches the registered adapter.
    if (mSubscribers.contains(wrapped)) {
      throw new IllegalArgumentException("Subscriber already registered");
    } else if (numberOfSubscribers() >= mMaximumNumberOfSubscribers) {
      throw new IllegalStateException("The maximum number of subscribers has been reached");
    }

    // Called before the adapter joins the queue, so the connected callback runs before any
    // broadcast can reach it.
    wrapped.connected(this);

    mSubscribers.add(wrapped);
    mNumberOfSubscribers.incrementAndGet();
  }

  /* (non-Javadoc)
   * @see com.drasatia.common.broadcast.Broadcaster#unsubscribe(com.drasatia.common.broadcast.Subscriber)
   */
  @Override
  public final void unsubscribe(Subscriber<M> pSubscriber) throws IllegalArgumentException {
    Validate.notNull(pSubscriber);

    // if we are using the SubscriberAdapter, don't re-wrap it.
    Subscriber<M> wrapped = pSubscriber instanceof SubscriberAdapter ? (SubscriberAdapter) pSubscriber : wrap(pSubscriber);

    // Removal matches on the original subscriber, so a new wrapper still finds the registered
    // adapter.
    if (!mSubscribers.remove(wrapped)) {
      throw new IllegalArgumentException("Subscriber not registered and cannot be removed");
    }

    mNumberOfSubscribers.decrementAndGet();
    // Runs only after the subscriber was actually removed.
    wrapped.disconnected(this);
  }

  /* (non-Javadoc)
   * @see com.drasatia.common.broadcast.Broadcaster#numberOfSubscribers()
   */
  @Override
  public final int numberOfSubscribers() {
    return mNumberOfSubscribers.get();
  }

  /* (non-Javadoc)
   * @see com.drasatia.common.broadcast.Broadcaster#broadcast(M)
   */
  @Override
  public final void broadcast(M pMessage) {
    assertRunning();
    Validate.notNull(pMessage, "Message may not be null");

    broadcast(pMessage, mSubscribers);
  }

  /**
   * Delivers the message to all subscribers in a defined order. What strategy is used is up to the
   * implementor.
   *
   * @param pMessage     the message to broadcast
   * @param pSubscribers all subscribers that should receive the message
   */
  protected abstract void broadcast(M pMessage, Queue<Subscriber<M>> pSubscribers);

  /**
   * Delivers a single message to the subscriber.
   *
   * @param pMessage    the object to broadcast
   * @param pSubscriber the subscriber to receive the object
   */
  protected void broadcast(M pMessage, Subscriber<M> pSubscriber) {
    try {
      pSubscriber.receive(pMessage);
    } catch (Throwable pThrowable) {
      // A failing subscriber is logged and does not stop delivery to the others.
      mLogger.error("Subscriber " + pSubscriber + " was not able to handle message " + pMessage, pThrowable);
    }
  }

  /* (non-Javadoc)
   * @see com.drasatia.common.broadcast.Broadcaster#shutdown()
   */
  @Override
  public void shutdown() throws IllegalStateException {
    assertRunning();

    // Cleared first so subscribe and broadcast are refused while subscribers are being removed. A
    // second shutdown throws.
    mIsRunning.set(false);

    // The queue's iterator allows removal during the loop.
    for (Subscriber<M> subscriber : mSubscribers) {
      unsubscribe(subscriber);
    }
  }

  /**
   * Asserts that the broadcaster is running
   *
   * @throws IllegalStateException if the broadcaster is no longer running
   */
  void assertRunning() throws IllegalStateException {
    if (!mIsRunning.get()) {
      throw new IllegalStateException("Broadcaster has been shutdown");
    }
  }

  /**
   * An implementor can wrap the original Subscriber. This is useful to add additional functionality
   * or metadata to the original subscriber.
   *
   * @param pOriginal the original subscriber passed to subscribe()
   * @return the object that is actually signed up inside this broadcaster
   */
  protected SubscriberAdapter<M> wrap(Subscriber<M> pOriginal) {
    return new SubscriberAdapter<>(pOriginal);
  }

  protected class SubscriberAdapter<M> implements Subscriber<M> {
    final Subscriber<M> mOriginal;
    private int mNumberOfConsecutiveFailures;

    SubscriberAdapter(Subscriber<M> pOriginal) {
      mOriginal = pOriginal;
    }

    @Override
    public void receive(M pMessage) {
      try {
        mOriginal.receive(pMessage);
        // Any successful delivery resets the failure streak.
        mNumberOfConsecutiveFailures = 0;
      } catch (Throwable t) {
        // With a limit of zero, failures never remove the subscriber.
        if (mRemoveSubscriberAfterConsecutiveFailures > 0) {
          mNumberOfConsecutiveFailures++;

          // With a limit of 3, the third failure in a row removes the subscriber.
          if (mNumberOfConsecutiveFailures >= mRemoveSubscriberAfterConsecutiveFailures) {
            mLogger.debug(
                "Subscriber " + this + " has failed processing the last " + mNumberOfConsecutiveFailures
                    + " messages and will be removed");
            // The adapter itself is passed so unsubscribe does not wrap it again. The return skips
            // the per-message log below.
            unsubscribe((Subscriber) this);
            return;
          }
        }

        mLogger.debug("Subscriber " + this + " was not able to handle message " + pMessage);
      }
    }

    @Override
    public boolean equals(Object pOther) {
      if (pOther instanceof AbstractBroadcaster.SubscriberAdapter) {
        var o = (AbstractBroadcaster.SubscriberAdapter) pOther;
        // Only the originals are compared, which keeps contains and remove consistent with
        // hashCode.
        return mOriginal.equals(o.mOriginal);
      }

      return false;
    }

    @Override
    public int hashCode() {
      return mOriginal.hashCode();
    }

    @Override
    public void connected(Broadcaster pBroadcaster) {
      mOriginal.connected(pBroadcaster);
    }

    @Override
    public void disconnected(Broadcaster pBroadcaster) {
      mOriginal.disconnected(pBroadcaster);
    }
  }

}
