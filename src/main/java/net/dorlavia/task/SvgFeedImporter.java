/*
 * Downloads an SVG feed and syncs its shapes into the local database. The constructor starts an
 * XmlFeedLoader; when the document arrives, a second background task runs importShapesFromSvg,
 * then calls the listener, or shows a Toast if an exception was caught. Each top-level svg or g
 * element is matched by its id against stored shape hashes: unknown ones are parsed and created,
 * ones whose class contains "delete" are removed, and known ones have their display order set to
 * their position in the feed.
 */
package net.dorlavia.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.dorlavia.data.Shape;
import net.dorlavia.util.DatabaseHelper;
import net.dorlavia.util.Profiler;
import net.dorlavia.util.SvgParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SvgFeedImporter {
	protected static final String TAG = "SvgFeedImporter";

	public SvgFeedImporter(final Context context, final String url, final SvgFeedImporterListener listener) {

		XmlFeedLoader loader = new XmlFeedLoader("image/svg+xml");
		loader.execute(url, new XmlFeedLoader.FeedLoadingListener() {
			// Carries an exception from doInBackground to onPostExecute of the import task, so the
			// error is reported on the UI thread.
			private Exception exception = null;

			@Override
			public void loadingFinished(final Document _feed) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						try {
							importShapesFromSvg(_feed);
						}
						catch (Exception e) {
							exception = e;
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);
						if (exception != null) {
							exceptionOccured(exception);
						}
						else {
							listener.onSvgFeedImported();
						}
					}
				}.execute();

			}

			private void importShapesFromSvg(final Document _document) throws Exception {
				final ArrayList<Shape> shapes = new ArrayList<Shape>();
				final RuntimeExceptionDao<Shape, Integer> shapeDao = DatabaseHelper.getHelper(context).getShapeDao();
				// item(1) is the document's second child node, e.g. the svg root element when a
				// DOCTYPE node comes first.
				final Node rootNode = _document.getChildNodes().item(1);

				Profiler.start("importShapesFromSvg()");
				// Indexing stored shapes by hash gives a map lookup per feed element instead of a
				// database query for each one.
				List<Shape> allShapes = DatabaseHelper.getHelper(context).getAllShapes();
				final HashMap<String, Shape> shapeMap = new HashMap<String, Shape>();
				for (Shape shape : allShapes) {
					shapeMap.put(shape.getHash(), shape);
				}

				// ORMLite runs the callable as one batch, so every create, delete and update of
				// the feed is grouped together.
				shapeDao.callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Only svg and g elements advance the counter, so text and whitespace
						// nodes take no position; the third such element gets order 3.
						int shapeOrder = 1;
						for (int i = 0; i < rootNode.getChildNodes().getLength(); i++) {
							Node node = rootNode.getChildNodes().item(i);
							if (node.getNodeName().equals("svg") || node.getNodeName().equals("g")) {
								// TODO: add error handling if some of the data does not exist (ids, etc)

								// get the shape id and check if it's already in the db
								String shapeId = node.getAttributes().getNamedItem("id").getTextContent();
								Shape shape = shapeMap.get(shapeId);

								boolean shapeMarkedToDelete = false;
								if (node.getAttributes().getNamedItem("class") != null
										&& node.getAttributes().getNamedItem("class").getTextContent().contains("delete")) {
									shapeMarkedToDelete = true;
								}

								if (shape == null && !shapeMarkedToDelete) {
									// shape is not in db, create a new one
									shape = SvgParser.createShapeFromSvgNode(node);
									// The parsed shape is normalized before being stored.
									shape.normalize();
									shape.setDisplayOrder(shapeOrder);

									shapeDao.create(shape);

									// collect the newly created shapes
									shapes.add(shape);
								}
								else if (shapeMarkedToDelete) {
									Profiler.measure("deleted shape with id:" + shapeId);
									// delete shape
									shapeDao.delete(shape);
								}
								else {
									// The row is written only when the order changed, so an
									// unchanged feed causes no updates.
									if (shape.getDisplayOrder() != shapeOrder) {
										// update order of shape
										shape.setDisplayOrder(shapeOrder);
										shapeDao.update(shape);
									}
								}

								shapeOrder++;
							}
						}
						
						return null;
					}
				});

				Profiler.end("import complete");
			}

			@Override
			public void exceptionOccured(Exception exception) {
				Toast.makeText(
						context,
						"Error occured while parsing SVG document from URL \"" + url + "\": "
								+ exception.getMessage(),
						Toast.LENGTH_LONG).show();
				exception.printStackTrace();
			}

		});
	}

	public interface SvgFeedImporterListener {
		public void onSvgFeedImported();
	}
}
