import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The rules that the parts rest on: the triangle sort, the marble generator, the opening's drops,
 * the growth of the bubble picture, and the check on a scene file that cannot be read.
 */
class CoalRulesTest {
   /**
    * An applet whose class, and so whose codebase, has no data/ beside it.
    */
   static class WithoutData extends Coal {}

   @Test
   void sortOrdersFacesByDepthAndKeepsTheirNumbers() {
      Coal coal = new Coal();
      // Negatives and a repeated 5 are included; nr records each face's start position, so the
      // check can see that whole entries moved together.
      int[] z = {5, -3, 9, 0, 5, 2, -8};
      for (int i = 0; i < z.length; i++) {
         coal.indx[i] = new idx();
         coal.indx[i].z = z[i];
         coal.indx[i].nr = i;
      }
      coal.quicksort(0, z.length - 1);
      for (int i = 0; i < z.length; i++) {
         if (i > 0) assertTrue(coal.indx[i - 1].z <= coal.indx[i].z);
         assertEquals(z[coal.indx[i].nr], coal.indx[i].z);
      }
   }

   @Test
   void marbleStaysWithinByteRangeAndVaries() {
      Coal coal = new Coal();
      for (int i = 0; i < 100; i++) {
         // The expected bounds are within 50 of the centre, clamped to 0..255.
         int low = coal.Rand1(5, 100), high = coal.Rand1(250, 100);
         assertTrue(low >= 0 && low <= 55, "low " + low);
         assertTrue(high >= 200 && high <= 255, "high " + high);
      }
      int[] marble = coal.CalcMarble(4, 6);
      int min = 255, max = 0;
      for (int v : marble) {
         min = Math.min(min, v);
         max = Math.max(max, v);
      }
      assertTrue(min >= 0 && max <= 255);
      // A spread above 64 shows the pattern is not one flat shade.
      assertTrue(max - min > 64, "flat marble");
   }

   @Test
   void dropFlowsToItsLowestNeighbour() {
      Coal coal = new Coal();
      int bottom = 0;
      // A few rounds, as a drop that starts at the picture's edge does not flow.
      for (int round = 0; round < 5; round++) {
         // Even columns are low ground, so a drop falls straight down the first even column it meets.
         for (int i = 0; i < 48000; i++) coal.difx[i] = i % 2 == 0 ? 0 : 10;
         coal.Opening_1();
         for (int y = 1; y < 199; y++)
            for (int x = 0; x < 240; x++)
               if ((coal.pix[x + y * 240] & 0xff) == 255) {
                  assertEquals(0, x % 2, "drop at " + x + "," + y);
                  if (y == 198) bottom++;
               }
      }
      assertTrue(bottom > 0);
   }

   @Test
   void walkerLightsAnEmptyPixelNextToALitOneOnly() {
      // Four side neighbours and one diagonal, each tried on a fresh applet.
      int[][] lit = {{1, 0}, {-1, 0}, {0, -1}, {0, 1}, {1, 1}};
      for (int[] d : lit) {
         Coal coal = new Coal();
         coal.sxpos[0] = 10;
         coal.sypos[0] = 10;
         coal.green[10 + d[0] + (10 + d[1]) * 240] = 100;
         coal.CheckPoint();
         // A diagonal neighbour does not count.
         assertEquals(d[0] != 0 && d[1] != 0 ? 0 : 223, coal.green[10 + 10 * 240], d[0] + "," + d[1]);
      }
   }

   @Test
   void unreadableSceneShowsFileError() throws Exception {
      Coal coal = new WithoutData();
      AppletViewer viewer = new AppletViewer(coal, 240, 200);
      assertEquals("FILE-ERROR", viewer.status.getText());
      // Nothing is counted when the scene cannot be read.
      assertEquals(0, coal.maxverts);
   }
}
