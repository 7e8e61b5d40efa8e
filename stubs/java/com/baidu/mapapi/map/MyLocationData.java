// Plain stand-in for the Baidu map SDK's MyLocationData (the own-position dot's data), for the
// project's callers.
package com.baidu.mapapi.map;

/**
 * Holds position, accuracy and direction only; the SDK's builder also sets speed and satellite
 * count.
 */
public class MyLocationData {

	public final double latitude;
	public final double longitude;
	public final float accuracy;
	public final float direction;

	private MyLocationData(Builder b) {
		latitude = b.latitude;
		longitude = b.longitude;
		accuracy = b.accuracy;
		direction = b.direction;
	}

	public static class Builder {

		private double latitude;
		private double longitude;
		private float accuracy;
		private float direction;

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public Builder accuracy(float accuracy) {
			this.accuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			this.direction = direction;
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(this);
		}
	}
}
