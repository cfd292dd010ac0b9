package com.drasatia.common.broadcast;

import org.apache.commons.lang.Validate;

/**
 * Use the DelegatingSubscriber to wrap another subscriber. Useful together with the
 * {@link PredicateSubscriber}.
 * 
 * @param <M> the message type the subscriber receive
 * @see PredicateSubscriber
 */
public class DelegatingSubscriber<M> implements Subscriber<M> {

	private final Subscriber<M> mDelegate; 
	
	public DelegatingSubscriber(Subscriber<M> pDelegate) {
		Validate.notNull( pDelegate, "The delegating subscriber may not be null" );
		
		mDelegate = pDelegate;
	}
	
	/* (non-Javadoc)
     * @see com.drasatia.common.broadcast.Subscriber#receive(java.lang.Object)
     */
    @Override
    public void receive(M pMessage) throws Exception {
    	// Exceptions pass through unchanged, so the broadcaster still sees the delegate's
    	// failures.
    	mDelegate.receive( pMessage );
    }

    /* (non-Javadoc)
     * @see com.drasatia.common.broadcast.Subscriber#connected(com.drasatia.common.broadcast.Broadcaster)
     */
    @Override
    public void connected(Broadcaster<M> pBroadcaster) {
    	// Lifecycle callbacks are forwarded so the delegate learns when it is connected and
    	// disconnected.
    	mDelegate.connected( pBroadcaster );
    }

    /* (non-Javadoc)
     * @see com.drasatia.common.broadcast.Subscriber#disconnected(com.drasatia.common.broadcast.Broadcaster)
     */
    @Override
    public void disconnected(Broadcaster<M> pBroadcaster) {
    	mDelegate.disconnected( pBroadcaster );
    }

}
