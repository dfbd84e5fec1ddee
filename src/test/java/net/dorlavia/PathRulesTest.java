/*
 * Tests the cutting-out model directly, without an activity. CutoutPathManager instances from
 * manager() are fed points by add(), and ready-made paths from path() are given to them.
 * CutoutPath smoothing and hit tests, CutoutComposition compositing and CG transforms are checked
 * against values traced by hand. The callback records open and close events into calls. manager()
 * clears calls, so each check of calls sees only the events since the last manager() call. The
 * closing tolerance depends on the zoom given to manager().
 */
package net.dorlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.data.Shape;
import net.dorlavia.lib.CutoutComposition;
import net.dorlavia.lib.CutoutPathManager;
import net.dorlavia.util.CG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules that cutting out rests on: closing and smoothing paths, undo, selection by long press,
 * hit tests, shots into the composition and transforms of paths and shapes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathRulesTest {

	/**
	 * Event log written by the callback and cleared by manager(); it is compared as one string.
	 */
	private final StringBuilder calls = new StringBuilder();

	/**
	 * Only the open and close events are recorded; point additions and drags are ignored.
	 */
	private final CutoutPathManager.CutoutPathManagerCallback callback = new CutoutPathManager.CutoutPathManagerCallback() {
		public void pointAdded() {
		}

		public void onPathOpened() {
			calls.append("opened ");
		}

		public void onPathClosed() {
			calls.append("closed ");
		}

		public void onDrag(CutoutPoint point, boolean first) {
		}
	};

	@Test
	public void pathClosesNearItsFirstPointOnlyWhenItSpansTheTolerance() {
		CutoutPathManager m = manager(1);
		// (2,2) lies near the first point, but the whole scribble stays within the tolerance, so
		// the path stays open with all four points.
		add(m, 0, 0, 10, 0, 5, 5, 2, 2);
		assertFalse("a scribble within the tolerance", m.getLastPath().isClosed());
		assertEquals(4, m.getLastPath().size());

		m = manager(1);
		// (10,10) is about 14 px from (0,0) on a 100 px square, so the path closes and that last
		// point is dropped.
		add(m, 0, 0, 100, 0, 100, 100, 0, 100, 10, 10);
		CutoutPath square = m.getLastPath();
		assertTrue(square.isClosed());
		assertEquals("the closing point is not added", 4, square.size());
		// A closed path is a ring: the last point links forward to the first, and the first links
		// back to the last.
		assertSame(square.getFirstPoint(), square.getLastPoint().nextPoint);
		assertSame(square.getLastPoint(), square.getFirstPoint().prevPoint);
		// This point arrives before fingerReleased, so it counts as part of the same drag and
		// starts no path.
		add(m, 500, 500);
		m.fingerReleased();
		// (5,95) is near the closed path's last point (0,100), so this tap is ignored too.
		add(m, 5, 95);
		assertEquals("drags and touches at the last point start nothing", 1, m.getPaths().size());
		// A tap away from the path after release opens the second path, which is the final
		// "opened" in the log.
		add(m, 500, 500);
		assertEquals(2, m.getPaths().size());
		assertEquals("opened closed opened ", calls.toString());

		// Zoomed in twice, the tolerance is half in picture pixels.
		m = manager(2);
		// At zoom 2, (12,12) is about 17 px from the first point and stays open; (5,5), about 7 px
		// away, closes it.
		add(m, 0, 0, 100, 0, 100, 100, 0, 100, 12, 12);
		assertFalse(m.getLastPath().isClosed());
		add(m, 5, 5);
		assertTrue(m.getLastPath().isClosed());
	}

	@Test
	public void smoothingKeepsEdgesAndTimedPointsAndTheRing() {
		CutoutPath path = new CutoutPath();
		// x, y, ms, edge: points within 180 ms of the last kept one fold into the next kept one.
		float[][] points = { { 0, 0, 0, 1 }, { 100, 0, 50, 0 }, { 200, 0, 100, 0 }, { 300, 0, 200, 0 },
				{ 300, 300, 250, 1 }, { 0, 300, 300, 0 }, { 0, 200, 500, 0 } };
		for (float[] p : points) {
			CutoutPoint point = new CutoutPoint(p[0], p[1], p[3] == 1);
			path.addPoint(point);
			// Time offsets start from 1000 so each point's time matches its ms column.
			point.timestamp = 1000 + (long) p[2];
		}
		path.setClosed();
		path.smooth();
		assertTrue(path.isClosed());
		// The expected points match the means of each folded run. (100,0), (200,0) and (300,0)
		// give (200,0), the edge (300,300) stays, and (0,300) with (0,200) give (0,250).
		assertEquals(4, path.size());
		assertPoint(200, 0, path.getPoint(1));
		assertPoint(300, 300, path.getPoint(2));
		assertPoint(0, 250, path.getPoint(3));
		assertSame(path.getPoint(0), path.getPoint(3).nextPoint);
		assertSame(path.getPoint(3), path.getPoint(0).prevPoint);
		// Tangent of a smooth point: a fifth of its neighbours' distance; an edge stays sharp.
		assertEquals(140, path.getPoint(1).x2, 0.01);
		assertEquals(-60, path.getPoint(1).y2, 0.01);
		assertEquals(300, path.getPoint(3).x1, 0.01);
		assertTrue(path.hitTest(150, 100));
		// With an identity matrix, CG.transformPath must cover the same interior that hitTest
		// reports.
		assertTrue(region(CG.transformPath(path, new Matrix())).contains(150, 100));
	}

	@Test
	public void hitTestAndBoundingRectangles() {
		// An L shape: a 100x100 square with its lower-right notch from (40,40) to (100,100) cut
		// away.
		CutoutPath l = path(true, 0, 0, 100, 0, 100, 40, 40, 40, 40, 100, 0, 100);
		assertTrue(l.hitTest(20, 80));
		assertTrue(l.hitTest(80, 20));
		assertFalse("in the notch", l.hitTest(70, 70));
		assertFalse(l.hitTest(-5, 50));
		assertEquals(new RectF(0, 0, 100, 100), l.getBoundingRectangle());

		CutoutPathManager m = manager(1);
		m.addPath(l);
		m.addPath(path(false, 150, 20, 180, 60));
		// The L spans 0..100 and the open path spans 150..180 by 20..60, so the union is 0..180 by
		// 0..100. A margin of 20 gives -20..200 by -20..120.
		assertEquals(new RectF(-20, -20, 200, 120), m.getBoundingRectangle(20));
		m.removeAllPaths();
		m.addPath(path(true, -300, -100, -200, -100, -200, -50));
		// Negative coordinates are kept as they are, not clamped to the photo.
		assertEquals("left of and above the photo", new RectF(-300, -100, -200, -50), m.getBoundingRectangle(0));
	}

	@Test
	public void undoTakesBackToTheLastEdgeThenWholePaths() {
		CutoutPathManager m = manager(1);
		m.addPath(path(true, 0, 0, 300, 0, 300, 300));
		CutoutPath open = new CutoutPath();
		float[] xs = { 0, 10, 20, 30, 40, 50, 60, 70 };
		for (float x : xs) {
			// A drag's points are not edges; where the finger lifts is.
			open.addPoint(new CutoutPoint(x, 500, x == 0 || x == 40 || x == 70));
		}
		m.addPath(open);
		// The last edge before the end is at x=40, so this undo drops 50, 60 and 70 and leaves 5
		// points.
		m.undo();
		assertEquals(5, open.size());
		assertPoint(40, 500, open.getPoint(4));
		// This undo goes back to the edge at x=0. A path of one point is removed, leaving only the
		// closed triangle.
		m.undo();
		assertEquals("a path of one point goes", 1, m.getPaths().size());
		m.undo();
		assertTrue(m.getPaths().isEmpty());

		// Closed after an undo, the path ends at the point left: a tap there starts nothing.
		add(m, 0, 0, 300, 0, 300, 300, 0, 300);
		// Each tapped point is an edge, so this undo removes only (0,300). The later tap (5,5)
		// then closes the path on three points.
		m.undo();
		add(m, 5, 5);
		m.fingerReleased();
		// (300,290) is near the new last point (300,300), so this tap starts nothing.
		add(m, 300, 290);
		assertEquals(1, m.getPaths().size());
		assertEquals(3, m.getLastPath().size());
	}

	@Test
	public void longPressSelectsTheSmallestClosedPathAroundAlsoFromHistory() {
		CutoutPathManager m = manager(1);
		CutoutPath outer = path(true, 0, 0, 300, 0, 300, 300, 0, 300);
		CutoutPath inner = path(true, 100, 100, 200, 100, 200, 200, 100, 200);
		m.addPath(outer);
		m.addPath(inner);
		m.addPath(path(false, -50, -50, 400, -50, 400, 400, -50, 400));
		// Both closed squares contain (150,150); the inner, smaller one wins.
		m.selectSmallestPathAround(150, 150);
		assertSame(inner, m.getSelectedPath());
		m.selectSmallestPathAround(50, 50);
		assertSame(outer, m.getSelectedPath());
		m.deselectAllPaths();
		// Only the open path surrounds (350,350), and open paths are not hit.
		m.selectSmallestPathAround(350, 350);
		assertFalse("open paths are not hit", m.hasSelectedPath());

		// After a shot the paths are history; a long press brings a copy back.
		m.removeAllPaths();
		assertTrue(m.getPaths().isEmpty());
		// With no current paths, the hit is looked up in history and a copy becomes the only,
		// selected path.
		m.selectSmallestPathAround(150, 150);
		assertEquals(1, m.getPaths().size());
		assertSame(m.getPaths().get(0), m.getSelectedPath());
		assertNotSame(inner, m.getSelectedPath());
		assertTrue(m.getSelectedPath().isClosed());
		assertPoint(100, 100, m.getSelectedPath().getPoint(0));

		m.removeAllPaths();
		m.clearHistory();
		m.deselectAllPaths();
		// With history cleared and nothing current, the long press finds nothing.
		m.selectSmallestPathAround(150, 150);
		assertNull(m.getSelectedPath());
	}

	@Test
	public void normalisedShapeStartsAtTheOrigin() {
		CutoutPathManager m = manager(1);
		CutoutPath a = path(true, 50, 20, 150, 20, 150, 120);
		a.getPoint(1).x1 = 90;
		m.addPath(a);
		m.addPath(path(true, 60, 200, 70, 210, 60, 220));
		// The union of the two paths is 50..150 by 20..220. Shifting it by (-50,-20) gives 0..100
		// by 0..200, and x1 goes from 90 to 40.
		Shape shape = m.getNormalisedShape();
		assertEquals(new RectF(0, 0, 100, 200), CutoutPath.getBoundingRectangle(shape.getPaths()));
		assertEquals(40, shape.getPaths().get(0).getPoint(1).x1, 0);
		assertTrue(shape.getPaths().get(1).isClosed());
		// The source path is left unchanged by normalising.
		assertPoint(50, 20, a.getPoint(0));
	}

	@Test
	public void compositionTakesFirstShotWhollyAndLaterShotsInCutAreas() {
		CutoutComposition c = new CutoutComposition(Host.context(), callback);
		// The composition is 200x150; the 400x300 shots at scale 0.5 come out at that size.
		c.init(200, 150);
		// As on screen: working pixels twice the view's, shown at half size.
		c.setImageToPortRatio(2);
		Matrix zoom = new Matrix();
		zoom.setScale(0.5f, 0.5f);
		c.addBitmap(solid(Color.RED), zoom);
		// The first shot has no paths yet and fills the whole bitmap.
		assertEquals(Color.RED, c.getBitmap().getPixel(100, 75));
		assertFalse(c.hasTransparency());

		// The hole covers 50..150 by 50..100, so (100,75) is inside it and (20,20) is outside.
		CutoutPath hole = path(true, 50, 50, 150, 50, 150, 100, 50, 100);
		c.getPathManager().addPath(hole);
		c.addBitmap(solid(Color.GREEN), zoom);
		assertEquals(Color.GREEN, c.getBitmap().getPixel(100, 75));
		assertEquals(Color.RED, c.getBitmap().getPixel(20, 20));

		c.drawCutoutAreasTransparent();
		// The cut area becomes fully transparent, value 0.
		assertEquals(0, c.getBitmap().getPixel(100, 75));
		c.getPathManager().removeAllPaths();
		assertTrue("found by sampling", c.hasTransparency());
		c.addBitmap(solid(Color.BLUE), zoom);
		// With paths removed, the blue shot lands only where pixels are transparent, so the red
		// outside stays.
		assertEquals("a shot without paths fills the holes", Color.BLUE, c.getBitmap().getPixel(100, 75));
		assertEquals(Color.RED, c.getBitmap().getPixel(20, 20));
		assertFalse(c.hasTransparency());

		// Inverted: the outside is cut, the next shot fills it.
		c.getPathManager().addPath(hole);
		// Inverted selection cuts everything outside the hole instead, so (20,20) is cleared and
		// the blue inside is kept.
		c.setInvertSelection(true);
		c.drawCutoutAreasTransparent();
		assertEquals(0, c.getBitmap().getPixel(20, 20));
		c.addBitmap(solid(Color.GREEN), zoom);
		assertEquals(Color.GREEN, c.getBitmap().getPixel(20, 20));
		assertEquals(Color.BLUE, c.getBitmap().getPixel(100, 75));
	}

	@Test
	public void transformsMapEveryPointAndKeepHoles() {
		CutoutPath ring = path(true, 0, 0, 10, 0, 10, 10, 0, 10);
		ring.addSubtractivePath(path(true, 3, 3, 7, 3, 7, 7, 3, 7));
		ring.getPoint(1).isEdge = false;
		ring.getPoint(1).x1 = 4;
		ring.setSmoothingEnabled(true);
		Matrix m = new Matrix();
		m.setScale(10, 10);
		// Scales by 10, then moves by 5: (0,0) goes to (5,5) and (10,10) goes to (105,105).
		m.postTranslate(5, 5);

		Path path = CG.transformPath(ring, m);
		// Even-odd fill makes the inner square, which is covered twice, a hole.
		path.setFillType(Path.FillType.EVEN_ODD);
		Region region = region(path);
		assertTrue(region.contains(10, 10));
		assertTrue(region.contains(100, 100));
		// The hole 3..7 maps to 35..75, so (55,55) lies inside it.
		assertFalse("the hole", region.contains(55, 55));
		assertFalse(region.contains(120, 60));

		Shape shape = new Shape();
		shape.addPath(ring);
		CutoutPath moved = CG.transformShape(shape, m).getPaths().get(0);
		assertPoint(105, 5, moved.getPoint(1));
		// Control points are mapped too: 4 becomes 4*10+5 = 45.
		assertEquals(45, moved.getPoint(1).x1, 0);
		assertFalse(moved.getPoint(1).isEdge);
		assertTrue(moved.isClosed() && moved.isSmoothingEnabled());
		assertSame(moved.getPoint(0), moved.getLastPoint().nextPoint);
		// The subtractive path's first point (3,3) maps to (35,35).
		assertPoint(35, 35, moved.getSubtractivePaths().get(0).getPoint(0));
		// transformShape leaves the source ring's points unchanged.
		assertPoint(10, 0, ring.getPoint(1));
	}

	private CutoutPathManager manager(float zoom) {
		// Clears the event log, so each manager's events are checked from empty.
		calls.setLength(0);
		CutoutPathManager m = new CutoutPathManager(callback, 30);
		Matrix matrix = new Matrix();
		matrix.setScale(zoom, zoom);
		// The zoom only reaches the manager through this matrix, which is what scales the closing
		// tolerance.
		m.setTolerance(matrix);
		return m;
	}

	/** Adds points as taps do, each an edge. */
	private static void add(CutoutPathManager m, float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			m.addPoint(new CutoutPoint(xy[i], xy[i + 1], true));
		}
	}

	private static CutoutPath path(boolean closed, float... xy) {
		CutoutPath path = new CutoutPath();
		for (int i = 0; i < xy.length; i += 2) {
			path.addPoint(new CutoutPoint(xy[i], xy[i + 1], true));
		}
		if (closed) {
			path.setClosed();
		}
		return path;
	}

	private static Region region(Path path) {
		Region region = new Region();
		// The clip region's bounds are wide enough to cover every path used here, including the
		// negative coordinates.
		region.setPath(path, new Region(-1000, -1000, 1000, 1000));
		return region;
	}

	private static Bitmap solid(int color) {
		// 400x300 at the scale-0.5 matrix matches the 200x150 composition.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static void assertPoint(float x, float y, CutoutPoint point) {
		// A tolerance of 0.01 absorbs float rounding from averaging and matrices.
		assertEquals(x, point.x, 0.01);
		assertEquals(y, point.y, 0.01);
	}
}
