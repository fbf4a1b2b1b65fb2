/*
 * Holds one fixed set of time-zone offsets in minutes, with the bounds of the DST window. DTUtils
 * replaces the whole instance in setTimeOffsets and reads it in toLocal and fromLocal to pick the
 * standard or the DST offset.
 */
package com.dorderix.otnav.AIDL.Utils;

public class TimeOffsets {
    private final int m_stdOffset;
    private final DTDateTime m_startOfDst;
    private final int m_dstOffset;
    private final DTDateTime m_endOfDst;
    
    public TimeOffsets(int stdOffset, DTDateTime startOfDst, int dstOffset, DTDateTime endOfDst)
    {
    	this.m_stdOffset = stdOffset;
    	this.m_startOfDst = startOfDst;
    	this.m_dstOffset = dstOffset;
    	this.m_endOfDst = endOfDst;
    }
    
    public int getStdOffset(){
    	return m_stdOffset;
    }
    
    public DTDateTime getStartOfDst(){
    	return m_startOfDst;
    }
    
    public int getDstOffset(){
    	return m_dstOffset;
    }
    
    public DTDateTime getEndOfDst(){
    	return m_endOfDst;
    }
}
