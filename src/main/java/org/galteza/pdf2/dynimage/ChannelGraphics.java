/*
 * A Graphics2D wrapper for drawing on a ChannelImage. create() wraps the copy again, so derived
 * graphics keep the same behaviour. Composites pass through AdobeComposite.deriveSubtractive,
 * which is told whether the image's color space is subtractive. Setting a font is refused.
 */
package org.galteza.pdf2.dynimage;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.galteza.util.AdobeComposite;
import org.galteza.util.GraphicsWrapper;

class ChannelGraphics extends GraphicsWrapper {

	final ChannelImage channels;

	ChannelGraphics(Graphics2D g, ChannelImage channels) {
		super(g);
		this.channels = channels;
	}

	@Override
	public Graphics2D create() {
		return new ChannelGraphics((Graphics2D)getWrappedGraphics().create(), channels);
	}

	@Override
	public void setFont(Font font) {
		// Always throws, so text cannot be set up through this wrapper.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setComposite(Composite c) {
		// Assumes the image's color space is a ChannelColorSpace; any other space fails this cast.
		ChannelImage.ChannelColorSpace cs = (ChannelImage.ChannelColorSpace)channels.getColorModel().getColorSpace();
		boolean sub = !cs.isAdditive();
		super.setComposite(AdobeComposite.deriveSubtractive(c, sub));
	}

	// Nicer debugging
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ChannelGraphics@"+Integer.toHexString(hashCode()));
		sb.append("{img="+channels+" parent="+g+"}");
		return sb.toString();
	}

	/**
	 * Sets the paint to a solid color.
	 *
	 * @param paint the Color to paint solid color
	 */
	public final void setColor(Color paint) {
		// Colors go through setPaint, so a solid color follows the same path as any other paint.
		setPaint(paint);
	}

	public final void fillRect(int x, int y, int width, int height) {
		// Integer rectangles are filled as a Shape through fill, not through the wrapped fillRect.
		fill(new Rectangle(x,y, width, height));
	}

}
