/*
 * Stand-in for Google Play Services' maps CircleOptions: a circle to draw on a GoogleMap.
 */
package com.google.android.gms.maps.model;

/**
 * Describes a circle: centre, radius in metres, stroke and fill; the setters return this for
 * chaining.
 */
public final class CircleOptions {

	private LatLng center;
	private double radius;
	/**
	 * These start at 0; Play Services defaults to 10 pixels and black.
	 */
	private float strokeWidth;
	private int strokeColor;
	private int fillColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getFillColor() {
		return fillColor;
	}
}
