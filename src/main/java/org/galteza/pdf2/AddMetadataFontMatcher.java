/*
 * Resource matcher for the metadata feature that accepts a resource only when its value is a
 * PDFFont, whatever its type or name.
 */
package org.galteza.pdf2;

class AddMetadataFontMatcher implements OutputProfile.Feature.ResourceMatcher {

	final AddMetadataFeature feature;

	AddMetadataFontMatcher(AddMetadataFeature feature){
		this.feature = feature;
	}


	public boolean match(String type, String name, PDFObject value){
		return value instanceof PDFFont;
    }
    
}
