package net.dorlavia.util;

/**
 * Reads the numbers of SVG path data. Numbers may be separated by whitespace, a comma or nothing:
 * "10-5.5,3e1" gives 10, -5.5 and 30, and ".5.5" gives 0.5 and 0.5.
 */
public class SvgParserHelper {
  private final String s;
  private final int n;
  public int pos;

  public SvgParserHelper(String s, int pos) {
    this.s = s;
    this.pos = pos;
    n = s.length();
  }

  public void advance() {
    pos++;
  }

  public void skipWhitespace() {
    while (pos < n && Character.isWhitespace(s.charAt(pos))) {
      pos++;
    }
  }

  private void skipNumberSeparator() {
    skipWhitespace();
    if (pos < n && s.charAt(pos) == ',') {
      pos++;
      skipWhitespace();
    }
  }

  /**
   * Reads the next number and the separator after it; pos is then on the next number or command.
   */
  public float nextFloat() {
    skipNumberSeparator();
    int start = pos;
    if (pos < n && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
      pos++;
    }
    skipDigits();
    if (pos < n && s.charAt(pos) == '.') {
      pos++;
      skipDigits();
    }
    if (pos < n && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
      int e = pos + 1;
      if (e < n && (s.charAt(e) == '-' || s.charAt(e) == '+')) {
        e++;
      }
      if (e < n && Character.isDigit(s.charAt(e))) {
        pos = e;
        skipDigits();
      }
    }
    float f = Float.parseFloat(s.substring(start, pos));
    skipNumberSeparator();
    return f;
  }

  private void skipDigits() {
    while (pos < n && Character.isDigit(s.charAt(pos))) {
      pos++;
    }
  }
}
