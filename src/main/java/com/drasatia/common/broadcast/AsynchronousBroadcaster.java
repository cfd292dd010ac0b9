package com.drasatia.common.broadcast;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Delivers messages to all subscribers asynchronously, i.e. they are not guaranteed to arrive in
 * the order they were send, but they are guaranteed to arrive in the same order for all
 * subscribers.
 *
 */
public class AsynchronousBroadcaster<M> extends AbstractBroadcaster<M> {

  /**
   * Represents a node in a linked list
   *
   */
  class Node {

    private final M mMessage;
    private AtomicReference<AsynchronousBroadcaster<M>.Node> mNext;

    Node(M pMessage) {
      mMessage = pMessage;
      mNext = new AtomicReference<>();
    }
  }

  private ExecutorService mExecutorService;
  /**
   * The last appended node, at first a sentinel with no message. A new subscriber's cursor starts
   * here, so it gets only later messages, and nodes that every cursor has passed can be collected.
   */
  private volatile Node mHead;

  public AsynchronousBroadcaster() {
    this(ForkJoinPool.commonPool());
  }

  public AsynchronousBroadcaster(ExecutorService pExecutorService) {
    mExecutorService = pExecutorService;
    mHead = new Node(null);
  }

  @Override
  protected void broadcast(M pMessage, Queue<Subscriber<M>> pSubscribers) {
    // first add the new message as a node in a linked list
    var next = new Node(pMessage);
    var head = mHead;
    // Lock-free append: walk forward until a node with no successor accepts the new node.
    while (!head.mNext.compareAndSet(null, next)) {
      head = head.mNext.get();
    }
    mHead = next;

    // then execute all listeners onto the message
    for (Subscriber<M> listener : pSubscribers) {
      // Each task only triggers a drain. The message itself is read from the list.
      mExecutorService.execute(new Runnable() {

        @Override
        public void run() {
          broadcast(null, listener);
        }
      });
    }
  }

  @Override
  protected SubscriberAdapter<M> wrap(Subscriber<M> pOriginal) {
    return new SubscriberAdapter<M>(pOriginal) {
      private boolean mConnected;
      private Node mTail = mHead;

      @Override
      public synchronized void receive(M pIgnoreMe) {
        // Stops once the subscriber is disconnected, including when a failure removes it partway
        // through the loop.
        while (mTail.mNext.get() != null && mConnected) {
          mTail = mTail.mNext.get();
          super.receive(mTail.mMessage);
        }
      }

      @Override
      public void connected(Broadcaster pBroadcaster) {
        mConnected = true;
        super.connected(pBroadcaster);
      }

      @Override
      public void disconnected(Broadcaster pBroadcaster) {
        super.disconnected(pBroadcaster);
        mConnected = false;
      }
    };
  }

}
