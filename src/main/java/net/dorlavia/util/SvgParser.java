/*
 * Converts SVG shape definitions from a DOM node into a Shape built of CutoutPaths.
 * createShapeFromSvgNode reads the node's attributes and walks its direct children, handing each
 * path element's d string to createPathFromSvgPath and each polygon's points list to
 * createPathFromPolygonNode. The path parser carries a current point and the previous second
 * control point from command to command, so relative and smooth-curve commands resolve to absolute
 * coordinates.
 */
package net.dorlavia.util;

import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.data.Shape;

import org.w3c.dom.Node;

public class SvgParser {

  /**
   * Creates a new path object from a Svg path string.
   * 
   * @param svgPath
   *          the string of the path of the Svg "path" object.
   * @return CutoutPath representation.
   */
  private static CutoutPath createPathFromSvgPath(String svgPath) {
    // Handles M, Z, L, H, V, C and S in either case; any other character is consumed with no
    // effect, and each command letter reads exactly one set of coordinates.
    int n = svgPath.length();

    SvgParserHelper ph = new SvgParserHelper(svgPath, 0);
    ph.skipWhitespace();

    // The first subpath closed by Z becomes mainPath and later closed ones are attached to it as
    // subtractive paths; subpaths never closed are dropped, so the result is null when there is no
    // Z.
    CutoutPath mainPath = null;
    CutoutPath path = null;
    float lastX = 0;
    float lastY = 0;
    // Second control point of the previous curve, used by S; after a non-curve command it is reset
    // to the current point.
    float lastX1 = 0;
    float lastY1 = 0;

    while (ph.pos < n) {
      final char cmd = svgPath.charAt(ph.pos);
      ph.advance();

      boolean wasCurve = false;
      float x1, y1, x2, y2, x, y;
      switch (cmd) {
      case 'M':
      case 'm':
        path = new CutoutPath();
        x = ph.nextFloat();
        y = ph.nextFloat();
        if (cmd == 'm') {
          // Relative coordinates are offsets from the current point; e.g. current point (10, 5)
          // and m 2 3 start the subpath at (12, 8).
          path.addPoint(new CutoutPoint(lastX + x, lastY + y, true), false);
          lastX += x;
          lastY += y;
        } else {
          path.addPoint(new CutoutPoint(x, y, true), false);
          lastX = x;
          lastY = y;
        }
        break;

      case 'Z':
      case 'z':
        path.setClosed();
        // The current point goes back to the start of the closed subpath.
        lastX = path.getFirstPoint().x;
        lastY = path.getFirstPoint().y;

        if (mainPath == null) {
          mainPath = path;
        } else {
          mainPath.addSubtractivePath(path);
        }
        break;

      case 'L':
      case 'l':
        x = ph.nextFloat();
        y = ph.nextFloat();
        if (cmd == 'l') {
          path.addPoint(new CutoutPoint(lastX + x, lastY + y, true), false);
          lastX += x;
          lastY += y;
        } else {
          path.addPoint(new CutoutPoint(x, y, true), false);
          lastX = x;
          lastY = y;
        }
        break;
      case 'H':
      case 'h':
        x = ph.nextFloat();
        if (cmd == 'h') {
          path.addPoint(new CutoutPoint(lastX + x, lastY, true), false);
          lastX += x;
        } else {
          path.addPoint(new CutoutPoint(x, lastY, true), false);
          lastX = x;
        }
        break;
      case 'V':
      case 'v':
        y = ph.nextFloat();
        if (cmd == 'v') {
          path.addPoint(new CutoutPoint(lastX, lastY + y, true), false);
          lastY += y;
        } else {
          path.addPoint(new CutoutPoint(lastX, y, true), false);
          lastY = y;
        }
        break;
      case 'C':
      case 'c':
        wasCurve = true;
        x1 = ph.nextFloat();
        y1 = ph.nextFloat();
        x2 = ph.nextFloat();
        y2 = ph.nextFloat();
        x = ph.nextFloat();
        y = ph.nextFloat();
        // For c all three pairs are offsets from the segment's start point, not from each other.
        if (cmd == 'c') {
          x1 += lastX;
          x2 += lastX;
          x += lastX;
          y1 += lastY;
          y2 += lastY;
          y += lastY;
        }
        CutoutPoint sp = new CutoutPoint(x, y);
        sp.x1 = x1;
        sp.y1 = y1;
        sp.x2 = x2;
        sp.y2 = y2;
        // The curve's control points are stored on its end point, the layout transformPath reads
        // for a cubic segment.
        path.addPoint(sp, false);
        path.setSmoothingEnabled(true);

        lastX1 = x2;
        lastY1 = y2;
        lastX = x;
        lastY = y;
        break;
      case 'S':
      case 's':
        wasCurve = true;
        x2 = ph.nextFloat();
        y2 = ph.nextFloat();
        x = ph.nextFloat();
        y = ph.nextFloat();
        if (cmd == 's') {
          x2 += lastX;
          x += lastX;
          y2 += lastY;
          y += lastY;
        }
        // Reflects the previous second control point through the current point; e.g. current x 10
        // and previous x2 6 give x1 = 14, and after a non-curve command the reflection is the
        // current point itself.
        x1 = 2 * lastX - lastX1;
        y1 = 2 * lastY - lastY1;

        sp = new CutoutPoint(x, y);
        sp.x1 = x1;
        sp.y1 = y1;
        sp.x2 = x2;
        sp.y2 = y2;
        path.addPoint(sp, false);
        path.setSmoothingEnabled(true);

        lastX1 = x2;
        lastY1 = y2;
        lastX = x;
        lastY = y;
        break;
      }
      if (!wasCurve) {
        lastX1 = lastX;
        lastY1 = lastY;
      }

      ph.skipWhitespace();
    }
    return mainPath;
  }

