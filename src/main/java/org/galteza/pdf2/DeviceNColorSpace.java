/*
 * Represents a PDF DeviceN color space as an AWT ColorSpace whose components are named colorants.
 * Colors leave this space by running the tint transform to get a value in the alternate space,
 * then asking that space for RGB or CIEXYZ; toRGB and toCIEXYZ both go through toFallback.
 * Converting into this space, or remapping it, throws UnsupportedOperationException.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.util.Arrays;

import org.galteza.util.graphics.SeparationColorSpace;

public class DeviceNColorSpace extends ColorSpace implements SeparationColorSpace {
    private final ColorSpace alternateSpace;
    private final String[] colorantNames;
    private final PDFFunction tintTransform;
    private final FunctionFactory converter;

    DeviceNColorSpace(String[] colorantNames,ColorSpace alternateSpace,PDFFunction tintTransform) {
        // The AWT type follows the colorant count. One colorant uses TYPE_XYZ because there is no
        // one-component CLR type, ten to fifteen use TYPE_ACLR to TYPE_FCLR, and any count above
        // 15 uses TYPE_FCLR too, while the real count is still passed as the component number.
        super(colorantNames.length==1 ? TYPE_XYZ :
              colorantNames.length==2 ? TYPE_2CLR :
              colorantNames.length==3 ? TYPE_3CLR :
              colorantNames.length==4 ? TYPE_4CLR :
              colorantNames.length==5 ? TYPE_5CLR :
              colorantNames.length==6 ? TYPE_6CLR :
              colorantNames.length==7 ? TYPE_7CLR :
              colorantNames.length==8 ? TYPE_8CLR :
              colorantNames.length==9 ? TYPE_9CLR :
              colorantNames.length==10 ? TYPE_ACLR :
              colorantNames.length==11 ? TYPE_BCLR :
              colorantNames.length==12 ? TYPE_CCLR :
              colorantNames.length==13 ? TYPE_DCLR :
              colorantNames.length==14 ? TYPE_ECLR :
              TYPE_FCLR, colorantNames.length);
        this.colorantNames = colorantNames;
        this.alternateSpace = alternateSpace;
        this.tintTransform = tintTransform;
        // The evaluator built here from the tint transform is what toFallback runs and what equals
        // compares; tintTransform itself is only handed out by getTintTransform.
        converter = FunctionFactory.getInstance(tintTransform);
    }
  
    public String getName(int i) {
        return colorantNames[i];
    }
  
    public int getNumComponents() {
        return colorantNames.length;
    }

    PDFFunction getTintTransform() {
        return tintTransform;
    }

    public ColorSpace getFallbackColorSpace() {
        return alternateSpace;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString()+"[");
        for (int i=0;i<colorantNames.length;i++)
            b.append(getName(i)+(i==colorantNames.length-1 ? ']' : ' '));
        return b.toString();
    }
  
    public float[] toFallback(float[] colorvalue) {
        // The output array is sized by the alternate space, for example three values for an RGB
        // alternate, and the tint function fills it from the input tints.
        float[] alternatevalue = new float[alternateSpace.getNumComponents()];
        converter.evaluate(colorvalue,alternatevalue);
        // Lab results are normalized in place by LabColorSpace before they are returned or passed
        // on.
        if (alternateSpace instanceof LabColorSpace)
            ((LabColorSpace)alternateSpace).normalize(alternatevalue);
        return alternatevalue;
    }
  
    public float[] toRGB(float[] colorvalue) {
        return alternateSpace.toRGB(toFallback(colorvalue));
    }

    public float[] toCIEXYZ(float[] colorvalue) {
        return alternateSpace.toCIEXYZ(toFallback(colorvalue));
    }

    public float[] fromRGB(float[] rgbvalue) {
        throw new UnsupportedOperationException("Can't convert from RGB to Device"+getNumComponents());
    }
  
    public float[] fromCIEXYZ(float[] colorvalue) {
        throw new UnsupportedOperationException("Can't convert from CIEXYZ to Device"+getNumComponents());
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof DeviceNColorSpace) {
            DeviceNColorSpace x = (DeviceNColorSpace)o;
            // Two spaces are equal when their name arrays match element by element, their
            // alternate spaces are equal and their converters are equal.
            return Arrays.equals(colorantNames, x.colorantNames)
                && alternateSpace.equals(x.alternateSpace)
                && converter.equals(x.converter);
        }
        return false;
    }

    public int hashCode() {
        // XOR ignores the order of the names, and a null name adds nothing. Two equal names cancel
        // each other, so the names A and A give the same hash as the alternate space alone.
        int x = alternateSpace.hashCode();
        for (int i=0;i<colorantNames.length;i++)
            x ^= colorantNames[i]==null ? 0 : colorantNames[i].hashCode();
        return x;
    }

    public DeviceNColorSpace remap(ColorSpace baseColorSpace) {
        throw new UnsupportedOperationException("Can't remap Device-"+getNumComponents()+" ColorSpace");
    }
}
