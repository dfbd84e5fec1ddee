/*
 * Checked exception for polygon point data that cannot be parsed, carrying only a message.
 */
package net.dorlavia.util;

public class SvgParsingException extends Exception {

	private static final long serialVersionUID = 5785564729809295157L;

	public SvgParsingException(String detailMessage) {
		super(detailMessage);
	}

}
