/*
 * Vertex of a CutoutPath with an anchor, two Bézier control points, doubly linked neighbours and
 * its owning path. For the segment that ends at a point, x1/y1 is the control leaving the previous
 * point and x2/y2 the control entering this one; updatePointTangent keeps them in line.
 */
package net.dorlavia.data;

import android.graphics.RectF;

import java.io.Serializable;

public class CutoutPoint implements Serializable {
	
	private static final long serialVersionUID = 5991018698031309278L;

	public float x;
	public float y;
	
	public float x1;
	public float y1;
	
	public float x2;
	public float y2;

	public int id;
	public long timestamp;
	
	public boolean isEdge = false;
	public boolean isSelected = false;
	
	public CutoutPoint nextPoint = null;
	public CutoutPoint prevPoint = null;

	public CutoutPath path;

	public CutoutPoint() {
		x = 0f;
		y = 0f;
	}
	
	public CutoutPoint(double x, double y) {
		this.x = (float)x;
		this.y = (float)y;
	}
	
	public CutoutPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public CutoutPoint(float x, float y, boolean isEdge) {
		this.x = x;
		this.y = y;
		this.isEdge = isEdge;
	}
	
	/**
	 * Copies position, control points and the edge flag only; id, timestamp, selection, links and
	 * path start empty.
	 */
	public CutoutPoint(CutoutPoint p) {
		x = p.x;
		y = p.y;
		
		x1 = p.x1;
		y1 = p.y1;
		
		x2 = p.x2;
		y2 = p.y2;
		
		isEdge = p.isEdge;
	}
	
	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	@Override
	public String toString() {
		String d = "#" + id + " (" + (int)x + "," + (int)y + ")";
		if(prevPoint != null) {
			d += " prevPoint: #" + prevPoint.id;
		}
		if(nextPoint != null) {
			d += " nextPoint: #" + nextPoint.id;
		}
		return d;
	}
	
	/**
	 * The tangent is the prev-to-next vector divided by the magnification. Prev (0,0), next (50,0)
	 * and point (25,5) give (10,0), so x2/y2 = (15,5) and next.x1/y1 = (35,5). An edge puts both
	 * controls on the point, making a corner. Does nothing unless both neighbours are set.
	 */
	public static void updatePointTangent(CutoutPoint point) {
		if(point == null || point.nextPoint == null || point.prevPoint == null) {
			return;
		}
		
		// calc tangent
		float tx = (point.nextPoint.x - point.prevPoint.x) / CutoutPath.tangentMagnification;
		float ty = (point.nextPoint.y - point.prevPoint.y) / CutoutPath.tangentMagnification;
		
		if(point.isEdge) {
			point.x2 = point.x;
			point.y2 = point.y;
			
			point.nextPoint.x1 = point.x;
			point.nextPoint.y1 = point.y;
		} else {
			point.x2 = point.x - tx;
			point.y2 = point.y - ty;

			point.nextPoint.x1 = point.x + tx;
			point.nextPoint.y1 = point.y + ty;
		}
	}
	
	/**
	 * Moving a point changes its neighbours' tangents too, since each tangent reads both
	 * neighbours.
	 */
	public void updateTangent() {
		updatePointTangent(this);
		updatePointTangent(prevPoint);
		updatePointTangent(nextPoint);
	}
	
	/**
	 * Bounds are strict, so a point on the box border counts as outside.
	 */
	public boolean isInsideOf(RectF box) {
		if(x > box.left && x < box.right) {
			if(y > box.top && y < box.bottom) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override	
	public CutoutPoint clone() {
		CutoutPoint clonedPoint = new CutoutPoint();
		clonedPoint.x = x;
		clonedPoint.y = y;
		clonedPoint.x1 = x1;
		clonedPoint.y1 = y1;
		clonedPoint.x2 = x2;
		clonedPoint.y2 = y2;
		clonedPoint.isEdge = isEdge;
		
		return clonedPoint;
	}
	
}
