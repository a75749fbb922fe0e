/* Stand-in for the Baidu location SDK's BDLocation: a plain location fix (coordinates, fix type,
 * address and street) that a run or a test fills in and hands to LocationClient.deliverLocation. */
package com.baidu.location;

public class BDLocation {

	/** Fix type of a network (cell/wifi) fix, the only type that carries an address. */
	public static final int TypeNetWorkLocation = 1;

	private double latitude;
	private double longitude;
	private int locType;
	private String addrStr;
	private String street;

	public BDLocation() {
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}
}
