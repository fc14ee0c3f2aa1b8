/*
 * Plain field holder carrying a major and a minor version number as two shorts.
 */
package com.CalveNex.MESourceLayer;

final  class TLV_V_VersionInfoRequest{
	   short  versionMajor;
	   short  versionMinor;
}
