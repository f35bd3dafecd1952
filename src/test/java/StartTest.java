/*
 * Starts the game on a free-running phone and checks its GameView canvas, the title animation, and
 * how FIRE and the right soft key move between the title and the menu's modes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the phone starts the MIDlet on its title screen. */
public class StartTest {

  @Test
  public void titleRunsItsFramesAndItsSoftKeysOpenTheMenus() {
    Phone phone = new Phone();
    assertEquals("GameView", phone.canvas().getClass().getName());
    assertEquals(0, phone.screen());
    Object title = phone.get("titleScreen");
    int frame = (Integer) Phone.get(title, "frame");
    phone.frames(3);
    // The frame thread runs on its own, so more than three frames may pass.
    assertTrue((Integer) Phone.get(title, "frame") >= frame + 3);

    Object menu = phone.get("menuScreen");
    phone.play(Phone.FIRE);
    assertEquals(1, phone.screen());
    assertEquals(1, Phone.get(menu, "viewMode"));
    phone.play(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
    assertEquals(0, phone.screen());
    phone.play(Phone.SOFT_RIGHT);
    assertEquals(1, phone.screen());
    assertEquals(0, Phone.get(menu, "viewMode"));
  }
}
