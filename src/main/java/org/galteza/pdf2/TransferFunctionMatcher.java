/*
 * Matcher that selects ExtGState dictionaries whose transfer function the given feature
 * recognizes; every other resource type is rejected.
 */
package org.galteza.pdf2;

class TransferFunctionMatcher implements OutputProfile.Feature.ResourceMatcher {

	final OutputProfile.Feature.TransferFunctionFeature feature;

	TransferFunctionMatcher(OutputProfile.Feature.TransferFunctionFeature feature){
		this.feature = feature;
	}

	public boolean match(String type, String name, PDFObject value){
		if(type.equals("ExtGState") && value instanceof PdfTypedDictionary){
			PdfTypedDictionary ext = (PdfTypedDictionary)value;
			// TR2 is tested first and TR only if TR2 does not match, so either entry is enough to
			// select the state.
			return feature.matches(ext.get("TR2")) || feature.matches(ext.get("TR"));
		} else
			return false;
    }
    
}
