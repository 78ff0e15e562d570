/*
 * Matcher for the CIDSet-removal feature that accepts any PDFFont value; the feature itself then
 * keeps only Type0 fonts.
 */
package org.galteza.pdf2;

class RemoveCidSetFontMatcher implements OutputProfile.Feature.ResourceMatcher {

	final RemoveCidSetFeature feature;

	RemoveCidSetFontMatcher(RemoveCidSetFeature feature){
		this.feature = feature;
	}

	public boolean match(String type, String name, PDFObject value){
		return value instanceof PDFFont;
    }
    
}
