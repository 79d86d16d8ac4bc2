/*
 * Checks the event that the trigger on level 0 starts. While it plays the hero stays put, and the
 * right soft key moves it on and clears the message. Once it ends activeEvent is back at -1, and
 * the trigger does not start it a second time. SELECT skips the whole event at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// level 0: the trigger T at cell 9 pans the view to enemy E, shows a message and walks E to the left
public class EventTest
{
  @Test
  public void theTriggerRunsItsEventOnceAndGivesControlBack() throws Exception
  {
    Game.newGame();
    Object enemy = Game.actor( 1 );
    Object hero = Game.hero();
    Game.placeHero( 9, 16 );
    Game.waitFor( "the event", () -> Game.i( "activeEvent" ) == 0 );
    assertTrue( ( (Boolean) Game.get( "hintShown" ) ).booleanValue() );
    int heroX = Game.i( hero, "x" );
    Game.waitFor( "the message", () -> Game.get( "message" ) != null );
    assertTrue( Game.i( "cameraX" ) > 100 );
    int enemyX = Game.i( enemy, "x" );
    Game.press( Game.RIGHT_SOFT );
    assertNull( Game.get( "message" ) );
    // The event step's vx has moved the enemy left while the hero's x stays unchanged.
    assertTrue( Game.i( enemy, "x" ) < enemyX );
    assertEquals( heroX, Game.i( hero, "x" ) );
    Game.waitFor( "the end", () -> Game.i( "activeEvent" ) == -1 );
    Game.hold( Game.LEFT, 300 );
    assertTrue( Game.i( hero, "x" ) < heroX );
    // Standing on the trigger again must not restart its event.
    Game.placeHero( 9, 16 );
    Thread.sleep( 500 );
    assertEquals( -1, Game.i( "activeEvent" ) );
  }

  @Test
  public void selectSkipsTheEvent() throws Exception
  {
    Game.newGame();
    Game.placeHero( 9, 16 );
    Game.waitFor( "the event", () -> Game.i( "activeEvent" ) == 0 );
    Game.press( Game.SELECT );
    assertEquals( -1, Game.i( "activeEvent" ) );
    // Skipping also resets eventStep to -1.
    assertEquals( -1, Game.i( "eventStep" ) );
  }
}
