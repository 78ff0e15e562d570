/*
 * Forwards every Graphics2D call unchanged to one wrapped Graphics2D held in a final field, so a
 * subclass can override just the calls it wants to change or observe and inherit the rest. The
 * wrapper holds no drawing state of its own: colour, font, clip, transform, hints and composite
 * all live in the wrapped object, and each getter reads them back from it. Calls reach the wrapped
 * object in the order they are made on the wrapper.
 */
package org.galteza.util;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that passes every call on to the Graphics2D it wraps. Subclasses override the
 * calls they change.
 */
public class GraphicsWrapper extends Graphics2D {

    /** The wrapped Graphics2D */
    protected final Graphics2D g;

    /**
     * The wrapped Graphics2D must not be null: it is stored as given and every method dereferences
     * it, so each call would then throw NullPointerException.
     */
    public GraphicsWrapper(Graphics2D g) {
        this.g = g;
    }

    /**
     * Return the wrapped Graphics2D
     */
    public Graphics2D getWrappedGraphics() {
        // Returns the very instance given to the constructor. Drawing on it directly goes around
        // any subclass overrides, but settings changed on it are still seen through the wrapper's
        // getters, since both share the same state.
        return g;
    }

    public void addRenderingHints(Map<?, ?> a) {
        g.addRenderingHints(a);
    }

    public void clearRect(int a, int b, int c, int d) {
        g.clearRect(a, b, c, d);
    }

    public void clip(Shape a) {
        g.clip(a);
    }

    public void clipRect(int a, int b, int c, int d) {
        g.clipRect(a, b, c, d);
    }

    public void copyArea(int a, int b, int c, int d, int e, int f) {
        g.copyArea(a, b, c, d, e, f);
    }

    /**
     * The copy comes from the wrapped object and is not wrapped again, so drawing on it goes
     * straight to that copy and passes by this class and its subclasses.
     */
    public Graphics create() {
        return g.create();
    }

    /**
     * Disposes of the wrapped Graphics2D itself, so neither the wrapper nor any other holder of
     * that object can draw with it afterwards.
     */
    public void dispose() {
        g.dispose();
    }

    public void draw(Shape a) {
        g.draw(a);
    }

    public void drawArc(int a, int b, int c, int d, int e, int f) {
        g.drawArc(a, b, c, d, e, f);
    }

    public void drawGlyphVector(GlyphVector a, float b, float c) {
        g.drawGlyphVector(a, b, c);
    }

    /**
     * Unlike the other drawImage overloads this one returns nothing, matching the Graphics2D
     * signature it overrides.
     */
    public void drawImage(BufferedImage a, BufferedImageOp b, int c, int d) {
        g.drawImage(a, b, c, d);
    }

    public boolean drawImage(Image a, AffineTransform b, ImageObserver c) {
        return g.drawImage(a, b, c);
    }

    public boolean drawImage(Image a, int b, int c, Color d, ImageObserver e) {
        return g.drawImage(a, b, c, d, e);
    }

    public boolean drawImage(Image a, int b, int c, ImageObserver d) {
        return g.drawImage(a, b, c, d);
    }

    /**
     * A parameter named g would hide the field and send the call to the argument instead of the
     * wrapped object, so the seventh parameter here and in the longer overloads below is named g2.
     */
    public boolean drawImage(Image a, int b, int c, int d, int e, Color f, ImageObserver g2) {
        return g.drawImage(a, b, c, d, e, f, g2);
    }

    public boolean drawImage(Image a, int b, int c, int d, int e, ImageObserver f) {
        return g.drawImage(a, b, c, d, e, f);
    }

    public boolean drawImage(Image a, int b, int c, int d, int e, int f, int g2, int h, int i, Color j, ImageObserver k) {
        return g.drawImage(a, b, c, d, e, f, g2, h, i, j, k);
    }

    public boolean drawImage(Image a, int b, int c, int d, int e, int f, int g2, int h, int i, ImageObserver j) {
        return g.drawImage(a, b, c, d, e, f, g2, h, i, j);
    }

    public void drawLine(int a, int b, int c, int d) {
        g.drawLine(a, b, c, d);
    }

    public void drawOval(int a, int b, int c, int d) {
        g.drawOval(a, b, c, d);
    }

    public void drawPolygon(int[] a, int[] b, int c) {
        g.drawPolygon(a, b, c);
    }

    public void drawPolyline(int[] a, int[] b, int c) {
        g.drawPolyline(a, b, c);
    }

    public void drawRenderableImage(RenderableImage a, AffineTransform b) {
        g.drawRenderableImage(a, b);
    }

