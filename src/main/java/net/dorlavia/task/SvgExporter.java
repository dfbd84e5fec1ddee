/*
 * Writes one Shape to an SVG file on a background task and passes the file path to a listener.
 * doInBackground wraps the shape in a one-element list and names the file from the current time,
 * e.g. cutoutCam_123.svg. savePathsToSvg creates the svg/ subdirectory of the composition
 * directory, builds the document with exportToSvg and exportSvgPath, and writes it.
 */
package net.dorlavia.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.data.Shape;
import net.dorlavia.util.Globals;

public class SvgExporter {
	private OnSvgSavedListener listener;

	/**
	 * The Activity argument is not stored; only the listener is kept.
	 */
	public SvgExporter(Activity _context, OnSvgSavedListener _listener) {
		listener = _listener;
	}

	public void saveAsync(Shape _shape) {
		SaveSvgTask task = new SaveSvgTask();
		task.execute(_shape);
	}

	private class SaveSvgTask extends AsyncTask<Object, Integer, Long> {
		/**
		 * Set on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
		 * runs afterwards.
		 */
		private String svgFilePath = null;
		
		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected Long doInBackground(Object... params) {
			Shape shape = (Shape) params[0];
			ArrayList<Shape> shapes = new ArrayList<Shape>();
			shapes.add(shape);

			long currentTime = System.currentTimeMillis();
			String svgFilename = "cutoutCam_" + currentTime + ".svg";
			
			svgFilePath = savePathsToSvg(svgFilename, shapes);

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (listener != null) {
				listener.onSvgSaved(svgFilePath);
			}
		}
	}

	private String savePathsToSvg(String filename, ArrayList<Shape> _shapes) {
		String path = null;
		
		try {
			String dir = Globals.getCompositionDirectoryPath();
			String svgDirPath = dir + "svg/";

			File svgDir = new File(svgDirPath);
			svgDir.mkdirs();
			
			path = svgDirPath + filename;
			FileOutputStream out = new FileOutputStream(path);

			PrintStream printStream = new PrintStream(out);

			String svg = exportToSvg(_shapes);

			printStream.print(svg);
			printStream.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return path;
	}

	/**
	 * A shape with an empty path list adds nothing, so a lone empty shape yields only the outer
	 * svg element.
	 */
	private String exportToSvg(ArrayList<Shape> _shapes) {
		String string = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
		string += "<!-- Generator: CutoutCam  -->\n";
		string += "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n";

		string += "<svg version=\"1.1\" id=\"Layer_1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" x=\"0px\" y=\"0px\">\n";

		for (Shape shape : _shapes) {
			if (shape.getPaths().size() > 0) {
				string += "  <svg>";
				for (CutoutPath path : shape.getPaths())
				{
					string += "    " + exportSvgPath(path) + "\n";
				}
				string += "  </svg>\n";
			}
		}

		string += "</svg>";

		return string;
	}

	/**
	 * The first point becomes M x,y and each later point a cubic curve C x1,y1 x2,y2 x,y; z closes
	 * the outline. Two points give e.g. "M1,2 C3,4 5,6 7,8z".
	 */
	private String exportSvgPath(CutoutPath _path)
	{
		int i = 0;
		String string = "    <path class=\"path\" d=\"";
		for (CutoutPoint point : _path.getPoints())
		{
			if (i == 0)
			{
				string += "M" + point.x + "," + point.y;
			}
			else
			{
				string += " C" + point.x1 + "," + point.y1 + " " + point.x2 + "," + point.y2 + " " + point.x + "," + point.y;
			}
			i++;
		}
		string += "z\"/>";

		return string;
	}

	public interface OnSvgSavedListener {
		public void onSvgSaved(String svgPath);
	}
}
