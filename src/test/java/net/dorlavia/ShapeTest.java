/*
 * Robolectric tests that drive the camera activity through its menu buttons and touch view to
 * check shapes: picking one from the grid or by intent, saving a cut path as the user's own shape,
 * exporting and deleting it, and pulling shapes from an SVG feed that Host.FEED serves. Other
 * tests check SvgParser, Shape.normalize and DatabaseHelper directly. The static helpers are
 * shared with other test classes. They parse inline SVG, read the activity's private composition
 * and modeStack by reflection, print path points, tap the touch view and collect grid cells. Each
 * test starts from Host.reset(false).
 */
package net.dorlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.data.Shape;
import net.dorlavia.lib.CutoutComposition;
import net.dorlavia.lib.ShapeDrawable;
import net.dorlavia.task.ConfigFeed;
import net.dorlavia.util.DatabaseHelper;
import net.dorlavia.util.Globals;
import net.dorlavia.util.Static;
import net.dorlavia.util.SvgParser;
import net.dorlavia.view.ShapeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

/** Loading, saving and feeding shapes, and the SVG, shape and database rules under them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class ShapeTest {

	@Before
	public void setUp() throws Exception {
		// TutorialTest shows that a reset(false) start opens with no popup, while reset(true)
		// offers the tutorial, so these tests begin on the plain camera screen.
		Host.reset(false);
	}

	/**
	 * The root element's id attribute becomes the shape's hash, as the tests assert for "square"
	 * and "feed". Malformed markup makes the DOM parser throw before SvgParser is reached.
	 */
	static Shape shape(String svg) throws Exception {
		return SvgParser.createShapeFromSvgNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(svg))).getDocumentElement());
	}

	private static Object field(BaseCameraActivity activity, String name) throws Exception {
		// getDeclaredField looks only at fields declared on BaseCameraActivity itself, so the
		// named field must live there and not in the launcher subclass.
		Field field = BaseCameraActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	static CutoutComposition composition(BaseCameraActivity activity) throws Exception {
		return (CutoutComposition) field(activity, "composition");
	}

	private static int mode(BaseCameraActivity activity) throws Exception {
		// The current mode is the top of modeStack. peek throws if the stack is empty, and the
		// cast unboxes the Integer.
		return (Integer) ((Stack<?>) field(activity, "modeStack")).peek();
	}

	/** "x,y" of each point, "x1,y1 x2,y2 x,y" for the points drawn as curves. */
	static String points(CutoutPath path) {
		List<String> points = new ArrayList<>();
		// Control points are printed only for points that are not edges and only when the path
		// smooths. A line path prints "[10.0,20.0, 30.0,20.0]", and a curve point prints "x1,y1
		// x2,y2 x,y" as one entry.
		for (CutoutPoint p : path.getPoints()) {
			points.add((p.isEdge || !path.isSmoothingEnabled() ? "" : p.x1 + "," + p.y1 + " " + p.x2 + "," + p.y2 + " ") + p.x + "," + p.y);
		}
		return points.toString();
	}

	static void tap(BaseCameraActivity activity, float x, float y) {
		long time = SystemClock.uptimeMillis();
		// Down and up share one time stamp, so the touch view sees a tap of zero length rather
		// than a drag.
		activity.viewController.touchView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.viewController.touchView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Shoots, then taps a closed square on the photo. */
	static void shootAndCutSquare(BaseCameraActivity activity) throws Exception {
		CutoutComposition composition = composition(activity);
		activity.viewController.menuView.getShootButton().performClick();
		// The polling waits until pixel (10,10) of the composition bitmap is no longer 0, that is,
		// until the shot has landed, because taps before that would have no photo to cut.
		assertTrue(Host.idleUntil(() -> composition.getBitmap().getPixel(10, 10) != 0));
		// The four corners of a 200x200 square are followed by a fifth tap near the first corner,
		// and that tap closes the path.
		for (float[] p : new float[][] { { 200, 150 }, { 400, 150 }, { 400, 350 }, { 200, 350 }, { 202, 152 } }) {
			tap(activity, p[0], p[1]);
		}
		assertTrue(composition.getPathManager().getLastPath().isClosed());
	}

	/** The shape grid's filled cells under view. */
	static List<ShapeView> cells(View view, List<ShapeView> cells) {
		// The walk is depth first in child order, so index 0 is the first filled cell. A ShapeView
		// whose shape is null is left out.
		if (view instanceof ShapeView && ((ShapeView) view).getShape() != null) {
			cells.add((ShapeView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				cells(((ViewGroup) view).getChildAt(i), cells);
			}
		}
		return cells;
	}

	@Test
	public void loadShapeFromGridAndByIntent() throws Exception {
		Shape square = shape("<svg id='square'><path d='M0,0 L90,0 L90,90 L0,90 Z'/></svg>");
		DatabaseHelper.getHelper(Host.context()).createShape(square);
		BaseCameraActivity activity = Host.launch(null).get();
		activity.viewController.menuView.getLoadShapeButton().performClick();
		Host.idle();
		View grid = activity.findViewById(R.id.fragment_container);
		// The grid fragment must sit vertically centred in the root layout, within 1 pixel.
		assertEquals(activity.viewController.getRootLayout().getHeight() / 2, (grid.getTop() + grid.getBottom()) / 2, 1);
		ShapeView cell = cells(grid, new ArrayList<>()).get(0);
		assertEquals("square", cell.getShape().getHash());
		cell.performClick();
		Host.idle();
		// Picking a cell pops the grid off the back stack and leaves the shape in transform mode
		// rather than cutting at once.
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
		assertEquals(BaseCameraActivity.MODE_TRANSFORM_SHAPE, mode(activity));

		// Done: the shape, scaled to 2/3 of the composition's height and centred, is cut out.
		activity.viewController.menuView.getDoneButton().performClick();
		CutoutComposition composition = composition(activity);
		List<CutoutPath> paths = composition.getPathManager().getPaths();
		assertEquals(BaseCameraActivity.MODE_CUTOUT, mode(activity));
		assertEquals(1, paths.size());
		assertTrue(paths.get(0).isClosed());
		assertEquals(4, paths.get(0).size());
		RectF box = paths.get(0).getBoundingRectangle();
		// The box height is 2/3 of the composition height, so on a 960-pixel-high composition the
		// 90-unit square becomes 640 high and is centred on the composition's middle.
		assertEquals(composition.getHeight() * 2 / 3f, box.height(), 1);
		assertEquals(composition.getWidth() / 2f, box.centerX(), 1);
		assertEquals(composition.getHeight() / 2f, box.centerY(), 1);

		// Starting with KEY_SHAPE_ID opens the activity straight into transform mode with that
		// stored shape.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(Host.context(), Host.launcherClass())
				.putExtra(Static.KEY_SHAPE_ID, square.getId());
		ActivityController<? extends BaseCameraActivity> controller = Host.launch(intent);
		activity = controller.get();
		assertEquals(BaseCameraActivity.MODE_TRANSFORM_SHAPE, mode(activity));
		ShapeDrawable drawable = (ShapeDrawable) activity.viewController.overlayView.getTransformableShape()
				.getDraggableDrawable().getDrawable();
		assertEquals("square", drawable.getShape().getHash());
		// Loaded once: after Done, a pause and resume bring it back no more.
		activity.viewController.menuView.getDoneButton().performClick();
		// After pause, resume and a new preview the mode stays MODE_CUTOUT, so the intent's shape
		// is not applied a second time.
		controller.pause().resume();
		Host.startPreview(activity);
		assertEquals(BaseCameraActivity.MODE_CUTOUT, mode(activity));
	}

	@Test
	public void saveShapeThenExportAndDeleteIt() throws Exception {
		DatabaseHelper db = DatabaseHelper.getHelper(Host.context());
		Shape feedShape = shape("<svg id='feed'><path d='M0,0 L90,0 L90,90 Z'/></svg>");
		feedShape.setDisplayOrder(1);
		// The feed shape has display order 1, and the shape the user saves lists ahead of it at
		// index 0.
		db.createShape(feedShape);
		BaseCameraActivity activity = Host.launch(null).get();
		shootAndCutSquare(activity);

		activity.viewController.menuView.getSaveShapeButton().performClick();
		assertEquals(activity.getString(R.string.message_shape_saved), ShadowToast.getTextOfLatestToast());
		Shape own = db.getAllShapes().get(0);
		assertTrue(own.isCreatedByUser());
		assertEquals(1, own.getPaths().size());
		assertEquals(4, own.getPaths().get(0).size());
		RectF box = own.getBoundingRectangle();
		// The saved shape is stored with its bounding box starting at the origin.
		assertEquals(new RectF(0, 0, box.right, box.bottom), box);

		// Long press: the feed's shape has no actions, the own one opens the dialog.
		activity.viewController.menuView.getLoadShapeButton().performClick();
		Host.idle();
		View grid = activity.findViewById(R.id.fragment_container);
		List<ShapeView> cells = cells(grid, new ArrayList<>());
		assertEquals(2, cells.size());
		// The feed's shape sits in the second cell, and its long press opens no dialog.
		cells.get(1).performLongClick();
		assertNull(ShadowDialog.getLatestDialog());
		// Consumed, so the release selects nothing.
		assertTrue(cells.get(0).performLongClick());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_shape_actions_bt_cancel).performClick();
		assertFalse(dialog.isShowing());

		// Export: the SVG file's path reads back as the saved path.
		cells.get(0).performLongClick();
		dialog.findViewById(R.id.dialog_shape_actions_bt_export_to_svg).performClick();
		// The toast reads the message, a space and then the file path, so the path is the rest of
		// the text after that prefix.
		String exported = activity.getString(R.string.shape_was_exported) + " ";
		assertTrue(Host.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(exported)));
		File file = new File(ShadowToast.getTextOfLatestToast().substring(exported.length()));
		assertEquals(new File(Globals.getCompositionDirectoryPath(), "svg"), file.getParentFile());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turning off this Xerces feature keeps the parser from fetching an external DTD named in
		// the exported file's DOCTYPE.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		String d = factory.newDocumentBuilder().parse(file).getElementsByTagName("path").item(0)
				.getAttributes().getNamedItem("d").getTextContent();
		CutoutPath back = shape("<svg id='back'><path d='" + d + "'/></svg>").getPaths().get(0);
		CutoutPath saved = own.getPaths().get(0);
		for (CutoutPoint p : saved.getPoints()) {
			// Marking only the first point as an edge makes points() print the saved path as the
			// export writes it, and so as it parses back.
			p.isEdge = p == saved.getPoint(0); // written as a move-to and curves
		}
		assertEquals(points(saved), points(back));

		// The grid closed before an export ends: the export says nothing, and the grid opens again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		int toasts = ShadowToast.shownToastCount();
		cells.get(0).performLongClick();
		dialog.findViewById(R.id.dialog_shape_actions_bt_export_to_svg).performClick();
		activity.getFragmentManager().popBackStackImmediate();
		Host.idle();
		// An export that finishes after the grid is gone shows no toast.
		assertEquals(toasts, ShadowToast.shownToastCount());
		activity.viewController.menuView.getLoadShapeButton().performClick();
		Host.idle();
		cells = cells(grid, new ArrayList<>());

		cells.get(0).performLongClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_shape_actions_bt_delete).performClick();
		assertEquals(activity.getString(R.string.shape_was_deleted), ShadowToast.getTextOfLatestToast());
		// Deleting removes only the own shape from the database and from the grid, which leaves
		// just the feed shape.
		assertEquals("feed", db.getAllShapes().get(0).getHash());
		assertEquals(1, db.getAllShapes().size());
		assertEquals(1, cells(grid, new ArrayList<>()).size());
	}

	@Test
	public void svgParserReadsPathDataAndPolygons() throws Exception {
		Shape shape = shape("<svg id='a' class='pro x'>"
				+ "<path d='M10,20 L30,20 l0,10 h-20 v-5 Z M12,22 l5-1e0 l-.5.5z'/>"
				+ "<polygon points='1,2   3,4 5,6'/><polygon points='1,2 3'/><g/>"
				+ "<path d='M0,0 C10,0 16,10 20,20 s10,10 20,0 c1,1 2,2 3,3 Z'/></svg>");
		// The class token "pro" makes the shape pro only; the extra token "x" does not prevent
		// this.
		assertTrue(shape.isProVersionOnly());
		// There are three paths because the polygon with an odd coordinate count and the empty g
		// add none.
		assertEquals(3, shape.getPaths().size());
		CutoutPath lines = shape.getPaths().get(0);
		assertTrue(lines.isClosed());
		// The relative moves give l0,10 to (30,30), h-20 to (10,30) and v-5 to (10,25). The first
		// subpath's Z closes it.
		assertEquals("[10.0,20.0, 30.0,20.0, 30.0,30.0, 10.0,30.0, 10.0,25.0]", points(lines));
		CutoutPath hole = lines.getSubtractivePaths().get(0);
		assertTrue(hole.isClosed());
		// The subpath after Z becomes a hole. "5-1e0" splits at the sign into 5 and -1, giving
		// (17,21). "-.5.5" splits at the second dot into -0.5 and 0.5, giving (16.5,21.5).
		assertEquals("[12.0,22.0, 17.0,21.0, 16.5,21.5]", points(hole));
		CutoutPath polygon = shape.getPaths().get(1);
		assertTrue(polygon.isClosed());
		assertEquals("[1.0,2.0, 3.0,4.0, 5.0,6.0]", points(polygon));
		CutoutPath curves = shape.getPaths().get(2);
		assertTrue(curves.isSmoothingEnabled());
		assertFalse(lines.isSmoothingEnabled());
		// In "s10,10 20,0" the first control mirrors (16,10) about (20,20), which gives (24,30);
		// the rest are relative to (20,20), which gives (30,30) and (40,20). The c points are then
		// relative to (40,20).
		assertEquals("[0.0,0.0, 10.0,0.0 16.0,10.0 20.0,20.0, 24.0,30.0 30.0,30.0 40.0,20.0, "
				+ "41.0,21.0 42.0,22.0 43.0,23.0]", points(curves));
		// After Z the current point is the closed subpath's start, where a relative move begins.
		hole = shape("<svg id='r'><path d='M40,40 L60,40 L60,60 Z m5,5 l5,0 l0,5 z'/></svg>").getPaths().get(0)
				.getSubtractivePaths().get(0);
		// m5,5 starts from (40,40), where the earlier subpath began, and so lands on (45,45). It
		// does not start from (60,60).
		assertEquals("[45.0,45.0, 50.0,45.0, 50.0,50.0]", points(hole));
	}

	@Test
	public void normalizeMovesShapeToOriginAndDatabaseKeepsDisplayOrder() throws Exception {
		Shape shape = shape("<svg id='n'><path d='M40,15 L100,15 L100,60 Z M50,20 L60,20 L60,30 Z'/>"
				+ "<path d='M45,40 C30,30 50,35 70,50 Z'/></svg>");
		// The box takes only the anchor points: the control point (30,30) lies left of x=40 but
		// does not widen it.
		assertEquals(new RectF(40, 15, 100, 60), shape.getBoundingRectangle());
		shape.normalize();
		CutoutPath main = shape.getPaths().get(0);
		// normalize subtracts the box corner (40,15) from every point, control points included.
		// For example (45,40) becomes (5,25) and the control (30,30) becomes (-10,15).
		assertEquals("[0.0,0.0, 60.0,0.0, 60.0,45.0]", points(main));
		assertEquals("[10.0,5.0, 20.0,5.0, 20.0,15.0]", points(main.getSubtractivePaths().get(0)));
		assertEquals("[5.0,25.0, -10.0,15.0 10.0,20.0 30.0,35.0]", points(shape.getPaths().get(1)));

		DatabaseHelper db = DatabaseHelper.getHelper(Host.context());
		// A null shape and an empty Shape are both left out of getAllShapes, which returns only
		// the three ordered ones.
		db.createShape(null);
		db.createShape(new Shape());
		for (int order : new int[] { 3, 1, 2 }) {
			Shape s = shape("<svg id='s" + order + "'><path d='M0,0 L" + order + ",0 L0," + order + " Z'/></svg>");
			s.setDisplayOrder(order);
			db.createShape(s);
		}
		List<Shape> shapes = db.getAllShapes();
		// The shapes were created in the order 3,1,2 and come back sorted by display order as s1,
		// s2, s3.
		assertEquals(3, shapes.size());
		for (int i = 0; i < 3; i++) {
			assertEquals("s" + (i + 1), shapes.get(i).getHash());
			assertEquals("[0.0,0.0, " + (i + 1) + ".0,0.0, 0.0," + (i + 1) + ".0]", points(shapes.get(i).getPaths().get(0)));
		}
	}

	private static String feed(String shapes) {
		// The feed's shapes are wrapped in one outer svg, preceded by an XML declaration and a
		// comment.
		return "<?xml version='1.0'?>\n<!-- shapes -->\n<svg>\n" + shapes + "\n</svg>";
	}

	private static String hashes() {
		List<String> hashes = new ArrayList<>();
		for (Shape shape : DatabaseHelper.getHelper(Host.context()).getAllShapes()) {
			// Each entry joins the hash and the display order, such as "a1".
			hashes.add(shape.getHash() + shape.getDisplayOrder());
		}
		return hashes.toString();
	}

	@Test
	public void feedCreatesDeletesAndReordersShapes() throws Exception {
		// The ${base} placeholder is replaced with Host.feedBase(), as the popup URL check shows.
		Host.FEED.put("/config.json", "{\"svg_feed_url_basic\":\"${base}/feed.svg\","
				+ "\"popup_windows\":[{\"id\":\"a\",\"url\":\"${base}/a\"}]}");
		Host.FEED.put("/feed.svg", feed("<svg id='a' title='A'><path d='M10,20 L50,20 L50,60 Z'/></svg>"
				+ "<text/><g id='b'><polygon points='0,0 9,0 9,9'/></g>"
				+ "<svg id='c'><path d='M0,0 L5,0 L5,5 Z'/></svg>"));
		ActivityController<? extends BaseCameraActivity> controller = Host.launch(null);
		// The text element takes no order. The g with a polygon counts as shape b, and a, b and c
		// are numbered 1 to 3 by their place in the feed.
		assertTrue(Host.idleUntil(() -> hashes().equals("[a1, b2, c3]")));
		assertEquals(Host.feedBase() + "/a", ConfigFeed.getInstance().getPopupWindows().get("a"));
		Shape a = DatabaseHelper.getHelper(Host.context()).getAllShapes().get(0);
		assertEquals("A", a.getTitle());
		// Shape a is stored normalised: (10,20) to (50,60) becomes (0,0) to (40,40).
		assertEquals("[0.0,0.0, 40.0,0.0, 40.0,40.0]", points(a.getPaths().get(0)));
		controller.pause().stop().destroy();

		Host.FEED.put("/feed.svg", feed("<svg id='c'/><svg id='b' class='delete'/><svg id='a'/>"
				+ "<svg id='d'><path d='M0,0 L5,0 L0,5 Z'/></svg>"));
		controller = Host.launch(null);
		// The empty elements c and a only reorder the existing shapes. The deleted b still uses up
		// position 2, and the new shape d gets 4.
		assertTrue(Host.idleUntil(() -> hashes().equals("[c1, a3, d4]")));
		BaseCameraActivity activity = controller.get();
		activity.viewController.menuView.getLoadShapeButton().performClick();
		Host.idle();
		List<ShapeView> cells = cells(activity.findViewById(R.id.fragment_container), new ArrayList<>());
		assertEquals(3, cells.size());
		assertEquals("c", cells.get(0).getShape().getHash());
		assertEquals("d", cells.get(2).getShape().getHash());
		controller.pause().stop().destroy();

		Host.FEED.put("/feed.svg", feed("<svg id='e'><path d='M0,0 L5,0 L0,5 Z'/></svg><svg><path d='M0,0 L5,0 L0,5 Z'/></svg>"));
		Host.launch(null);
		String error = "Error occured while parsing SVG document from URL \"" + Host.feedBase() + "/feed.svg\"";
		// A shape element without an id makes the whole feed fail with a toast, so even the valid
		// shape e is not stored.
		assertTrue(Host.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(error)));
		assertEquals("[c1, a3, d4]", hashes());
	}
}
