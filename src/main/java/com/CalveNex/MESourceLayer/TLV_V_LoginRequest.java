package com.CalveNex.MESourceLayer;

/**
 * Name and password are fixed 32- and 16-byte buffers, so text plus terminator must fit.
 */
final class TLV_V_LoginRequest{    	
	    int deviceId;     		/* 设备的设备号 */
	    byte[] userName = new byte[32];		/* 用户名，'\0'结束 */
	    byte[] password = new byte[16];		/* 密码，'\0'结束 */
	    byte flag;					/* 对讲标志: 
				                        0:控制通道, 1:对讲通道 
				                        2:NPC协议RTP连接 */
	    byte channel;				/* 对讲通道号, 有效取值是[0, 3], -1表示自动分配通道号 */
	    byte[] reserve = new byte[2];
}
