/*
 * Holds an ordered list of CutoutPoint vertices that form an outline, and keeps each point's
 * prevPoint/nextPoint links and the first/last references in step as points are added, closed,
 * undone or smoothed. Points come in through addPoint or the moveTo/lineTo/quadTo/curveTo
 * builders. smooth thins a recorded stroke by time into a closed ring with tangents. hitTest and
 * the bounding-box methods only read the list, and subtractive paths are kept in a separate list.
 */
package net.dorlavia.data;

import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import net.dorlavia.lib.CutoutPathManager;

public class CutoutPath implements Serializable {
	
	private static final long serialVersionUID = 24523452376812342L;

	public static final int WIND_EVEN_ODD = 0;
	
	private boolean isClosed = false;
	// number of added points; field name is part of the serialized form
	private int i = 0;
	
	private boolean smoothingEnabled = false;
	
	/**
	 * Shared divisor for tangent length in CutoutPoint.updatePointTangent: with the default 5,
	 * neighbours 50 units apart give a tangent of 10. Changing it affects every path.
	 */
	public static float tangentMagnification = 5;

	private ArrayList<CutoutPoint> points;
	
	private CutoutPoint lastPoint;
	private CutoutPoint firstPoint;
	
	private int windingRule = WIND_EVEN_ODD;
	
	private ArrayList<CutoutPath> subtractivePaths;
	
	public CutoutPath() {
		points = new ArrayList<CutoutPoint>();
	}

	public void addPoint(CutoutPoint p) {
		addPoint(p, true);
	}
	
	/**
	 * Always stamps id from the running count and the current time; with concatPoints false the
	 * point is only appended, so its links and path field stay as they were.
	 */
	public void addPoint(CutoutPoint p, boolean concatPoints) {
		p.id = i;
		p.timestamp = System.currentTimeMillis();
		
		if(concatPoints) {
			if(i == 0) firstPoint = p;
			if(getLastPoint() != null) lastPoint.nextPoint = p;
			p.prevPoint = lastPoint;
			lastPoint = p;
			p.path = this;
		}
		
		points.add(p);
		i++;
	}
	
	public int size() {
		return points.size();
	}
	
	public boolean isClosed() {
		return isClosed;
	}
	
	/**
	 * Needs at least one point; on an empty path getLastPoint returns null and this throws.
	 */
	public void setClosed() {
		getLastPoint().nextPoint = getFirstPoint();
		getFirstPoint().prevPoint = getLastPoint();
		
		isClosed = true;
	}
	
	public boolean isOpen() {
		return !isClosed;
	}
	
	public void setOpen() {
		isClosed = false;
	}
	
	/**
	 * The last list entry, also when points were added unlinked or removed by undo or smoothing.
	 * Returns null on an empty path.
	 */
	public CutoutPoint getLastPoint() {
		lastPoint = points.size() > 0 ? points.get(points.size()-1) : null;
		return lastPoint;
	}
	
	public CutoutPoint getFirstPoint() {
		if(firstPoint == null && points.size() > 0) {
			firstPoint = points.get(0);
		}
		return firstPoint;
	}
	
	public CutoutPoint getPoint(int index) {
		return points.get(index);
	}
	
	public ArrayList<CutoutPoint> getPoints() {
		return points;
	}
	
	/**
	 * Neighbour links are left untouched: the new last point still has the removed one as
	 * nextPoint. On an empty path this returns null and changes nothing.
	 */
	public CutoutPoint removeLastPoint() {
		CutoutPoint lp = null;
		if(points.size() > 0) {
			lp = points.remove(points.size() - 1);
			i--;
		}
		return lp;
	}
	
	/**
	 * True once there are at least three points and any point lies more than twice the threshold
	 * from the first; with threshold 10, a point 21 units away is enough.
	 */
	public boolean isClosable(float threshold) {
		if(i < 3) return false;
		
		boolean closable = false;
		for(CutoutPoint p : points) {
			if(CutoutPathManager.getDistance(firstPoint, p) > threshold*2) {
				closable = true;
				break;
			}
		}

		return closable;
	}
	
	public boolean isSmoothingEnabled() {
		return smoothingEnabled;
	}
	
	public void setSmoothingEnabled(boolean smoothingEnabled) {
		this.smoothingEnabled = smoothingEnabled;
	}
	
	/**
	 * Edges are always kept; other points are kept only when more than 180 ms after the last kept
	 * point, and are moved to the mean of the points seen since then, the rest removed. Kept at
	 * t=0, then x=10 at t=100 is dropped and x=20 at t=200 becomes x=15. Throws on an empty path.
	 */
	public void smooth() {
		float avgX = 0;
		float avgY = 0;
		float ptCount = 0;
		
		smoothingEnabled = true;
		
		Iterator<CutoutPoint> iter = points.iterator();
		CutoutPoint p = iter.next();
		long lastTS = p.timestamp;
		CutoutPoint lastEdge = p;
		
		while(iter.hasNext()) {
			CutoutPoint p_next = iter.next();
			int diff = (int)(p_next.timestamp - lastTS);

			avgX += p_next.x;
			avgY += p_next.y;
			ptCount++;
			
			if(p_next.isEdge) {
				lastEdge.nextPoint = p_next;
				p_next.prevPoint = lastEdge;
				
				lastTS = p_next.timestamp;
				avgX = 0;
				avgY = 0;
				ptCount = 0;

				lastEdge = p_next;
			} else if (diff > 180) {
				p_next.x = avgX / ptCount;
				p_next.y = avgY / ptCount;
				lastEdge.nextPoint = p_next;
				p_next.prevPoint = lastEdge;
				
				lastTS = p_next.timestamp;
				avgX = 0;
				avgY = 0;
				ptCount = 0;

				lastEdge = p_next;
			} else {
				iter.remove();
			}
		}

		// closed shape
		CutoutPoint lP = points.get(points.size()-1);
		lP.nextPoint = points.get(0);
		points.get(0).prevPoint = lP;
		
		for(CutoutPoint point : points) {
			point.updateTangent();
		}

		// Resyncs the count with the thinned list, so later ids and isClosable see the new size.
		i = points.size();
	}

