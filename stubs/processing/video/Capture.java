// Stands in for a camera (Processing's video library): shows a picture file as every frame.
// The file is the system property capture.image, or stubs/camera.png.
package processing.video;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {
  PImage picture; // the frame every read() shows
  boolean started;

  public Capture(PApplet parent, int width, int height) {
    super(width, height, RGB);
    picture = parent.loadImage(System.getProperty("capture.image", "stubs/camera.png"));
    picture.resize(width, height);
  }

  public void start() {
    started = true;
  }

  /**
   * True once started, even with no new frame.
   */
  public boolean available() {
    return started;
  }

  public void read() {
    picture.loadPixels();
    System.arraycopy(picture.pixels, 0, pixels, 0, pixels.length);
  }
}
