import static org.junit.jupiter.api.Assertions.*;

import com.jogamp.newt.opengl.GLWindow;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.video.Capture;

/** Runs the real sketch (under Xvfb, with the stand-ins in stubs/) and checks each job. */
class ThreeDTwoDThreeDBallTest {
  /**
   * One sketch serves every test, so each test sets the rows, columns and heights it relies on
   * instead of assuming a fresh state.
   */
  static ThreeDTwoDThreeDBall s = new ThreeDTwoDThreeDBall();

  @BeforeAll
  static void start() throws Exception {
    BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 64; y++) picture.setRGB(x, y, x < 32 ? 0x282828 : 0xc8c8c8); // dark left, light right
    }
    File file = File.createTempFile("camera", ".png");
    ImageIO.write(picture, "png", file);
    System.setProperty("capture.image", file.getPath());
    PApplet.runSketch(new String[] { "ThreeDTwoDThreeDBall" }, s);
    while (s.frameCount < 3) Thread.sleep(50);
    // From here on frames are drawn only by frame(), so tests can change the sketch between them.
    s.noLoop();
    Thread.sleep(500); // lets the frame under way end before the tests touch the sketch
  }

  static void frame() throws Exception { // draws one frame and waits for it
    int f = s.frameCount;
    s.redraw();
    while (s.frameCount == f) Thread.sleep(10);
  }

  static ThreeDTwoDThreeDBall.Ball ball(int i, int row, int col) {
    ThreeDTwoDThreeDBall.Ball b = s.balls[i];
    b.row = row;
    b.col = col;
    return b;
  }

  @Test
  void startOpensTheWindowAndMakesTenBalls() {
    assertEquals(1024, s.width);
    assertEquals(576, s.height);
    assertEquals(PApplet.P3D, s.sketchRenderer());
    assertEquals("3D2D3DBall", ((GLWindow) s.getSurface().getNative()).getTitle());
    assertNotNull(s.balls[9]);
  }

  @Test
  void pictureBecomesTheFieldMirrored() throws Exception {
    frame();
    // Column x shows picture column 63 - x, so x = 0 reads the light 200 and gives 255 - 200 = 55.
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 64; y++) assertEquals(63 - x < 32 ? 255 - 40 : 255 - 200, s.heightMap[x][y], 0.5f);
    }
    Capture camera = s.video;
    s.video = new Capture(s, 64, 64) { public boolean available() { return false; } }; // no new frame since this one
    s.video.read();
    // Zeroing one cell shows whether the next frame rebuilds the field.
    s.heightMap[0][0] = 0;
    frame();
    s.video = camera;
    assertEquals(255 - 200, s.heightMap[0][0], 0.5f); // the field is still drawn, from the last picture
  }

  @Test
  void ballsRollDownhillAndWrapRound() {
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 64; y++) s.heightMap[x][y] = x * 10; // slope of 20 across a ball's two neighbours
    }
    ThreeDTwoDThreeDBall.Ball b = ball(1, 10, 10);
    b.thresh = 15;
    b.update();
    assertEquals(9, b.col); // downhill
    assertEquals(10, b.row); // flat that way
    b.thresh = 25;
    b.update();
    assertEquals(9, b.col); // the slope does not beat thresh
    // From the last row and column the ball wraps round to low indices.
    ball(1, 63, 63).update();
    assertEquals(1, b.col);
    assertEquals(1, b.row);
    ball(1, 0, 0).update();
    assertEquals(62, b.col);
    assertEquals(62, b.row);
  }

  @Test
  void followersChaseTheRedLeader() throws Exception {
    assertTrue(s.balls[0].isLeader);
    assertEquals(s.color(255, 0, 0), s.balls[0].c);
    for (int i = 1; i < 10; i++) {
      assertFalse(s.balls[i].isLeader);
      assertEquals(0, s.red(s.balls[i].c) + s.green(s.balls[i].c));
      assertTrue(s.blue(s.balls[i].c) >= 127);
    }
    ball(0, 10, 5); // on the flat light half of the field
    ThreeDTwoDThreeDBall.Ball b = ball(1, 20, 5);
    frame();
    assertEquals(19, b.row); // one step toward the leader
    assertEquals(5, b.col); // stays on the leader's column
    // Row 18 in column 5 now stands 5 above row 19.
    s.heightMap[5][18] = s.heightMap[5][19] + 5;
    b.follow();
    assertEquals(19, b.row); // refuses to climb pursuitVector
    ball(0, 0, 5);
    ball(1, 0, 5).follow(); // on row 0 with the leader
    assertEquals(0, b.row);
  }

  @Test
  void toneFollowsTheLastBallDrawn() throws Exception {
    frame();
    assertEquals(s.balls[9].hei * 2 + 20, s.wave.frequency.getLastValue());
    assertEquals(0.5f, s.wave.amplitude.getLastValue());
  }

  @Test
  void mouseSwingsTheCamera() throws Exception {
    s.mouseX = 100;
    s.mouseY = 50;
    frame();
    assertEquals(-312, s.cameraPos.x);
    assertEquals(356, s.cameraPos.y);
    assertEquals(1200, s.cameraPos.z);
  }

  static int spread() {
    int sum = 0;
    for (ThreeDTwoDThreeDBall.Ball b : s.balls) sum += b.row + b.col;
    return sum;
  }

  @Test
  void spaceScattersTheBalls() {
    for (int i = 0; i < 10; i++) ball(i, 0, 0);
    // keyPressed is called directly, so the key takes effect at once, without a frame.
    s.key = 'a';
    s.keyPressed();
    assertEquals(0, spread()); // other keys move nothing
    s.key = ' ';
    s.keyPressed();
    assertTrue(spread() > 0);
  }
}
