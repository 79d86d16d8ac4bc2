// Test helper: starts target/game.jad in MicroEmulator (headless) once, presses the device's keys
// and reads the game's state through the class loader MicroEmulator loaded it with.
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * All members are static and the emulator starts only once, so every test shares one running game
 * and must first bring it to a known screen.
 */
final class Game
{
  /**
   * Device key codes as DisplayAccess receives them.
   */
  static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

  static MIDlet midlet;

  interface Condition
  {
    boolean holds() throws Exception;
  }

  /**
   * Synchronized and returns early once a MIDlet exists, so only the first call launches the
   * emulator.
   */
  static synchronized void start() throws Exception
  {
    if ( midlet != null )
    {
      return;
    }
    // Runs headless on the 240x300 device described under the device directory and loads
    // target/game.jad.
    Headless.main( new String[] { "--classpath", new File( "device" ).getAbsoluteFile().toURI().toString(), "--device",
      "me240x300/device.xml", "--quiet", new File( "target/game.jad" ).getAbsolutePath() } );
    midlet = MIDletBridge.getCurrentMIDlet();
  }

  static Class<?> type( String name ) throws Exception
  {
    // The game's classes must come from the loader that loaded the MIDlet. The same name resolved
    // through the test's own loader would give a different class, whose fields the game never
    // touches.
    return Class.forName( name, true, midlet.getClass().getClassLoader() );
  }

  /**
   * Walks up the superclasses so that inherited fields, such as x on the hero, are found too.
   */
  static Field field( Class<?> owner, String name ) throws Exception
  {
    for ( Class<?> c = owner; c != null; c = c.getSuperclass() )
    {
      try
      {
        Field f = c.getDeclaredField( name );
        f.setAccessible( true );
        return f;
      }
      catch ( NoSuchFieldException e )
      {
      }
    }
    throw new NoSuchFieldException( name );
  }

  // a static of GameCanvas, or of another class with "Class.name"
  static Object get( String name ) throws Exception
  {
    int dot = name.indexOf( '.' );
    // For example, "Hero.powerUp" reads the static powerUp of class Hero, while "frame" reads
    // GameCanvas.frame.
    return dot < 0 ? field( type( "GameCanvas" ), name ).get( null ) : field( type( name.substring( 0, dot ) ), name.substring( dot + 1 ) ).get( null );
  }

  static int i( String name ) throws Exception
  {
    return ( (Number) get( name ) ).intValue();
  }

  static void set( String name, Object value ) throws Exception
  {
    // Writes only GameCanvas statics; there is no "Class.name" form here.
    field( type( "GameCanvas" ), name ).set( null, value );
  }

  static Object get( Object object, String name ) throws Exception
  {
    return field( object.getClass(), name ).get( object );
  }

  static int i( Object object, String name ) throws Exception
  {
    return ( (Number) get( object, name ) ).intValue();
  }

  static void set( Object object, String name, Object value ) throws Exception
  {
    field( object.getClass(), name ).set( object, value );
  }

  /**
   * Matches by name and argument count only, taking the first such method. Boxed arguments are
   * unboxed by Method.invoke. Passing a Class calls a static method.
   */
  static Object call( Object object, String name, Object... args ) throws Exception
  {
    Class<?> owner = object instanceof Class ? (Class<?>) object : object.getClass();
    for ( Class<?> c = owner; c != null; c = c.getSuperclass() )
    {
      for ( Method m : c.getDeclaredMethods() )
      {
        if ( m.getName().equals( name ) && m.getParameterTypes().length == args.length )
        {
          m.setAccessible( true );
          return m.invoke( object instanceof Class ? null : object, args );
        }
      }
    }
    throw new NoSuchMethodException( name );
  }

  static Object hero() throws Exception
  {
    return get( "player" );
  }

  static void press( int key ) throws Exception
  {
    hold( key, 0 );
  }

