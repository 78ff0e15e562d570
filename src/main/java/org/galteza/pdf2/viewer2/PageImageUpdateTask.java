/*
 * Runnable that stores one rendered image and its composite into a component's per-slot
 * client-property arrays, then revalidates the component and repaints its panel.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Composite;
import java.awt.image.BufferedImage;

class PageImageUpdateTask implements Runnable {
    final BufferedImage image;
    final Composite composite;
    final PagePanel.PageImageLoader.PageImageLoadBatch batch;

    PageImageUpdateTask(PagePanel.PageImageLoader.PageImageLoadBatch batch, BufferedImage image, Composite composite) {
        this.batch = batch;
        this.image = image;
        this.composite = composite;
    }

    public void run() {
        // Put the result of the rendering in the image array
        batch.loader.panel.updateImageArrays(batch.component);
        BufferedImage[] viewportimages = (BufferedImage[]) batch.component.getClientProperty("images");
        Composite[]     viewportcomps = (Composite[]) batch.component.getClientProperty("imagecomposites");
        viewportimages[batch.index] = this.image;
        viewportcomps[batch.index] = this.composite;
        batch.component.revalidate();
        batch.loader.panel.repaint();
    }
}
