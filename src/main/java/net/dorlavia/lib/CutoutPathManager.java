/*
 * Collects the bezier cutout paths that the user draws, where the last path in the list is the one
 * being built. addPoint decides for each touch whether to start a path, close the last one, extend
 * it or ignore the touch, and reports each change through the callback. The distance thresholds
 * work in image units, derived from a screen snap distance and the current zoom. Cleared path sets
 * are kept as Shapes in history so that a tap can select them again, and selected points can then
 * be dragged.
 */
package net.dorlavia.lib;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.data.Shape;

/**
 * Handles bezier path's up to their creation
 */
public class CutoutPathManager {

    //no more than 70 back-steps
    private static final int MAX_UNDO_POINTS = 70;
    /**
     * Order matters: the last entry is the active path that addPoint, undo and removeLastPoint
     * work on.
     */
    private ArrayList<CutoutPath> paths;
    private ArrayList<Shape> history;
    private CutoutPathManagerCallback callback;
    /**
     * Holds 25 until setTolerance converts snapTolerance for the current zoom.
     */
    private float tolerance = 25f;
    /**
     * Set by fingerReleased() and cleared at the end of addPoint. A new path after a closed one
     * starts only after a release.
     */
    private boolean fingerReleased = false;
    private float snapTolerance;
    private CutoutPath selectedPath;
    private ArrayList<CutoutPoint> selectedPoints = new ArrayList<CutoutPoint>();
    /**
     * The previous drag position; moveSelectedPoints measures each delta from it.
     */
    private CutoutPoint selectionPoint;

    public void setSelectedPath(CutoutPath selectedPath) {
        this.selectedPath = selectedPath;
    }

    public interface CutoutPathManagerCallback {
        void pointAdded();

        void onPathOpened();

        void onPathClosed();

        void onDrag(CutoutPoint cutoutPoint, boolean forceLayoutUpdate);
    }

    public CutoutPathManager(CutoutPathManagerCallback callback, float snapTolerance) {
        this.callback = callback;
        this.paths = new ArrayList<CutoutPath>();
        this.history = new ArrayList<Shape>();
        this.snapTolerance = snapTolerance;
    }

    public ArrayList<Shape> getHistory() {
        return history;
    }

    /**
     * mapRadius(100) gives how long 100 units become under the zoom. With a zoom scale of 2 it
     * returns 200, so a snap of 30 becomes 15 image units and the snap distance on screen stays
     * constant.
     */
    public void setTolerance(Matrix zoomMatrix) {
        float transformedWidth = zoomMatrix.mapRadius(100f);
        this.tolerance = snapTolerance * 100f / transformedWidth;
    }

    public void addPath(CutoutPath path) {
        this.paths.add(path);
    }

    /**
     * A touch near the last point of a closed path, or one made without a release since the last
     * point, returns early and leaves fingerReleased unchanged.
     */
    public void addPoint(CutoutPoint point) {
        if (getLastPath() == null) {
            // If there is no path, create a new one.
            CutoutPath path = new CutoutPath();
            path.addPoint(point);
            addPath(path);

            callback.pointAdded();
            callback.onPathOpened();

        } else if (getLastPath().isClosed()) {

            // If the current path is closed
            if (getDistance(point, getLastPath().getLastPoint()) < tolerance || !fingerReleased) {
                // Don't do anything if it's a drag
                return;
            } else {
                // Create a new path, if you pressed somewhere else than the last point.
                CutoutPath path = new CutoutPath();
                path.addPoint(point);
                addPath(path);

                callback.pointAdded();
                callback.onPathOpened();
            }
        } else if (getDistance(point, getLastPath().getFirstPoint()) < tolerance && getLastPath().isClosable(tolerance)) {
            // If the new point was added near to the first one, close the path.
            getLastPath().setClosed();

            callback.onPathClosed();

        } else if (getLastPath().isOpen()) {
            // In all other cases ...
            getLastPath().addPoint(point);

            callback.pointAdded();
        }
        fingerReleased = false;
    }

    /**
     * Plain Euclidean distance; for example, (0,0) to (3,4) gives 5.
     */
    public static float getDistance(CutoutPoint point1, CutoutPoint point2) {
        double x = Math.abs(point1.x - point2.x);
        double y = Math.abs(point1.y - point2.y);
        return (float) Math.sqrt(x * x + y * y);
    }

    public CutoutPath getLastPath() {
        return paths.size() == 0 ? null : paths.get(paths.size() - 1);
    }

    public ArrayList<CutoutPath> getPaths() {
        return paths;
    }

