/*
 * Covers the main menu's options, about, help, exit prompt and more-games paging, plus the 7979
 * key sequence. Each test chooses an entry by number and then reads game fields. The flag helper
 * unboxes a Boolean field for these checks. Shared settings are left as they were found: each
 * option toggle is pressed twice, and the level flag is written back directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
  /**
   * Throws ClassCastException if the named field does not hold a Boolean.
   */
  static boolean flag( String name ) throws Exception
  {
    return ( (Boolean) Game.get( name ) ).booleanValue();
  }

  @Test
  public void optionsToggleSoundAndMusic() throws Exception
  {
    Game.toMenu();
    Game.choose( 12 );
    Game.waitForScreen( 18 );
    boolean sound = flag( "soundsOn" );
    boolean music = flag( "songsOn" );
    // SELECT flips sound, and DOWN then SELECT flips music. A second SELECT flips music back, and
    // UP then SELECT flips sound back, so both assertions end on the starting values.
    Game.press( Game.SELECT );
    assertEquals( !sound, flag( "soundsOn" ) );
    Game.press( Game.DOWN );
    Game.press( Game.SELECT );
    assertEquals( !music, flag( "songsOn" ) );
    Game.press( Game.SELECT );
    Game.press( Game.UP );
    Game.press( Game.SELECT );
    assertEquals( sound, flag( "soundsOn" ) );
    assertEquals( music, flag( "songsOn" ) );
    Game.press( Game.RIGHT_SOFT );
    Game.waitForScreen( 7 );
  }

  @Test
  public void aboutScrollsWithTheVersionAndHelpTurnsItsPages() throws Exception
  {
    Game.toMenu();
    Game.choose( 13 );
    Game.waitForScreen( 6 );
    assertTrue( ( (String[]) Game.get( "strings" ) )[ 40 ].contains( "VERSION 1.0.0" ) );
    int frame = Game.i( "frame" );
    // Scrolling is shown by frame advancing more than 3 past the value read when the screen
    // opened.
    Game.waitFor( "the text to scroll", () -> Game.i( "frame" ) > frame + 3 );
    Game.press( Game.RIGHT_SOFT );
    Game.waitForScreen( 7 );
    Game.choose( 14 );
    Game.waitForScreen( 22 );
    // Setting the page to 0 makes the starting point fixed. RIGHT goes to 1, and two LEFT presses
    // must end on page 2, so left paging wraps around.
    Game.set( "helpPage", 0 );
    Game.press( Game.RIGHT );
    assertEquals( 1, Game.i( "helpPage" ) );
    Game.press( Game.LEFT );
    Game.press( Game.LEFT );
    assertEquals( 2, Game.i( "helpPage" ) );
    Game.press( Game.RIGHT_SOFT );
    Game.waitForScreen( 7 );
  }

  @Test
  public void exitAsksFirst() throws Exception
  {
    Game.toMenu();
    Game.choose( 15 );
    Game.waitForScreen( 3 );
    Game.press( Game.RIGHT_SOFT );
    Game.waitForScreen( 7 );
    // Backing out with RIGHT_SOFT must return to screen 7 without setting quitRequested.
    assertEquals( false, flag( "quitRequested" ) );
  }

  @Test
  public void moreGamesTurnsPagesAndOpensTheJadAddress() throws Exception
  {
    Game.toMenu();
    Game.choose( 0 );
    Game.waitForScreen( 99999 );
    Object canvas = Game.get( "GameMidlet.instance" );
    // canvas holds GameMidlet.instance, and its own canvas field is the object whose adSelected is
    // polled until the first page, 1, is shown.
    Game.waitFor( "the first page", () -> Game.i( Game.get( canvas, "canvas" ), "adSelected" ) == 1 );
    Object screen = Game.get( canvas, "canvas" );
    Game.press( Game.LEFT );
    // LEFT from page 1 wraps to 4. RIGHT twice then goes 4 to 1 to 2.
    assertEquals( 4, Game.i( screen, "adSelected" ) );
    Game.press( Game.RIGHT );
    Game.press( Game.RIGHT );
    assertEquals( 2, Game.i( screen, "adSelected" ) );
    Game.press( Game.SELECT );
    assertEquals( "http://localhost:8000/sp06", Game.get( "currentUrl" ) );
    Game.press( Game.RIGHT_SOFT );
    Game.waitForScreen( 7 );
    // Leaving the pages resets adSelected to -1.
    assertEquals( -1, Game.i( screen, "adSelected" ) );
  }

  @Test
  public void sevenNineSevenNineListsEveryLevel() throws Exception
  {
    Game.toMenu();
    boolean open = flag( "allLevelsOpen" );
    // The keys are sent as the character codes of '7' and '9'.
    for ( int key : new int[] { '7', '9', '7', '9' } )
    {
      Game.press( key );
    }
    assertNotEquals( open, flag( "allLevelsOpen" ) );
    // Restores the flag so other tests see the unlock state they started with.
    Game.set( "allLevelsOpen", Boolean.valueOf( open ) );
  }
}
