/*
 * Base class for the game's tests. It boots the rpg_2 MIDlet once per JVM in a headless
 * MicroEmulator with record stores held in memory. It sends key codes through the emulator's
 * display access and reads the game's own fields straight off the MIDlet. Each action waits on a
 * condition instead of sleeping, and uses callSerially to learn when the event thread has caught
 * up. On top of this sit helpers that find paths on the game's tile maps, a fight loop, and
 * screen(), which records the text a canvas paints.
 */
package rpg;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts the game in MicroEmulator (headless) and plays it with the phone's keys. */
abstract class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  /**
   * Static, so one emulator serves every test and every test class in the JVM.
   */
  static boolean booted;
  rpg_2 m;

  interface Condition { boolean holds(); }

  @Before
  public void startFresh() {
    // Only later starts need this; the first boot begins with empty memory stores.
    if (booted)
      MIDletBridge.getRecordStoreManager().deleteStores();
    start();
  }

  /** Starts the MIDlet as the phone does; the record stores stay. */
  void start() {
    if (!booted) {
      System.setProperty("java.awt.headless", "true");
      // The system class loader makes the MIDlet an instance of the same rpg_2 class that the
      // tests cast to and read.
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "rpg.rpg_2"});
      booted = true;
    } else {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    m = (rpg_2) MIDletBridge.getCurrentMIDlet();
    waitFor("the title screen", () -> current() instanceof rpg_2.MenuCanvas);
  }

  Displayable current() {
    return Display.getDisplay(m).getCurrent();
  }

  void waitFor(String what, Condition c) {
    // The wait gives up after 10 seconds and spins with yield in between checks.
    long end = System.currentTimeMillis() + 10000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      Thread.yield();
    }
  }

  void press(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
  }

  void release(int key) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
  }

  /** A key pressed and released; waits until the game has taken it in. */
  void key(int key) {
    press(key);
    release(key);
    flush();
  }

  /** Waits until the key events sent so far have been handled. */
  void flush() {
    final boolean[] done = {false};
    // The flag is an array so the lambda can set it.
    Display.getDisplay(m).callSerially(() -> done[0] = true);
    waitFor("the key events", () -> done[0]);
  }

  /** Any key on the title screen: the main menu. */
  void mainMenu() {
    key(FIRE);
    // menuPage 100 is the main menu.
    waitFor("the main menu", () -> m.menuPage == 100);
  }

  /** The main menu, then its entry "New Game" selected. */
  void newGame() {
    mainMenu();
    // New Game sits at selection 2, so the arrows move toward it from either side.
    while (m.menuSelection != 2)
      key(m.menuSelection < 2 ? DOWN : UP);
    key(SOFT_LEFT);
    // maxHp > 0 shows that the new game's figures have been set.
    waitFor("the game", () -> current() instanceof rpg_2.GameCanvas && m.gameMode == 1 && m.maxHp > 0);
  }

  /**
   * Tiles are 16 pixels wide and 18 high; for example, playerX 48 is tile 3.
   */
  int tileX() { return m.playerX / 16; }
  int tileY() { return m.playerY / 18; }
  boolean still() { return m.playerX % 16 == 0 && m.playerY % 18 == 0; }

  /**
   * One step: the key held until the game moves the player, then let go before the step ends; false
   * when a dialog opens or twenty frames pass without a move. The check runs on the event thread, which
   * the game waits for each frame, so the key is let go in time.
   */
  boolean step(final int key) {
    final int x = m.playerX, y = m.playerY;
    final boolean[] moved = {false}, done = {false};
    final Display display = Display.getDisplay(m);
    press(key);
    display.callSerially(new Runnable() {
      int frame = m.animFrame, flips;
      public void run() {
        moved[0] = m.playerX != x || m.playerY != y;
        if (m.animFrame != frame) {
          frame = m.animFrame;
          flips++;
        }
        // The key is let go as soon as the player has moved or any dialog or message has opened.
        if (moved[0] || m.dialogPages > 0 || m.messageScreen > 0 || flips == 10) {
          release(key);
          done[0] = true;
        } else
          display.callSerially(this);
      }
    });
    waitFor("a step", () -> done[0]);
    flush();
    // Waits until the player is on a whole tile whose objectMap value is at most 32.
    waitFor("the step's end", () -> still() && m.objectMap[tileX()][tileY()] <= 32);
    return moved[0];
  }

  /** Walks to tile (x, y) over floor that holds no one, no door and no switch. */
  void walkTo(int x, int y) {
    // A breadth-first search runs outward from the target over the 96 by 60 world, so dist gives
    // the steps left to the target.
    int[][] dist = new int[96][60];
    for (int[] column : dist)
      Arrays.fill(column, -1);
    ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
    dist[x][y] = 0;
    queue.add(new int[] {x, y});
    while (!queue.isEmpty()) {
      int[] c = queue.poll();
      for (int[] d : DIRECTIONS) {
        int nx = c[0] + d[0], ny = c[1] + d[1];
        if (dist[nx][ny] < 0 && m.tileMap[nx][ny] < 46 && m.objectMap[nx][ny] == 0) {
          dist[nx][ny] = dist[c[0]][c[1]] + 1;
          queue.add(new int[] {nx, ny});
        }
      }
    }
    // The player's own tile must have been reached by the search.
    assertTrue("no way to " + x + "," + y, dist[tileX()][tileY()] >= 0);
    while (tileX() != x || tileY() != y) {
      for (int[] d : DIRECTIONS) {
        int nx = tileX() + d[0], ny = tileY() + d[1];
        // Each step goes to a neighbour that is one closer; the assert after it fails if a door or
        // warp carried the player off elsewhere.
        if (dist[nx][ny] == dist[tileX()][tileY()] - 1) {
          step(d[2]);
          assertEquals("position", nx + "," + ny, tileX() + "," + tileY());
          break;
        }
      }
    }
  }

  /**
   * At the robbers' cave's monsters until done holds, swinging the sword all along when swing is set;
   * when none is left, out to (39,26) and in again for new ones.
   */
  void fightInCave(boolean swing, Condition done) {
    // This is the key now held, or 0 for none.
    int held = 0;
    long end = System.currentTimeMillis() + 20000;
    while (!done.holds()) {
      assertTrue("timed out fighting", System.currentTimeMillis() < end);
      int i = 0;
      // Inactive slots and enemyType 100 both count as no monster.
      while (i < 4 && (m.enemyActive[i] == 0 || m.enemyType[i] == 100))
        i++;
      if (i == 4) {
        // The key is let go before walking out, because walkTo sends its own steps.
        if (held != 0)
          release(held);
        held = 0;
        flush();
        waitFor("the player to stand", () -> still());
        walkTo(39, 26);
        step(RIGHT);
        waitFor("the cave", () -> m.roomX == 5);
        continue;
      }
      int dx = m.enemyX[i] - m.playerX, dy = m.enemyY[i] - m.playerY;
      // The key follows the larger distance; for example, dx 20 and dy -5 give RIGHT.
      int want = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
      // The key is changed only when the direction changes, so the player keeps moving between
      // loops.
      if (want != held) {
        if (held != 0)
          release(held);
        press(want);
        held = want;
      }
      // The next swing starts only once the last one has ended.
      if (swing && m.attackTimer == 0)
        key(FIRE);
      Thread.yield();
    }
    if (held != 0)
      release(held);
    flush();
  }

  /** The colour of the image the info screen shows. */
  int infoColour() {
    int[] rgb = new int[1];
    // Takes the top-left pixel and masks off its alpha.
    m.images[3].getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static final int[][] DIRECTIONS = {{1, 0, RIGHT}, {-1, 0, LEFT}, {0, 1, DOWN}, {0, -1, UP}};

  /** What the current screen draws, text by text. */
  List<String> screen() {
    final List<String> texts = new ArrayList<String>();
    // Other drawing goes to an image off screen, so the canvas paints as usual while only its text
    // is kept.
    final Graphics g = Image.createImage(m.screenWidth, m.screenHeight).getGraphics();
    Graphics recorder = new Graphics() {
      public void drawString(String s, int x, int y, int anchor) { texts.add(s); }
      public void drawSubstring(String s, int o, int n, int x, int y, int anchor) { texts.add(s.substring(o, o + n)); }
      public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
      public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
      public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
      public void setFont(Font f) { g.setFont(f); }
      public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    };
    Displayable d = current();
    // Any screen other than these three canvases throws ClassCastException.
    if (d instanceof rpg_2.MenuCanvas)
      ((rpg_2.MenuCanvas) d).paint(recorder);
    else if (d instanceof rpg_2.GameCanvas)
      ((rpg_2.GameCanvas) d).paint(recorder);
    else
      ((rpg_2.InfoCanvas) d).paint(recorder);
    return texts;
  }

  void shows(String text) {
    // Each call to screen() paints the canvas anew.
    assertTrue(text + " not in " + screen(), screen().contains(text));
  }
}