    public void removeLastPath() {
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
        }
    }

    /**
     * A closed last path is removed whole. For an open path, the last point goes first, then
     * non-edge points are removed backwards until an edge point is reached or 71 more have been
     * removed. A path left with fewer than two points is dropped.
     */
    public void undo() {
        if (paths.size() > 0) {

            if (!getLastPath().isClosed()) {
                CutoutPath lastPath = getLastPath();
                //remove last point
                lastPath.removeLastPoint();

                //now remove all regular points until the next edge point is reached
                ListIterator<CutoutPoint> li = lastPath.getPoints().listIterator(lastPath.size());
                int i = 0;
                while (li.hasPrevious()) {
                    CutoutPoint p = li.previous();
                    if (p.isEdge || i > MAX_UNDO_POINTS) {
                        break;
                    }
                    li.remove();
                    i++;
                }
                //if last path has fewer than two points remove it
                if (lastPath.size() < 2) {
                    removeLastPath();
                }
            } else {
                removeLastPath();
            }
        }
    }

    /**
     * The current list is wrapped in a Shape and appended to history, then a fresh empty list
     * replaces it.
     */
    public void removeAllPaths() {
        Shape shape = new Shape();
        shape.addPaths(paths);
        history.add(shape);

        paths = null;
        paths = new ArrayList<CutoutPath>();
    }

    public void fingerReleased() {
        fingerReleased = true;
    }

    /**
     * Requires at least one path, since getLastPath returns null when the list is empty.
     */
    public void removeLastPoint() {
        getLastPath().removeLastPoint();

        if (getLastPath().getPoints().size() == 0) {
            removeLastPath();
        }
    }

    /**
     * Each point passes through addPoint under the same rules. Because fingerReleased is cleared
     * after the first one, points that follow a close in the same batch are ignored as a drag.
     */
    public void addPoints(ArrayList<CutoutPoint> points) {
        Iterator<CutoutPoint> iter = points.iterator();
        while (iter.hasNext()) {
            CutoutPoint p = iter.next();
            addPoint(p);
        }
    }

    public void clearHistory() {
        history = new ArrayList<Shape>();
    }

    /**
     * Compares bounding-box areas, and an equal area keeps the earlier path. The list must not be
     * empty, and a single-element list is returned without computing any rectangle.
     */
    public static CutoutPath findSmallesPath(ArrayList<CutoutPath> paths) {
        CutoutPath smallestPath = paths.get(0);
        RectF smallestRect = null;
        if (paths.size() > 1) {
            for (int i = 1; i < paths.size(); i++) {
                CutoutPath otherPath = paths.get(i);
                RectF otherRect = otherPath.getBoundingRectangle();
                if (smallestRect == null) {
                    smallestRect = smallestPath.getBoundingRectangle();
                }
                if (smallestRect.width() * smallestRect.height() > otherRect.width() * otherRect.height()) {
                    smallestPath = otherPath;
                    smallestRect = smallestPath.getBoundingRectangle();
                }
            }
        }
        return smallestPath;
    }


    /**
     * Current paths are searched first. Only if none match are all history shapes searched, and
     * the smallest match is copied, selected and appended so it becomes the last path. When
     * nothing matches, the selection is unchanged.
     */
    public void selectSmallestPathAround(float x, float y) {
        ArrayList<CutoutPath> foundPaths = getPathsAround(x, y, paths);
        // if no selection found in current path-list we look through paths from history
        if (foundPaths.size() == 0) {
            for (Shape shape : history) {
                ArrayList<CutoutPath> historyPathsFound = getPathsAround(x, y, shape.getPaths());
                foundPaths.addAll(historyPathsFound);
            }

            if (foundPaths.size() > 0) {
                CutoutPath clonedHistoryPath = findSmallesPath(foundPaths).copy();
                setSelectedPath(clonedHistoryPath);
                paths.add(clonedHistoryPath);
            }
        } else {
            CutoutPath smallestPath = findSmallesPath(foundPaths);
            setSelectedPath(smallestPath);
        }
    }

    /**
     * Same search as selectSmallestPathAround, but it picks the last match in list order rather
     * than the smallest.
     */
    public void selectPathsAround(float x, float y) {
        ArrayList<CutoutPath> foundPaths = getPathsAround(x, y, paths);
        // if no selection found in current path-list we look through paths from history
        if (foundPaths.size() == 0) {
            for (Shape shape : history) {
                ArrayList<CutoutPath> historyPathsFound = getPathsAround(x, y, shape.getPaths());
                foundPaths.addAll(historyPathsFound);
            }

            if (foundPaths.size() > 0) {
                CutoutPath clonedHistoryPath = foundPaths.get(foundPaths.size() - 1).copy();
                setSelectedPath(clonedHistoryPath);
                paths.add(clonedHistoryPath);
            }
        } else {
            CutoutPath lastAddedPath = foundPaths.get(foundPaths.size() - 1);
            setSelectedPath(lastAddedPath);
        }
    }

    /**
     * Only closed paths are hit-tested; matches keep their list order.
     */
    public ArrayList<CutoutPath> getPathsAround(float x, float y, ArrayList<CutoutPath> pathArray) {
        ArrayList<CutoutPath> selectedPaths = new ArrayList<CutoutPath>();
        for (CutoutPath path : pathArray) {
            if (path.isClosed() && path.hitTest(x, y)) {
                selectedPaths.add(path);
            }
        }
        return selectedPaths;
    }

    public boolean hasSelectedPath() {
        return selectedPath != null;
    }


    public CutoutPath getSelectedPath() {
        return selectedPath;
    }

    /**
     * Requires a selected path. Points within twice the tolerance are flagged and collected, all
     * others are unflagged, and the touch point becomes the reference for dragging.
     */
    public void selectPointsNear(CutoutPoint point) {
        selectedPoints = new ArrayList<CutoutPoint>();
        selectionPoint = point;
        for (CutoutPoint p : getSelectedPath().getPoints()) {
            if (getDistance(point, p) < tolerance * 2f) {
                p.isSelected = true;
                selectedPoints.add(p);
            } else {
                p.isSelected = false;
            }
        }
    }

    public ArrayList<CutoutPoint> getSelectedPoints() {
        return selectedPoints;
    }

    /**
     * Moves by the difference from the previous position. Starting at (10,10), a move to (15,12)
     * shifts points by (5,2), and a following (16,12) shifts them by (1,0).
     */
    public void moveSelectedPoints(CutoutPoint point) {
        float difX = (point.x - selectionPoint.x);
        float difY = (point.y - selectionPoint.y);
        for (CutoutPoint p : selectedPoints) {
            p.x += difX;
            p.y += difY;

            if (p.path.isSmoothingEnabled()) {
                p.updateTangent();
            }

        }
        selectionPoint = point;
    }

    /**
     * Unflags only the points in the current selection list, then starts a new empty list.
     */
    public void deselectAllPoints() {
        Iterator<CutoutPoint> iterator = selectedPoints.iterator();
        while (iterator.hasNext()) {
            CutoutPoint p = iterator.next();
            p.isSelected = false;
        }
        selectedPoints = new ArrayList<CutoutPoint>();
    }

    public void deselectAllPaths() {
        deselectAllPoints();
        setSelectedPath(null);
    }

    /**
     * True when there are no paths, so a new touch can open a path.
     */
    public boolean lastPathClosed() {
        return paths.size() == 0 || getLastPath().isClosed();
    }

    /**
     * Union of all path bounds, starting from inverted extremes. With no paths, the rectangle
     * keeps its ±Float.MAX_VALUE bounds.
     */
    public RectF getBoundingRectangle(int padding) {
        RectF max = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

        for (CutoutPath path : paths) {
            RectF rect = path.getBoundingRectangle();
            if (rect.left < max.left) {
                max.left = rect.left;
            }
            if (rect.right > max.right) {
                max.right = rect.right;
            }
            if (rect.top < max.top) {
                max.top = rect.top;
            }
            if (rect.bottom > max.bottom) {
                max.bottom = rect.bottom;
            }
        }
        max.top -= padding;
        max.bottom += padding;
        max.left -= padding;
        max.right += padding;

        return max;
    }


    /**
     * Appends the shape's own path objects in order without copying them here.
     */
    public void addShape(Shape shape) {
        for (CutoutPath path : shape.getPaths()) {
            addPath(path);
        }
    }

    /**
     * Shifts copies so the common bounding box starts at the origin; for example, left 40 turns x
     * 100 into 60. Every control coordinate is shifted here, including zero ones.
     */
    public Shape getNormalisedShape() {
        RectF boundingRectangle = CutoutPath.getBoundingRectangle(this.getPaths());
        Shape shape = new Shape();
        float dx = boundingRectangle.left;
        float dy = boundingRectangle.top;
        for (CutoutPath path : this.getPaths()) {
            CutoutPath pathCopy = path.copySerializable();
            for (CutoutPoint point : pathCopy.getPoints()) {
                point.x -= dx;
                point.y -= dy;
                point.x1 -= dx;
                point.y1 -= dy;
                point.x2 -= dx;
                point.y2 -= dy;
            }
            shape.getPaths().add(pathCopy);
        }
        return shape;
    }


}
