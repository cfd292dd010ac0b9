package com.drasatia.common;

import com.drasatia.nursery.Inject;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import neo.nursery.AbstractNurseryService;

/**
 * Use the port registry to add custom ports to all protocols. If no ports are configured for a
 * given protocol, the default port will be used.
 *
 */
public class PortRegistry extends AbstractNurseryService {

	private Map<String, Integer> mPorts;
	
	@Inject
	private int mDefaultPort;

	public PortRegistry() {
		super();
		
		mPorts = new HashMap<>();
	}
	
	public PortRegistry(int pDefaultPort) {
		this();
		
		mDefaultPort = pDefaultPort;
	}
	
	/**
	 * Protocol names are stored lower-cased so lookups ignore case; "HTTP" and "http" share one
	 * entry.
	 */
	public void addPort(String pProtocol, Integer pPort) {
		mPorts.put(pProtocol.toLowerCase(), pPort);
	}
	
	public int getPort(String pProtocol) {
		// A protocol with no entry falls back to the default port.
		return mPorts.containsKey( pProtocol.toLowerCase() ) ? mPorts.get( pProtocol.toLowerCase() ) : mDefaultPort;
	}
	
	public Map<String, Integer> getPorts() {
		// A read-only view that still shows later addPort calls.
		return Collections.unmodifiableMap( mPorts );
	}

	@Override
	protected void startService() throws Exception {
		// The default port is only checked when the service starts, and it must be positive.
		validateIsTrue( mDefaultPort > 0, "The default port must be larger than o" );
	}

	@Override
	protected void stopService() throws Exception {
		// ignore
	}

	/**
	 * Validates the two URIs have the same port.
	 */	
    public boolean validatePorts(URI pEndpoint, URI pURI) {
		// want either one port, or two equal ports
		return pEndpoint.getPort() == pURI.getPort() ||	// same port on both
				(pEndpoint.getPort() == -1 && pURI.getPort() == getPort( pURI.getScheme() )) ||	// if the parent has no port, the URI must have the port specified by the scheme
				(pURI.getPort() == -1 && pEndpoint.getPort() == getPort( pEndpoint.getScheme() ));	// if the URI has no port, the parent must have the port specified by the scheme
	}

}
