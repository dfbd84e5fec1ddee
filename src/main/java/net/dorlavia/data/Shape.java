/*
 * ORMLite-mapped shape whose outline is a list of CutoutPath objects stored as one serialized
 * column, plus a title, a colour, flags and a sort order, optionally tied to a Composition. The
 * bounding box of all paths is computed once and cached in memory. normalize shifts every
 * coordinate so that box starts at the origin, then drops the cache.
 */
package net.dorlavia.data;

import android.graphics.RectF;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

public class Shape {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(foreign = true, canBeNull = true)
	private Composition composition;
	
	@DatabaseField
	private String hash;
	
	@DatabaseField
	private String title;
	
	@DatabaseField
	private String backgroundColor;
	
	@DatabaseField
	private boolean proVersionOnly = false;
	
	@DatabaseField
	private boolean createdByUser = false;
	
	/**
	 * Stored as a whole with Java serialization, so every point, its neighbour links and each
	 * subtractive path go into the one column.
	 */
	@DatabaseField (dataType=DataType.SERIALIZABLE)
	private ArrayList<CutoutPath> paths;
	
	@DatabaseField
	private int displayOrder;
	
	/**
	 * Not persisted; filled on the first getBoundingRectangle call and cleared only by normalize,
	 * so paths added afterwards do not change it.
	 */
	private RectF boundingRectangle = null;
	
	/**
	 * Created on first access, so callers never see null, even after setPaths(null).
	 */
	public ArrayList<CutoutPath> getPaths() {
		if(paths == null) {
			paths = new ArrayList<CutoutPath>();
		}
		return paths;
	}

	
	public void setPaths(ArrayList<CutoutPath> paths) {
		this.paths = paths;
	}
	
	public void addPath(CutoutPath path) {
		getPaths().add(path);
	}
	
	public void addPaths(ArrayList<CutoutPath> paths) {
		for(CutoutPath path : paths) {
			getPaths().add(path);
		}
	}
	
	/**
	 * Adds the other shape's path objects themselves, so both shapes then share and change the
	 * same paths.
	 */
	public void addPathsOfShape(Shape shape) {
		for(CutoutPath path : shape.getPaths()) {
			getPaths().add(path);
		}
	}
	

	
	public int getId() {
		return id;
	}

	
	public Composition getComposition() {
		return composition;
	}

	
	public void setComposition(Composition composition) {
		this.composition = composition;
	}
	
	public RectF getBoundingRectangle() {
		if(boundingRectangle == null) {
			boundingRectangle = CutoutPath.getBoundingRectangle(getPaths());
		}
		return boundingRectangle;
	}
	
	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Shifts everything so the box of the main paths' anchor points starts at (0,0). With a box at
	 * left 40, top 15, the point (50,20) becomes (10,5). Subtractive paths and control points move
	 * by the same offset. The box is worked out anew afterwards, so a second call shifts nothing.
	 */
	public void normalize() {
		// offset to left upper corner
		RectF boundingRect = getBoundingRectangle();
		// Only the main paths' anchors set the offset; a shape whose main paths have no points
		// gives Float.MAX_VALUE offsets.
		float xOff = boundingRect.left; 
		float yOff = boundingRect.top;
		
		for(CutoutPath path : getPaths()) {
			normalizePath(path, xOff, yOff);

			for(CutoutPath subPath : path.getSubtractivePaths()) {
				normalizePath(subPath, xOff, yOff);
			}
		}
		boundingRectangle = null;
	}
	
	private void normalizePath(CutoutPath path, float xOff, float yOff) {
		// subtract offset
		for(CutoutPoint point : path.getPoints()) {
			point.x -= xOff;
			point.y -= yOff;
			
			point.x1 -= xOff;
			point.y1 -= yOff;
			
			point.x2 -= xOff;
			point.y2 -= yOff;
		}
	}
	
	public boolean isProVersionOnly() {
		return proVersionOnly;
	}

	public void setProVersionOnly(boolean proVersionOnly) {
		this.proVersionOnly = proVersionOnly;
	}

	public boolean isCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(boolean createdByUser) {
		this.createdByUser = createdByUser;
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}


	public String getBackgroundColor() {
		return backgroundColor;
	}


	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}


	public int getDisplayOrder() {
		return displayOrder;
	}


	public void setDisplayOrder(int order) {
		this.displayOrder = order;
	}
	
	
}
