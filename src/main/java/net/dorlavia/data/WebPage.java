package net.dorlavia.data;

import java.io.Serializable;

public class WebPage implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 73453247L;

	private String mUrl;
	private String mCacheSetting;
	
	/**
	 * Both values are stored as given; null is accepted.
	 */
	public WebPage(String _url, String _cacheSetting) {
		this.mUrl = _url;
		this.mCacheSetting = _cacheSetting;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * @param mUrl the url to set
	 */
	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	/**
	 * @return the cacheSetting
	 */
	public String getCacheSetting() {
		return mCacheSetting;
	}

	/**
	 * @param mCacheSetting the cacheSetting to set
	 */
	public void setCacheSetting(String mCacheSetting) {
		this.mCacheSetting = mCacheSetting;
	}
}
