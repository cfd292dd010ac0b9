package com.drasatia.common.broadcast;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Phaser;

/**
 * While SynchronousBroadcaster delivers messages to all subscribers synchronously, i.e. try to
 * deliver message to subscriber 1, then, if ok, deliver to subscriber 2, etc., the
 * MultiplexSynchronousBroadcaster deliver to all subscribers asynchronously, and wait for them all
 * to return before returning. Which means, the messages are received in parallel. This, of course,
 * implies all receivers have to be thread safe. It offers an alternative to
 * AsynchronousBroadcaster.
 *
 */
public class MultiplexSynchronousBroadcaster<M> extends AbstractBroadcaster<M> {

  private ExecutorService mExecutorService;

  public MultiplexSynchronousBroadcaster() {
    this(ForkJoinPool.commonPool());
  }

  public MultiplexSynchronousBroadcaster(ExecutorService pExecutorService) {
    mExecutorService = pExecutorService;
  }

  /**
   * Synchronized, so one message reaches every subscriber before the next broadcast starts.
   */
  @Override
  synchronized protected void broadcast(M pMessage, Queue<Subscriber<M>> pSubscribers) {
    // The first party is the calling thread.
    var phaser = new Phaser(1); // control thread

    for (Subscriber<M> listener : pSubscribers) {
      // Registered before the task is submitted, so the phase cannot advance before this task
      // arrives.
      phaser.register();

      mExecutorService.execute(new Runnable() {

        @Override
        public void run() {
          broadcast(pMessage, listener);
          // Reached even when the subscriber fails, because the delivery helper catches every
          // Throwable.
          phaser.arrive();
        }
      });
    }

    // wait until every subscriber has been delivered to
    phaser.arriveAndAwaitAdvance();
  }

}
