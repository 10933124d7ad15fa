// Stand-in for Google Maps' Circle: a circle (radius in metres) on a stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private final LatLng center;
    private double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private int fillColor;

    /** Made by the stand-in GoogleMap.addCircle, which passes its own circle list. */
    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        center = options.getCenter();
        radius = options.getRadius();
        strokeWidth = options.getStrokeWidth();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
    }

    public void remove() { owner.remove(this); }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { this.fillColor = color; }

    /** Stand-in only: the values the circle was added with. */
    public LatLng getCenter() { return center; }
    public float getStrokeWidth() { return strokeWidth; }
    public int getStrokeColor() { return strokeColor; }
}
