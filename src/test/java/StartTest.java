/*
 * Starts the game through Game.start and checks that the midlet is GameMidlet and that its first
 * displayable is a 240 by 300 GameCanvas. It then waits for screenState to leave 1 and checks that
 * strings[40] holds the version text between pipes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
  @Test
  public void theJadStartsGameCanvasAt240x300PastItsFirstScreen() throws Exception
  {
    Game.start();
    assertEquals( "GameMidlet", Game.midlet.getClass().getName() );
    // The display has no current displayable until the midlet sets one, so the class and size
    // checks wait for it first.
    Game.waitFor( "the canvas", () -> MIDletBridge.getMIDletAccess( Game.midlet ).getDisplayAccess().getCurrent() != null );
    Object canvas = MIDletBridge.getMIDletAccess( Game.midlet ).getDisplayAccess().getCurrent();
    assertEquals( "GameCanvas", canvas.getClass().getName() );
    assertEquals( 240, ( (Integer) Game.call( canvas, "getWidth" ) ).intValue() );
    assertEquals( 300, ( (Integer) Game.call( canvas, "getHeight" ) ).intValue() );
    Game.waitFor( "the first screen to load its strings and font", () -> Game.i( "screenState" ) != 1 );
    assertTrue( ( (String[]) Game.get( "strings" ) )[ 40 ].contains( "|VERSION 1.0.0|" ) );
  }
}