  // the game reads one key state a frame (80 ms)
  static void hold( int key, int millis ) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
    display.keyPressed( key );
    // Holding the key 100 ms longer than asked means at least one 80 ms frame sees it. The 250 ms
    // after release lets the game act on it before the caller checks the state.
    Thread.sleep( millis + 100 );
    display.keyReleased( key );
    Thread.sleep( 250 );
  }

  static void waitFor( String what, Condition condition ) throws Exception
  {
    // Polls every 20 ms for up to 30 s, and the failure message names the screen the game was on.
    long end = System.currentTimeMillis() + 30000;
    while ( !condition.holds() )
    {
      if ( System.currentTimeMillis() > end )
      {
        fail( "timed out waiting for " + what + " (screen " + i( "screenState" ) + ")" );
      }
      Thread.sleep( 20 );
    }
  }

  static void waitForScreen( int screen ) throws Exception
  {
    waitFor( "screen " + screen, () -> i( "screenState" ) == screen );
  }

  // from wherever the game is, the way a player goes back to the main menu
  static void toMenu() throws Exception
  {
    start();
    // Each pass presses the key that leaves the current screen. Screens not listed are waited on,
    // and the loop gives up after 60 s.
    long end = System.currentTimeMillis() + 60000;
    while ( i( "screenState" ) != 7 )
    {
      if ( System.currentTimeMillis() > end )
      {
        fail( "no way back to the menu from screen " + i( "screenState" ) );
      }
      switch ( i( "screenState" ) )
      {
        case 0:
          // On screen 0 the right soft key is pressed only after frame 95.
          if ( i( "frame" ) > 95 )
          {
            press( RIGHT_SOFT );
          }
          Thread.sleep( 100 );
          break;
        case 10:
          press( LEFT_SOFT );
          break;
        case 11:
          press( DOWN );
          press( SELECT );
          break;
        case 12:
        case 6:
        case 8:
        case 18:
        case 21:
        case 22:
        case 24:
        case 99999:
          press( RIGHT_SOFT );
          break;
        case 3:
          press( RIGHT_SOFT );
          break;
        case 27:
          press( LEFT_SOFT );
          break;
        case 19:
          // Screen 19 is left with the right soft key when endOfRun is set, otherwise with SELECT.
          press( ( (Boolean) get( "endOfRun" ) ).booleanValue() ? RIGHT_SOFT : SELECT );
          break;
        case 15:
        case 16:
        case 26:
          press( SELECT );
          break;
        default:
          Thread.sleep( 100 );
          break;
      }
    }
  }

  // the hero's next start: new game in normal mode, up to the level's first frame
  static void newGame() throws Exception
  {
    toMenu();
    choose( 9 );
    waitForScreen( 21 );
    // Screen 21's cursor is moved up to its first entry before choosing.
    while ( i( "menuCursor" ) != 0 )
    {
      press( UP );
    }
    press( SELECT );
    waitFor( "level 0", () -> i( "screenState" ) == 10 );
  }

  // moves the main menu's cursor to the item with that string and chooses it
  static void choose( int item ) throws Exception
  {
    for ( int tries = 0; tries < 10; tries++ )
    {
      // Which item list is shown depends on maxLevel and allLevelsOpen. Up to 10 DOWN presses are
      // tried before failing.
      boolean full = i( "maxLevel" ) > 1 || ( (Boolean) get( "allLevelsOpen" ) ).booleanValue();
      int[] items = (int[]) get( full ? "menuFull" : "menuShort" );
      if ( items[ i( "menuCursor" ) ] == item )
      {
        press( SELECT );
        return;
      }
      press( DOWN );
    }
    fail( "no menu item " + item );
  }

  // the first live actor of that type
  static Object actor( int type ) throws Exception
  {
    Object[] actors = (Object[]) get( "actors" );
    int[] next = (int[]) get( "actorNext" );
    // Live actors form a list from actorHead through actorNext, ended by a negative index.
    for ( int index = i( "actorHead" ); index >= 0; index = next[ index ] )
    {
      if ( i( actors[ index ], "type" ) == type )
      {
        return actors[ index ];
      }
    }
    return null;
  }

  // puts the hero on a spot of the map (cell x, cell y) and lets the game run on
  static void placeHero( int cellX, int cellY ) throws Exception
  {
    // x is the cell's centre and y its bottom, both in 1/256 px, and the velocity is left as it
    // was. For example, cell (9, 16) gives x 190 << 8 = 48640 and y 340 << 8 = 87040.
    Object hero = hero();
    set( hero, "x", ( cellX * 20 + 10 ) << 8 );
    set( hero, "y", ( cellY * 20 + 20 ) << 8 );
  }
}
