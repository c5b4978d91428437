import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Plays the demo once through, part after part, in one applet that the viewer sets up as main()
 * does, with the real files under data/. Frames are driven through update() on the event thread.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoalTest {
   AppletViewer viewer;
   /**
    * One applet is shared by every test in the given order; each count starts where the previous
    * test left partnr, so a test run alone gets other numbers.
    */
   Coal coal;
   /**
    * Same size as the applet, so pixel (x, y) sits at x + y * 240 in the buffer.
    */
   BufferedImage screen = new BufferedImage(240, 200, BufferedImage.TYPE_INT_RGB);
   boolean drawn;

   @BeforeAll
   void setUp() throws Exception {
      coal = new Coal();
      viewer = new AppletViewer(coal, 240, 200);
      // Hidden, so that no repaint (an image observer's, say) plays a frame behind the test's back.
      coal.setVisible(false);
      // Runs only after the events queued so far, so setup's work is done before the first test.
      EventQueue.invokeAndWait(() -> {});
   }

   /**
    * Plays frames until partnr reaches state, 1000 at most, and returns how many it took. drawn
    * tells whether any of them showed more than one colour inside a 20-pixel margin.
    */
   int playUntil(int state) throws Exception {
      int[] frames = {0};
      // The image's own backing array, so it shows each frame without copying.
      int[] shown = ((DataBufferInt) screen.getRaster().getDataBuffer()).getData();
      drawn = false;
      EventQueue.invokeAndWait(() -> {
         // The cap keeps a state that never comes from hanging the test.
         while (coal.partnr != state && frames[0] < 1000) {
            coal.update(screen.getGraphics());
            frames[0]++;
            // Pixel (20, 20) is the reference, so a screen of one colour counts as not drawn.
            for (int y = 20; y < 180 && !drawn; y++)
               for (int x = 20; x < 220 && !drawn; x++) drawn = shown[x + y * 240] != shown[20 + 20 * 240];
         }
      });
      return frames[0];
   }

   @Test @Order(1)
   void startLoadsLogoSceneAndMusic() throws Exception {
      String initStatus = viewer.status.getText();
      assertFalse(initStatus.isEmpty());
      assertNotNull(coal.music);
      assertEquals(15, coal.maxverts);
      assertEquals(12, coal.maxface);
      assertEquals(0xff808080, coal.pix1[120 + 100 * 240], "logo.gif grabbed");
      // One frame of the opening, so the opening test plays one fewer.
      EventQueue.invokeAndWait(() -> coal.update(screen.getGraphics()));
      assertNotEquals(initStatus, viewer.status.getText());
   }

   @Test @Order(2)
   void openingPlaysDropsZoomEdgesAndSlides() throws Exception {
      // Exact counts, so any change to a part's length changes these numbers.
      assertEquals(75, playUntil(1));
      assertTrue(drawn);
      assertEquals(57, playUntil(3));
      assertTrue(drawn);
      assertEquals(97, playUntil(5));
      assertTrue(drawn);
      assertEquals(182, playUntil(7));
      assertTrue(drawn);
   }

   @Test @Order(3)
   void tunnelTurnsItsText() throws Exception {
      assertEquals(387, playUntil(9));
      assertEquals("Yes thats better", coal.text[2]);
      assertTrue(drawn);
   }

   @Test @Order(4)
   void wireframeSceneEndsWhenTheCameraHasClimbed() throws Exception {
      assertEquals(231, playUntil(11));
      assertTrue(coal.cameray < -120);
      assertTrue(drawn);
   }

   @Test @Order(5)
   void starCube() throws Exception {
      assertEquals(107, playUntil(13));
      assertTrue(drawn);
   }

   @Test @Order(6)
   void shadedSceneReadsTwoObjects() throws Exception {
      assertEquals(192, playUntil(15));
      // The second object's face indices count from its own VERTEX block.
      assertEquals(12, coal.maxverts);
      assertEquals(16, coal.maxface);
      assertEquals(6, coal.facelist[8].p);
      assertEquals(10, coal.facelist[8].p2);
      assertTrue(drawn);
   }

   @Test @Order(7)
   void mappedSceneDriftsAcross() throws Exception {
      assertEquals(122, playUntil(17));
      assertEquals(6, coal.maxverts);
      assertTrue(drawn);
   }

   @Test @Order(8)
   void greetings() throws Exception {
      assertEquals(242, playUntil(19));
      assertTrue(drawn);
   }

   @Test @Order(9)
   void bubbles() throws Exception {
      assertEquals(202, playUntil(21));
      assertTrue(drawn);
   }

   @Test @Order(10)
   void endScreenStaysAndScrollsCredits() throws Exception {
      // There is no state 23: it plays the most frames and stays.
      assertEquals(1000, playUntil(23));
      assertEquals(22, coal.partnr);
      // The last of the 49 credit lines has scrolled up past the top.
      assertEquals(-10, coal.pointy[48]);
      assertTrue(drawn);
   }

   @Test @Order(11)
   void leavingStopsFramesAndComingBackGoesOn() throws Exception {
      // From here the frames come after start(), not from the test; frameNumber counts them.
      coal.setVisible(true);
      viewer.frame.setVisible(true);
      viewer.startApplet();
      Thread.sleep(300);
      window(WindowEvent.WINDOW_ICONIFIED);
      int frames = coal.frameNumber;
      assertTrue(frames > 0);
      Thread.sleep(300);
      // Iconifying stops the applet, so the count must hold still.
      assertEquals(frames, coal.frameNumber);
      window(WindowEvent.WINDOW_DEICONIFIED);
      Thread.sleep(300);
      assertTrue(coal.frameNumber > frames);
      // Coming back carries on in the end screen rather than restarting the demo.
      assertEquals(22, coal.partnr);
   }

   /**
    * Sends the viewer's window an event, on the event thread as the window system does.
    */
   void window(int id) throws Exception {
      EventQueue.invokeAndWait(() -> viewer.frame.dispatchEvent(new WindowEvent(viewer.frame, id)));
      Thread.sleep(50);
   }
}
