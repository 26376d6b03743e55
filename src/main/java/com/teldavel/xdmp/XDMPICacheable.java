/*
 * Contract for objects tracked by a cache: key, expiry, cached flag.
 */
package com.teldavel.xdmp;

interface XDMPICacheable {
	
	abstract boolean hasExpired();
	
	abstract String  getCacheKey();
	
	abstract boolean isCached();
	
	abstract void setCached(boolean val);
}
