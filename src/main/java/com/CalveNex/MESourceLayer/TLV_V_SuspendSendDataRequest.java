/*
 * Same four fields as the send-data request, kept as its own type.
 */
package com.CalveNex.MESourceLayer;

final  class  TLV_V_SuspendSendDataRequest{
	int deviceId;     		/* 设备的设备号 */
	char videoChannel;              //要请求的视频通道
	char audioChannel;              //要请求的音频通道
	short  reserve;                 //保留字段,请填0
}
