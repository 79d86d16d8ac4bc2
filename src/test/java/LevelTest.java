/*
 * Drives level play through the Game helper. Each test starts with newGame or toMenu, moves the
 * hero by cell with placeHero, then polls game fields with waitFor until an expected state
 * appears. Positions are fixed point, so x >> 8 gives pixels, and a cell's center is cell * 20 +
 * 10: cell 26 maps to pixel 530. The die helper is shared by both retry tests and ends on screen
 * 24, where LEFT_SOFT leads back to screen 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// level 0: hero H at cell (2, 16), items at 4 and 6, power-up P at 23, checkpoint C at 26, exit X at 38
public class LevelTest
{
  @Test
  public void heroWalksJumpsStopsAtWallsAndTheViewScrolls() throws Exception
  {
    Game.newGame();
    Object hero = Game.hero();
    int x = Game.i( hero, "x" );
    Game.hold( Game.RIGHT, 300 );
    assertTrue( Game.i( hero, "x" ) > x );
    int y = Game.i( hero, "y" );
    Game.press( Game.UP );
    // The jump must lift the hero more than 20 pixels. Up lowers y, and in the same fixed point 20
    // << 8 is 5120 units.
    assertTrue( Game.i( hero, "y" ) < y - ( 20 << 8 ) );
    // Landing counts only when y returns exactly to the value it had before the jump.
    Game.waitFor( "landing", () -> Game.i( hero, "y" ) == y );
    Game.placeHero( 1, 16 );
    Game.hold( Game.LEFT, 300 );
    // Cell 1 starts at pixel 20. After holding left the hero ends at pixel 27, so it stops inside
    // cell 1 and does not pass the level's left edge.
    assertEquals( 20 + 7, Game.i( hero, "x" ) >> 8 );
    // Taken before the hero is moved up, so the later scroll check needs cameraY to fall more than
    // 100 below this baseline.
    int cameraY = Game.i( "cameraY" );
    Game.placeHero( 30, 16 );
    Game.waitFor( "the view to follow right", () -> Game.i( "cameraX" ) > 200 );
    Game.placeHero( 14, 4 );
    Game.waitFor( "the view to follow up", () -> Game.i( "cameraY" ) < cameraY - 100 );
  }

  @Test
  public void itemsPowerUpAndCheckpoint() throws Exception
  {
    Game.newGame();
    Game.placeHero( 4, 16 );
    Game.waitFor( "the item", () -> Game.i( "Hero.collected" ) == 1 );
    Game.placeHero( 23, 16 );
    Game.waitFor( "the power-up", () -> Game.i( "Hero.powerUp" ) == 1 && Game.i( "messageTimer" ) > 0 );
    Game.placeHero( 26, 16 );
    // The checkpoint counts as reached once popupMessage holds 45 and its timer is running.
    Game.waitFor( "the checkpoint popup", () -> Game.i( "popupMessage" ) == 45 && Game.i( "popupTimer" ) > 0 );
  }

  @Test
  public void dyingLeadsToTheRetryScreenAndRetryResumesAtTheCheckpoint() throws Exception
  {
    Game.newGame();
    Game.placeHero( 26, 16 );
    // The popup timer confirms the checkpoint was touched before dying, so the retry has somewhere
    // to resume.
    Game.waitFor( "the checkpoint", () -> Game.i( "popupTimer" ) > 0 );
    die();
    Game.press( Game.LEFT_SOFT );
    Game.waitForScreen( 10 );
    Object hero = Game.hero();
    assertEquals( 1, Game.i( "wins" ) );
    assertEquals( 60, Game.i( hero, "health" ) );
    // The retry must restore one win and 60 health, and put x within 20 pixels of 530, the center
    // of checkpoint cell 26.
    assertTrue( Math.abs( ( Game.i( hero, "x" ) >> 8 ) - ( 26 * 20 + 10 ) ) < 20 );
  }

  @Test
  public void exitLeadsToResultsStoryLevelOneCreditsAndSelectLevel() throws Exception
  {
    Game.newGame();
    Game.placeHero( 4, 16 );
    Game.waitFor( "the item", () -> Game.i( "Hero.collected" ) == 1 );
    Game.placeHero( 38, 16 );
    // slideDir turns -1 before screen 19 appears.
    Game.waitFor( "the closing bars", () -> Game.i( "slideDir" ) == -1 );
    Game.waitForScreen( 19 );
    // Exactly one item was collected before the exit, and index 4 of timedStats must show that 1.
    assertEquals( 1, ( (int[]) Game.get( "timedStats" ) )[ 4 ] );
    Game.waitFor( "the whole table", () -> Game.i( "frame" ) > 30 );
    Game.press( Game.SELECT );
    Game.waitForScreen( 16 );
    assertEquals( 0, Game.i( "messageType" ) );
    assertNotNull( Game.get( "messageImage" ) );
    // The number of SELECT presses is not fixed here, so the loop keeps pressing until screen 16
    // is left.
    while ( Game.i( "screenState" ) == 16 )
    {
      Game.press( Game.SELECT );
    }
    Game.waitFor( "level 1", () -> Game.i( "screenState" ) == 10 && Game.i( "levelIndex" ) == 1 );
    // Level 1 is told apart by its first layer renderer using palette 2.
    assertEquals( 2, Game.i( ( (Object[]) Game.get( "layerRenderers" ) )[ 0 ], "palette" ) );
    Game.placeHero( 28, 13 );
    Game.waitForScreen( 19 );
    Game.waitFor( "the whole table", () -> Game.i( "frame" ) > 30 );
    Game.press( Game.SELECT );
    Game.waitForScreen( 6 );
    Game.press( Game.RIGHT_SOFT );
    Game.waitForScreen( 7 );
    Game.choose( 10 );
    Game.waitForScreen( 8 );
    // Two finished levels give maxLevel 2. The cursor starts at row 0, so DOWN then SELECT picks
    // row 1.
    assertEquals( 2, Game.i( "maxLevel" ) );
    assertEquals( 0, Game.i( "menuCursor" ) );
    Game.press( Game.DOWN );
    Game.press( Game.SELECT );
    Game.waitForScreen( 21 );
    Game.press( Game.SELECT );
    Game.waitFor( "level 1 again", () -> Game.i( "screenState" ) == 10 && Game.i( "levelIndex" ) == 1 );
  }

  /**
   * Health is dropped to 10, then the hero is copied onto the x and y of the actor at index 1, and
   * the helper waits for screen 24.
   */
  static void die() throws Exception
  {
    Object hero = Game.hero();
    Game.set( hero, "health", 10 );
    Object enemy = Game.actor( 1 );
    Game.set( hero, "x", Game.get( enemy, "x" ) );
    Game.set( hero, "y", Game.get( enemy, "y" ) );
    Game.waitForScreen( 24 );
  }

  @Test
  public void hardModeRestartsTheLevelAfterFourRetries() throws Exception
  {
    Game.toMenu();
    // In this menu, DOWN is pressed until menuCursor reaches 1. Choosing that row must set mode to
    // 1.
    Game.choose( 9 );
    Game.waitForScreen( 21 );
    while ( Game.i( "menuCursor" ) != 1 )
    {
      Game.press( Game.DOWN );
    }
    Game.press( Game.SELECT );
    Game.waitForScreen( 10 );
    assertEquals( 1, Game.i( "mode" ) );
    Game.placeHero( 26, 16 );
    Game.waitFor( "the checkpoint", () -> Game.i( "popupTimer" ) > 0 );
    for ( int retry = 1; retry < 4; retry++ )
    {
      die();
      Game.press( Game.LEFT_SOFT );
      Game.waitForScreen( 10 );
      // The three-argument assertEquals accepts up to 20 pixels on either side of 530 for each of
      // the first three retries.
      assertEquals( 26 * 20 + 10, Game.i( Game.hero(), "x" ) >> 8, 20 );
    }
    // The fourth death no longer resumes at the checkpoint. wins drops to 0 and x is exactly 50,
    // the center of start cell 2.
    die();
    Game.press( Game.LEFT_SOFT );
    Game.waitForScreen( 10 );
    assertEquals( 0, Game.i( "wins" ) );
    assertEquals( 2 * 20 + 10, Game.i( Game.hero(), "x" ) >> 8 );
  }

  @Test
  public void pauseMenuRestartsAndQuitsTheLevel() throws Exception
  {
    Game.newGame();
    Game.placeHero( 30, 16 );
    Game.press( Game.LEFT_SOFT );
    Game.waitForScreen( 11 );
    // Two DOWN presses select the third pause entry. After its screen 12 is confirmed, the hero is
    // back at cell 2, pixel 50.
    Game.press( Game.DOWN );
    Game.press( Game.DOWN );
    Game.press( Game.SELECT );
    Game.waitForScreen( 12 );
    Game.press( Game.LEFT_SOFT );
    Game.waitForScreen( 10 );
    assertEquals( 2 * 20 + 10, Game.i( Game.hero(), "x" ) >> 8 );
    Game.press( Game.LEFT_SOFT );
    Game.waitForScreen( 11 );
    // One DOWN selects the second pause entry, which leads to screen 27 and then back to screen 7.
    Game.press( Game.DOWN );
    Game.press( Game.SELECT );
    Game.waitForScreen( 27 );
    Game.press( Game.LEFT_SOFT );
    Game.waitForScreen( 7 );
  }
}