    public void drawRenderedImage(RenderedImage a, AffineTransform b) {
        g.drawRenderedImage(a, b);
    }

    public void drawRoundRect(int a, int b, int c, int d, int e, int f) {
        g.drawRoundRect(a, b, c, d, e, f);
    }

    public void drawString(AttributedCharacterIterator a, float b, float c) {
        g.drawString(a, b, c);
    }

    public void drawString(AttributedCharacterIterator a, int b, int c) {
        g.drawString(a, b, c);
    }

    public void drawString(String a, float b, float c) {
        g.drawString(a, b, c);
    }

    public void drawString(String a, int b, int c) {
        g.drawString(a, b, c);
    }

    public void fill(Shape a) {
        g.fill(a);
    }

    public void fillArc(int a, int b, int c, int d, int e, int f) {
        g.fillArc(a, b, c, d, e, f);
    }

    public void fillOval(int a, int b, int c, int d) {
        g.fillOval(a, b, c, d);
    }

    public void fillPolygon(int[] a, int[] b, int c) {
        g.fillPolygon(a, b, c);
    }

    public void fillRect(int a, int b, int c, int d) {
        g.fillRect(a, b, c, d);
    }

    public void fillRoundRect(int a, int b, int c, int d, int e, int f) {
        g.fillRoundRect(a, b, c, d, e, f);
    }

    public Color getBackground() {
        return g.getBackground();
    }

    /**
     * Returns whatever clip the wrapped object reports in its current user space, so the result
     * shifts with later calls to translate, scale or setTransform.
     */
    public Shape getClip() {
        return g.getClip();
    }

    public Rectangle getClipBounds() {
        return g.getClipBounds();
    }

    public Color getColor() {
        return g.getColor();
    }

    public Composite getComposite() {
        return g.getComposite();
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return g.getDeviceConfiguration();
    }

    public Font getFont() {
        return g.getFont();
    }

    public FontMetrics getFontMetrics(Font a) {
        return g.getFontMetrics(a);
    }

    public FontRenderContext getFontRenderContext() {
        return g.getFontRenderContext();
    }

    public Paint getPaint() {
        return g.getPaint();
    }

    public Object getRenderingHint(RenderingHints.Key a) {
        return g.getRenderingHint(a);
    }

    public RenderingHints getRenderingHints() {
        return g.getRenderingHints();
    }

    public Stroke getStroke() {
        return g.getStroke();
    }

    public AffineTransform getTransform() {
        return g.getTransform();
    }

    public boolean hit(Rectangle a, Shape b, boolean c) {
        return g.hit(a, b, c);
    }

    public void rotate(double a) {
        g.rotate(a);
    }

    public void rotate(double a, double b, double c) {
        g.rotate(a, b, c);
    }

    public void scale(double a, double b) {
        g.scale(a, b);
    }

    public void setBackground(Color a) {
        g.setBackground(a);
    }

    public void setClip(Shape a) {
        g.setClip(a);
    }

    public void setClip(int a, int b, int c, int d) {
        g.setClip(a, b, c, d);
    }

    /**
     * Under Graphics2D rules setting a colour also replaces the current paint, so setColor and
     * setPaint overwrite each other in the wrapped object.
     */
    public void setColor(Color a) {
        g.setColor(a);
    }

    public void setComposite(Composite a) {
        g.setComposite(a);
    }

    public void setFont(Font a) {
        g.setFont(a);
    }

    public void setPaint(Paint a) {
        g.setPaint(a);
    }

    public void setPaintMode() {
        g.setPaintMode();
    }

    public void setRenderingHint(RenderingHints.Key a, Object b) {
        g.setRenderingHint(a, b);
    }

    public void setRenderingHints(Map<?, ?> a) {
        g.setRenderingHints(a);
    }

    public void setStroke(Stroke a) {
        g.setStroke(a);
    }

    /**
     * setTransform replaces the whole current transform, while transform, translate, rotate, scale
     * and shear compose with it; all of them act on the wrapped object's single transform.
     */
    public void setTransform(AffineTransform a) {
        g.setTransform(a);
    }

    /**
     * XOR mode stays in force in the wrapped object until setPaintMode is called, affecting every
     * later drawing call made through the wrapper.
     */
    public void setXORMode(Color a) {
        g.setXORMode(a);
    }

    public void shear(double a, double b) {
        g.shear(a, b);
    }

    public void transform(AffineTransform a) {
        g.transform(a);
    }

    /**
     * Both translate overloads move the origin of the wrapped object's transform; the int form is
     * the one inherited from Graphics.
     */
    public void translate(double a, double b) {
        g.translate(a, b);
    }

    public void translate(int a, int b) {
        g.translate(a, b);
    }
}
