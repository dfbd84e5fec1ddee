/*
 * Maps cutout outlines through an Android Matrix, either into a drawable Path or into transformed
 * copies of the cutout data. transformPath turns a CutoutPath's points into moveTo, lineTo and
 * cubicTo calls, and recurses into subtractive paths so they become extra contours of the same
 * Path. transformShape and cloneAndTransformPath rebuild the data model instead, sending each
 * point through transformPoint.
 */
package net.dorlavia.util;

import android.graphics.Matrix;
import android.graphics.Path;

import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.data.Shape;

public class CG {

  public static Path transformPath(CutoutPath path, Matrix m) {
    return transformPath(path, m, new Path());
  }

  /**
   * Appends to the given Path and does not clear it, which is how the recursive calls for
   * subtractive paths add their contours beside the outer one.
   */
  public static Path transformPath(CutoutPath path, Matrix m, Path p) {
    int pointNum = path.getPoints().size();

    // Runs one step past the last point and reuses the first point there, so the outline returns
    // to its start; e.g. three points are visited as 0, 1, 2 and then 0 again.
    for (int i = 0; i <= pointNum; i++) {
      CutoutPoint point = null;

      if (i < pointNum) {
        point = path.getPoints().get(i);
      } else {
        point = path.getFirstPoint();
      }

      float coords[] = { point.x, point.y };

      m.mapPoints(coords);

      float x = coords[0];
      float y = coords[1];

      if (i == 0) {
        p.moveTo(x, y);
      } else {
        // On smoothed paths a non-edge point holds the control points of the curve that ends at
        // it, mapped together with the end point.
        if (path.isSmoothingEnabled() && !point.isEdge) {

          coords = new float[6];
          coords[0] = point.x1;
          coords[1] = point.y1;
          coords[2] = point.x2;
          coords[3] = point.y2;
          coords[4] = point.x;
          coords[5] = point.y;

          m.mapPoints(coords);
          p.cubicTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
        } else {
          p.lineTo(x, y);
        }
      }
    }
    if (path.isClosed()) {
      p.close();
    }

    if (path.getSubtractivePaths().size() > 0) {
      for (CutoutPath subtractivePath : path.getSubtractivePaths()) {
        transformPath(subtractivePath, m, p);
      }
    }

    return p;
  }

  public static Shape transformShape(Shape shape, Matrix m) {
    Shape transformedShape = new Shape();

    for (CutoutPath path : shape.getPaths()) {
      transformedShape.addPath(cloneAndTransformPath(path, m));
    }

    return transformedShape;
  }

  public static CutoutPath cloneAndTransformPath(CutoutPath cutoutPath, Matrix m) {
    CutoutPath cp = new CutoutPath();

    for (CutoutPoint p : cutoutPath.getPoints()) {
      cp.addPoint(transformPoint(p, m));
    }
    if (cutoutPath.isClosed()) {
      cp.setClosed();
    }
    cp.setSmoothingEnabled(cutoutPath.isSmoothingEnabled());

    for (CutoutPath subtractivePath : cutoutPath.getSubtractivePaths()) {
      cp.addSubtractivePath(cloneAndTransformPath(subtractivePath, m));
    }

    return cp;
  }

  public static CutoutPoint transformPoint(CutoutPoint p, Matrix m) {
    // mapPoints treats the six values as three x,y pairs; e.g. a matrix translating by (10, 0)
    // moves anchor (1, 2) to (11, 2) and both control points alike.
    float values[] = { p.x1, p.y1, p.x2, p.y2, p.x, p.y };
    m.mapPoints(values);
    CutoutPoint np = new CutoutPoint();
    np.x1 = values[0];
    np.y1 = values[1];
    np.x2 = values[2];
    np.y2 = values[3];
    np.x = values[4];
    np.y = values[5];
    np.isEdge = p.isEdge;
    return np;
  }

}
