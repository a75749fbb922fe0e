/* Stand-in for the Baidu location SDK's LocationClientOption: takes the options a LocationClient is given;
 * the stand-in device, whose fixes a run or test hands in, has no use for them. */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	/** Interval between fixes in ms. */
	public void setScanSpan(int scanSpan) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
