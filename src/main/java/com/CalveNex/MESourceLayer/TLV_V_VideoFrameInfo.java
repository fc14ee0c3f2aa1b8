package com.CalveNex.MESourceLayer;

/**
 * Because time holds whole seconds, frames within one second share a timestamp.
 */
final  class TLV_V_VideoFrameInfo{
	char channelId;          	/* 这帧的通道号， 当数据类型为0x01, 该值有效  */ 
	char reserve;               /* 保留 */
	int  dataSize;            	/* 帧数据长度 */ 
	int  time;            		/* 时间戳， 放秒 */ 
	int  frameIndex;            /* 帧率号 */ 
	short checksum;         	/* 实时帧数据校验*/
}
