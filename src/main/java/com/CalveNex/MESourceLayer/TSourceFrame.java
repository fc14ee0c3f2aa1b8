/*
 * Public frame holder; the decode loop in H264Example reads the first iLen bytes of iData.
 */
package com.CalveNex.MESourceLayer;

public final class TSourceFrame
{
	public byte Framekind;	
	public char iReserved;	
	public int iLen;		/* Frame数据长度 */
	public int iPTS;
	public byte[] iData = null;		
}
