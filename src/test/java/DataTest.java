import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest
{
  // the packed files, read back by the game's own loaders
  @Test
  public void stringsFontAndLevelsReadBack() throws Exception
  {
    Game.toMenu();
    Class<?> canvas = Game.type( "GameCanvas" );
    String[] ui = (String[]) Game.call( canvas, "loadStrings", 0 );
    assertEquals( 75, ui.length );
    assertEquals( "New game", ui[ 9 ] );
    short[] glyphs = (short[]) Game.get( Game.get( "fontRenderer" ), "frameInfo" );
    int upperBase = Game.i( "upperBase" );
    assertTrue( glyphs[ ( upperBase + 'W' - 'A' ) * 2 ] > glyphs[ ( upperBase + 'I' - 'A' ) * 2 ] );
    assertEquals( 12, ( (int[]) Game.get( "soundOffsets" ) ).length );
    Game.set( "loadProgress", 0 );
    while ( ( (Integer) Game.call( canvas, "loadLevelStep", 2 ) ).intValue() < 100 )
    {
    }
    assertEquals( 24, Game.i( "entityCount" ) );
    assertEquals( 0, Game.i( "eventCount" ) );
    Game.call( canvas, "unloadLevel" );
    Game.set( "loadProgress", 0 );
  }
}