	public boolean hitTest(float x, float y) {
		// even-odd ray casting point-in-polygon test
		int pCount = points.size();
		boolean contains = false;
		
		int i, j = 0;
		// j trails i and starts at the last point, so the closing edge from last to first is
		// tested too; subtractive paths are not consulted.
		for (i = 0, j = pCount - 1; i < pCount; j = i++) {
			if (((points.get(i).y > y) != (points.get(j).y > y))
		          && (x < (points.get(j).x - points.get(i).x) * (y - points.get(i).y) / (points.get(j).y - points.get(i).y) + points.get(i).x) ) {
	                contains = !contains;
		    }
		}
	    
		return contains;
	}
	
	/**
	 * Points are rebuilt with the copy constructor and re-added, so they get fresh ids, timestamps
	 * and links to the new path; subtractive paths are not copied.
	 */
	public CutoutPath copy() {
		CutoutPath path = new CutoutPath();
		
		path.isClosed = isClosed;
		path.smoothingEnabled = smoothingEnabled;
		
		for(CutoutPoint p : points) {		
			path.addPoint(new CutoutPoint(p));
		}
		
		if(path.isClosed) {
			path.setClosed();
		}
		
		return path;
	}
	
	/**
	 * Like copy, but points are appended unlinked and without a path reference; only a closed path
	 * gets its first and last points joined.
	 */
	public CutoutPath copySerializable() {
		CutoutPath path = new CutoutPath();
		
		path.isClosed = isClosed;
		path.smoothingEnabled = smoothingEnabled;
		
		for(CutoutPoint p : points) {		
			path.addPoint(new CutoutPoint(p), false);
		}
		
		if(path.isClosed) {
			path.setClosed();
		}
		
		return path;
	}
	
	public RectF getBoundingRectangle() {
		// Starts inverted so the first point sets all four sides; an empty path returns this
		// inverted box. Only anchor x/y count, not control points.
		RectF box = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for(CutoutPoint p : points) {
			if(p.x < box.left) {
				box.left = p.x;
			}
			
			if(p.x > box.right) {
				box.right = p.x;
			}
			
			if(p.y < box.top) {
				box.top = p.y;
			}
			
			if(p.y > box.bottom) {
				box.bottom = p.y;
			}
		}
		
		return box;
	}
	
	public static RectF getBoundingRectangle(ArrayList<CutoutPath> paths) {
		RectF box = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		
		for(CutoutPath path : paths) {
			for(CutoutPoint p : path.getPoints()) {
				if(p.x < box.left) {
					box.left = p.x;
				}
				
				if(p.x > box.right) {
					box.right = p.x;
				}
				
				if(p.y < box.top) {
					box.top = p.y;
				}
				
				if(p.y > box.bottom) {
					box.bottom = p.y;
				}
			}
		}
		
		return box;
	}
	
	public void setWindingRule(int rule) {
		// TODO: the winding rule is not yet used by hitTest()
		windingRule = rule;
	}
	
	public void moveTo(int x, int y) {
		addPoint(new CutoutPoint(x, y));
	}
	
	public void lineTo(int x, int y) {
		addPoint(new CutoutPoint(x, y));
	}
	
	/**
	 * Casting truncates toward zero, so 3.7 becomes 3 and -3.7 becomes -3; both double overloads
	 * append a linked point like the int ones.
	 */
	public void moveTo(double x, double y) {
		moveTo((int)x, (int)y);
	}
	
	public void lineTo(double x, double y) {
		moveTo((int)x, (int)y);
	}
	
	/**
	 * (x1, y1) is the end point; the control (x, y) is stored in the point's x1/y1.
	 */
	public void quadTo(double x, double y, double x1, double y1) {
		CutoutPoint p = new CutoutPoint(x1, y1);
		p.x1 = (float)x;
		p.y1 = (float)y;
		addPoint(p);
	}
	
	/**
	 * The end point is (x2, y2); the first control pair (x, y) is stored in x2/y2 and the second
	 * (x1, y1) in x1/y1.
	 */
	public void curveTo(double x, double y, double x1, double y1, double x2, double y2) {
		CutoutPoint p = new CutoutPoint(x2, y2);
		p.x1 = (float)x1;
		p.y1 = (float)y1;
		p.x2 = (float)x;
		p.y2 = (float)y;
		addPoint(p);
	}
	
	public void closePath() {
		setClosed();
	}
	
	/**
	 * CutoutPoint does not override equals, so this matches the same instance only.
	 */
	public boolean contains(CutoutPoint p) {
		return points.contains(p);
	}

	public void addSubtractivePath(CutoutPath path) {
		getSubtractivePaths().add(path);
	}

	/**
	 * Created on first access, so it is never null here, even after setSubtractivePaths(null).
	 */
	public ArrayList<CutoutPath> getSubtractivePaths() {
		if(subtractivePaths == null) {
			subtractivePaths = new ArrayList<CutoutPath>();
		}
		
		return subtractivePaths;
	}

	public void setSubtractivePaths(ArrayList<CutoutPath> substractivePaths) {
		this.subtractivePaths = substractivePaths;
	}
	
}
