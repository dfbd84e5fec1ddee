package net.dorlavia.task;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Downloads an XML document off the UI thread and parses it into a DOM without fetching external
 * DTDs. The listener is called on the UI thread.
 */
public class XmlFeedLoader {
	private final String mimeType;

	public XmlFeedLoader(String _mimeType) {
		mimeType = _mimeType;
	}

	public void execute(final String url, final FeedLoadingListener listener) {
		new AsyncTask<Void, Void, Document>() {
			private Exception exception = null;

			@Override
			protected Document doInBackground(Void... voids) {
				try {
					return load(url);
				}
				catch (Exception e) {
					exception = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Document document) {
				if (exception != null) {
					listener.exceptionOccured(exception);
				}
				else {
					listener.loadingFinished(document);
				}
			}
		}.execute();
	}

	private Document load(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Accept", mimeType);
		try {
			InputStream in = connection.getInputStream();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// A DOCTYPE naming an external DTD (as SVG files have) is not fetched.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e) {
				// parsers without this feature do not load external DTDs
			}
			return factory.newDocumentBuilder().parse(in);
		}
		finally {
			connection.disconnect();
		}
	}

	public interface FeedLoadingListener {
		public void loadingFinished(Document _feed);

		public void exceptionOccured(Exception exception);
	}
}
