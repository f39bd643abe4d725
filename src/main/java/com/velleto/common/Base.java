/*
 * Shared parent of the byte-stream parsers, holding package start and check times, a millisecond
 * clock and empty hooks that subclasses override.
 */
package com.velleto.common;

public class Base {
	protected long startTime = 0;
	protected long finishTime = 0;

	public long getTickCount() {  
        return System.currentTimeMillis();  
    }

	protected void reset() {}

	protected boolean isValid(byte data) {return false;}
	protected void checkoutReset() {}
	protected String resolveData() {return null;}

	public String dataChieve(byte[] data, int dataLen) {return null;}
}
