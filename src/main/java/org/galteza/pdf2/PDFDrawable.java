package org.galteza.pdf2;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.Map;

/**
 * An interface describing a "graphics context" onto which a PDF document may be drawn.
 */
public interface PDFDrawable {

	void flush();

	void rawWrite(String data);

	/**
	 * Set the {@link PDFStyle PDFStyle} used for drawing shapes in
	 * the current graphics context.
	 */
	void setStyle(PDFStyle style);

	/**
	 * Draw a line from x1,y1 to x2,y2.
	 */
	void drawLine(float x1, float y1, float x2, float y2);

	/**
	 * Rectangles and ellipses take a corner plus width and height; circles take a centre and
	 * radius.
	 */
	void drawRectangle(float x, float y, float width, float height);
	void drawRoundedRectangle(float x, float y, float width, float height, float cornerRadius);
	void drawPolygon(float[] x, float[] y);
	void drawCircle(float cx, float cy, float radius);
	void drawEllipse(float x, float y, float width, float height);
	void drawEllipseArc(float x, float y, float width, float height, float angle1, float angle2);
	void drawCircleArc(float cx, float cy, float radius, float angle1, float angle2);
	void drawShape(Shape shape);
	void drawGlyphVector(PDFGlyphVector glyphVector, float x, float y);

	void clipRectangle(float x, float y, float width, float height);
	void clipRoundedRectangle(float x, float y, float width, float height, float cornerRadius);
	void clipPolygon(float[] x, float[] y);
	void clipEllipse(float x, float y, float width, float height);
	void clipCircle(float cx, float cy, float radius);
	void clipShape(Shape shape);

	/**
	 * Path calls build up a path that is only used once pathPaint, pathClipAndPaint or pathClip is
	 * called; pathCancel discards it.
	 */
	void pathMove(float cx, float cy);
	boolean pathLine(float cx, float cy);
	boolean pathBezier(float c1x, float c1y, float c2x, float c2y, float px, float py);
	boolean pathArc(float control1, float control2, float width, float height);
	boolean pathShape(Shape shape);
	void pathClose();
	void pathCancel();

	void pathPaint();	// paint along current path
	void pathClipAndPaint(); // clip to (and paint along) current path
	void pathClip(); // clip to current path

	/**
	 * Pair each save with a restore.
	 */
	void save();
	void restore();
	void rotate(float x, float y, double angle);
	void transform(AffineTransform matrix);
	void transform(double m00, double m01, double m02, double m10, double m11, double m12);
	void drawImage(PDFImage image, float x, float y, float width, float height);
	void drawCanvas(PDFCanvas canvas, float x, float y, float width, float height);

	/**
	 * Pair each beginTag with an endTag.
	 */
	void beginTag(String tagname, Map<String,Object> params);
	void endTag();
	void drawLayoutBox(LayoutBox element, float width, float height);
	void setMetaData(String text);

}
