/*
 * Plain field holder for a version reply: a result code and a reserved short.
 */
package com.CalveNex.MESourceLayer;

final  class  TLV_V_VersionInfoResponse{
	    short result;       /* 0: 代表成功, other:代表失败 */
	    short reserve;
}
