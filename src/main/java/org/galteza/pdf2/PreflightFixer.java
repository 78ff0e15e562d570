package org.galteza.pdf2;

import java.awt.color.ColorSpace;

/**
 * Holds only the Resources contract used when fixing preflight defects.
 */
class PreflightFixer {

	/**
	 * The resources available when fixing preflight defects.
	 */
	public interface Resources {
	    public PDFFont getFont(String name);
	    public ColorSpace getDefaultGray();
	    public ColorSpace getDefaultRGB();
	    public ColorSpace getDefaultCMYK();
	}
}
