/*
 * Image observer that wakes threads waiting on the PDFImage's monitor once both width and height
 * are known, or on error or abort.
 */
package org.galteza.pdf2;

import java.awt.Image;
import java.awt.image.ImageObserver;

class ImageLoadObserver implements ImageObserver {

  final PDFImage image;
  final boolean[] error;

  ImageLoadObserver(PDFImage image, boolean[] error){
    this.image = image;
    this.error = error;
  }

  public boolean imageUpdate(Image i, int infoflags, int x, int y, int width, int height){
    if((infoflags & (ImageObserver.WIDTH|ImageObserver.HEIGHT))==(ImageObserver.WIDTH|ImageObserver.HEIGHT)){
			synchronized(image) {
				image.notify();
			}
      return true;
    } else if((infoflags & (ImageObserver.ERROR|ImageObserver.ABORT))!=0){
      // The shared one-element flag is set before the notify, so the woken waiter can tell a
      // failure from a normal wake-up.
      error[0] = true;
			synchronized(image) {
				image.notify();
			}
      return true;
    } else {
			// Other updates, such as only one dimension known, leave waiters asleep.
			return false;
		}
  }

}
