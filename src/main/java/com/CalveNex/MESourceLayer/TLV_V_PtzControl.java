/*
 * Plain field holder pairing a device id and channel with a PTZ command byte and a size.
 */
package com.CalveNex.MESourceLayer;

final class TLV_V_PtzControl{
    int deviceId;     		/* 设备的设备号 */
    byte   channel;        		// 通道号
    byte   ptzcmd;           		// PTZ命令
    short  size;              		//结构的大小sizeof(NpcsMsg_PtzControl)
}
