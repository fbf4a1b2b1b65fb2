package com.dorderix.otnav.AIDL.Utils;

/**
 * Time watch and other utility methods
 */
public interface IOsUtils
{
	/**
	 * Units and epoch of each value are set by the implementing class.
	 */
	public long getCurrentTime();
	
	public long getPerformanceCounter();
	
	public long getMonotonicCount();
}
