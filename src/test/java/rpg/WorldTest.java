/*
 * Walks the world to check room changes at screen edges, doors, ship routes, switches and pushed
 * blocks. The ship routes depend on warpState, which an entrance sets and the matching exit reads.
 * shipExitsFollowTheRouteTakenIn calls GameThread.applyTile directly with a tile value and a
 * position, then checks the target it returns.
 */
package rpg;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Jobs 6, 7 and 16: walking, doors and ship routes, switches and blocks. */
public class WorldTest extends Phone {
  @Test
  public void walkRoomByRoomToTheWorldsEdge() {
    newGame();
    walkTo(7, 9);
    assertEquals(0, m.roomX);
    step(RIGHT);
    // Stepping east off tile 7 enters room (1,1).
    waitFor("the next room", () -> m.roomX == 1 && m.roomY == 1);
    walkTo(1, 9);
    waitFor("the first room", () -> m.roomX == 0);
    // The world ends to the left here, so the step fails.
    assertFalse(step(LEFT));
    walkTo(1, 2);
    assertFalse(step(UP));
    assertEquals("1,2", tileX() + "," + tileY());
  }

  @Test
  public void doorsAndShipRoutes() {
    newGame();
    walkTo(3, 6);
    step(UP);
    // The door at (3,6) leads to (11,10).
    assertEquals("11,10", tileX() + "," + tileY());
    walkTo(9, 14);
    step(DOWN);
    assertEquals("19,4", tileX() + "," + tileY());
    // The ship sets warpState 3, and the way back clears it to 0.
    assertEquals(3, m.warpState);
    step(DOWN);
    assertEquals("9,16", tileX() + "," + tileY());
    assertEquals(0, m.warpState);
  }

  @Test
  public void shipExitsFollowTheRouteTakenIn() {
    rpg_2.GameThread th = new rpg_2.GameThread(m);
    // exit tile, warpState, target
    int[][] routes = {{491, 1, 5031}, {491, 2, 3375}, {491, 3, 1961}, {491, 4, 7},
      {499, 1, 5045}, {499, 2, 2805}, {499, 3, 1577},
      {507, 1, 5421}, {507, 2, 2793}, {507, 3, 5653}, {507, 4, 1581}, {507, 0, 7}};
    for (int[] r : routes) {
      m.warpState = r[1];
      assertEquals("exit " + r[0] + " on route " + r[1], r[2], th.applyTile(7, r[0] % 96, r[0] / 96));
      // A result of 7 leaves warpState as it was, as with 491 on route 4; any other target clears
      // it.
      assertEquals(r[2] == 7 ? r[1] : 0, m.warpState);
    }
    // Tile 443 at (13,55) sets route 1, and the same tile at (73,27) sets route 2.
    th.applyTile(443, 13, 55);
    assertEquals(1, m.warpState);
    th.applyTile(443, 73, 27);
    assertEquals(2, m.warpState);
  }

  @Test
  public void switchesTurnGatesAndBlocksSlide() {
    newGame();
    walkTo(41, 6);
    assertFalse(step(RIGHT));
    waitFor("the switch's words", () -> m.dialogPages == 1);
    shows("You've turned");
    // Each push on the switch flips tileMap[41][9] between 70 and 5.
    assertEquals(70, m.tileMap[41][9]);
    key(FIRE);
    step(RIGHT);
    waitFor("the switch's words", () -> m.dialogPages == 1);
    assertEquals(5, m.tileMap[41][9]);
    key(FIRE);

    walkTo(41, 20);
    step(RIGHT);
    assertEquals("42,20", tileX() + "," + tileY());
    // Pushing moves block 51 from (42,20) to (43,20); the tile it lands on becomes 79, and the
    // tile it left becomes 5.
    assertEquals(51, m.objectMap[43][20]);
    assertEquals(79, m.tileMap[43][20]);
    assertEquals(0, m.objectMap[42][20]);
    assertEquals(5, m.tileMap[42][20]);
    step(RIGHT);
    walkTo(44, 21);
    assertFalse(step(UP));
    assertEquals(51, m.objectMap[44][20]);
    // The second push moved the block to (44,20), where block 51 at (44,19) stops it, so pushing
    // UP fails.
    assertEquals(51, m.objectMap[44][19]);
  }
}
