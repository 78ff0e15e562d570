/*
 * A GraphicsConfiguration that makes ChannelImages. It is built either from a ColorSpace, using
 * instances from forColorSpace, or from an existing surface image. In surface mode it reports the
 * surface's size and color model. Otherwise it reports an empty bounds and a new ChannelColorModel
 * for its color space on each call. Only translucent transparency is accepted. Volatile images,
 * the device and the capability queries all throw UnsupportedOperationException, and both
 * transforms are the identity.
 */
package org.galteza.pdf2.dynimage;

import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;

import org.galteza.pdf2.CMYKColorSpace;

/**
 * A {@link GraphicsConfiguration} that creates {@link ChannelImage}s of a
 * specific {@link ColorSpace}.
 */
public class ChannelGraphicsConfiguration extends GraphicsConfiguration {

	/**
	 * Created lazily, one per recognised color space. The synchronized static method guards these
	 * fields.
	 */
	private static ChannelGraphicsConfiguration cmykInstance, rgbInstance, blackInstance;

	/**
	 * Return a ChannelGraphicsConfiguration for the given {@link ColorSpace}.
	 * If the colorspace is {@link CMYKColorSpace#getInstance()}, the ColorSpace of
	 * {@link Color#red} or that of {@link CMYKColorSpace#BLACK0}, then a shared
	 * instance is returned
	 */
	public static synchronized ChannelGraphicsConfiguration forColorSpace(ColorSpace cs) {
		if (cs == null)
			throw new IllegalArgumentException("ColorSpace is null");
		// The spaces are matched by identity, so an equal but distinct ColorSpace object is not
		// shared.
		if (cs == CMYKColorSpace.getInstance()) {
			if (cmykInstance == null)
				cmykInstance = new ChannelGraphicsConfiguration(cs);
			return cmykInstance;
		}
		if (cs == java.awt.Color.red.getColorSpace()) {
			if (rgbInstance == null)
				rgbInstance = new ChannelGraphicsConfiguration(cs);
			return rgbInstance;
		}
		if (cs == CMYKColorSpace.BLACK0.getColorSpace()) {
			if (blackInstance == null)
				blackInstance = new ChannelGraphicsConfiguration(cs);
			return blackInstance;
		}
		// Any other color space gets a new, unshared configuration on each call.
		return new ChannelGraphicsConfiguration(cs);
	}

	/**
	 * Each constructor sets one of these two fields and leaves the other null. A non-null surface
	 * selects surface mode throughout the class.
	 */
	private final ColorSpace colorSpace;
	private final ChannelImage surface;

	private ChannelGraphicsConfiguration(ColorSpace cs) {
		this.colorSpace = cs;
		this.surface = null;
	}

	ChannelGraphicsConfiguration(ChannelImage surface) {
		this.surface = surface;
		this.colorSpace = null;
	}

	@Override
	public BufferedImage createCompatibleImage(int width, int height) {
		// The color space comes from getColorModel, so in surface mode new images use the
		// surface's space.
		return new ChannelImage(getColorModel().getColorSpace(), width, height);
	}

	@Override
	public BufferedImage createCompatibleImage(int width, int height, int transparency) {
		// Any transparency other than TRANSLUCENT throws; translucent requests get the same image
		// as the two-argument form.
		if (transparency != Transparency.TRANSLUCENT)
			throw new UnsupportedOperationException("Only translucent images supported");
		return createCompatibleImage(width, height);
	}

	@Override
	public VolatileImage createCompatibleVolatileImage(int width, int height) {
		throw new UnsupportedOperationException("No VolatileImage support");
	}

	@Override
	public VolatileImage createCompatibleVolatileImage(int width, int height, int transparency) {
		throw new UnsupportedOperationException("No VolatileImage support");
	}

	@Override
	public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps) {
		throw new UnsupportedOperationException("No VolatileImage support");
	}

	@Override
	public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps, int transparency) {
		throw new UnsupportedOperationException("No VolatileImage support");
	}

	@Override
	public Rectangle getBounds() {
		if (surface != null)
			return new Rectangle(0, 0, surface.getWidth(), surface.getHeight());
		// With no surface, the bounds are a rectangle at the origin with zero width and height.
		return new Rectangle();
	}

	@Override
	public BufferCapabilities getBufferCapabilities() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ColorModel getColorModel() {
		if (surface != null)
			return surface.getColorModel();
		// Builds a new ChannelColorModel on each call, with null as its second argument.
		return new ChannelColorModel(colorSpace, null);
	}

	@Override
	public ColorModel getColorModel(int transparency) {
		// Same rule as createCompatibleImage: any transparency other than TRANSLUCENT is rejected.
		if (transparency != Transparency.TRANSLUCENT)
			throw new UnsupportedOperationException("Only translucency supported");
		return getColorModel();
	}

	@Override
	public AffineTransform getDefaultTransform() {
		// The identity transform means no device scaling is applied to drawing in this
		// configuration.
		return new AffineTransform();
	}

	@Override
	public GraphicsDevice getDevice() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ImageCapabilities getImageCapabilities() {
		throw new UnsupportedOperationException();
	}

	@Override
	public AffineTransform getNormalizingTransform() {
		return new AffineTransform();
	}

	@Override
	public boolean isTranslucencyCapable() {
		// Matches the TRANSLUCENT-only checks above.
		return true;
	}

}