  public static Shape createShapeFromSvgNode(Node svgNode) {
    Shape shape = new Shape();

    // The id attribute is required; without it getNamedItem returns null and this line throws.
    String identifier = svgNode.getAttributes().getNamedItem("id").getTextContent();
    shape.setHash(identifier);

    // Any class value containing the substring pro marks the shape as pro-only.
    if (svgNode.getAttributes().getNamedItem("class") != null 
    		&& svgNode.getAttributes().getNamedItem("class").getTextContent().contains("pro")) {
      shape.setProVersionOnly(true);
    }
    
    if (svgNode.getAttributes().getNamedItem("title") != null) {
    	shape.setTitle(svgNode.getAttributes().getNamedItem("title").getTextContent());
    }
    
    if (svgNode.getAttributes().getNamedItem("backgroundColor") != null) {
      shape.setBackgroundColor(svgNode.getAttributes().getNamedItem("backgroundColor").getTextContent());
    }

    for (int i = 0; i < svgNode.getChildNodes().getLength(); i++) {
      Node pathNode = svgNode.getChildNodes().item(i);
      if (pathNode.getNodeName().equals("path")) {
        String svgPathString = pathNode.getAttributes().getNamedItem("d").getTextContent();
        shape.addPath(createPathFromSvgPath(svgPathString));
      } else if (pathNode.getNodeName().equals("polygon")) {
        try {
          shape.addPath(createPathFromPolygonNode(pathNode, identifier));
        } catch (SvgParsingException e) {
          e.printStackTrace();
        }
      }
    }

    return shape;
  }

  /**
   * Create a CutoutPath object from classic polygon node.
   * 
   * @param pathNode
   * @param identifier
   *          for error logging
   * @return CutoutPath
   * @throws SvgParsingException
   *           if the point string doesn't contain properly formatted points.
   */
  private static CutoutPath createPathFromPolygonNode(Node pathNode, String identifier) throws SvgParsingException {
    CutoutPath path = new CutoutPath();
    int i = 0;
    try {
      // Tabs are removed and double spaces halved once, and empty pieces left by longer space runs
      // are skipped below; each piece must be x,y, e.g. 0,0 10,0 10,10 gives a closed three-point
      // path.
      String[] pathSegments = pathNode.getAttributes().getNamedItem("points").getTextContent()
          .replace("\t", "").replace("  ", " ").split(" ");
      for (String pathSegment : pathSegments) {
        if (!pathSegment.equals("")) {
          CutoutPoint p = new CutoutPoint();
          String[] pointInfos = pathSegment.trim().split(",");
          p.x = Float.parseFloat(pointInfos[0]);
          p.y = Float.parseFloat(pointInfos[1]);
          path.addPoint(p, false);
          i++;
        }
      }
      path.setClosed();
    } catch (Exception e) {
      // Any failure, such as a missing points attribute, a missing comma or a bad number, becomes
      // this exception naming the 1-based point being parsed.
      throw new SvgParsingException("Error while parsing point #" + (i + 1) + ". Shape: " + identifier);
    }

    return path;
  }

}
