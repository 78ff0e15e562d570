/*
 * Thread that copies the reader's load progress into progress[0] about every 100 ms, until it
 * reaches 1.
 */
package org.galteza.pdf2;

class ProgressPoller extends Thread {
    final float[] progress;
    final PDFReader reader;

    ProgressPoller(PDFReader reader, float[] progress) {
        this.reader = reader;
        this.progress = progress;
    }

    @Override
    public void run() {
        while ((progress[0] = reader.loadProgress.get()) < 1.0f) {
            // An interruption only cuts one sleep short and does not end the loop.
            try { sleep(100); } catch (InterruptedException e) { }
        }
    }
}
