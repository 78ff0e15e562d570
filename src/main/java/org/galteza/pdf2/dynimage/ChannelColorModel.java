package org.galteza.pdf2.dynimage;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

/**
 * The ColorModel of a {@link ChannelImage}: one channel per component of the color space,
 * plus a non-premultiplied alpha channel.
 */
class ChannelColorModel extends ComponentColorModel {

    /**
     * @param cs the color space
     * @param bits the bits of each channel, alpha last, or null for 8 bits each
     */
    ChannelColorModel(ColorSpace cs, int[] bits) {
        super(cs instanceof ChannelImage.ChannelColorSpace ? cs : new ChannelImage.ChannelColorSpace(cs),
              bits != null ? bits : eightBits(cs.getNumComponents() + 1), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
    }

    private static int[] eightBits(int n) {
        int[] b = new int[n];
        for (int i=0;i<n;i++) {
            b[i] = 8;
        }
        return b;
    }
}
