/*
 * Plays level 0 and the bonus level through Game and checks the behaviour that Actor.updateEnemy,
 * Actor.beaten, Actor.collect and Actor.updateBlock produce. The tests cover patrolling and
 * chasing, the hurt on touch, counting stomped enemies and the hidden item, the freeze power-up,
 * pushing the block, and bonus combos. Each test begins with Game.newGame or Game.toMenu because
 * all tests share one running game. The tests move the hero by writing its position directly, then
 * wait on the game's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// level 0: enemy E (always live) on the ledge at cells 15..18, enemy F at 34, block B at 12, hidden item S at (3, 2); level 2 is the bonus level
public class EnemyTest
{
  /**
   * Index 2 counts beaten enemies (Actor.beaten) and index 3 counts hidden items (Actor.collect).
   */
  static int stat( int index ) throws Exception
  {
    return ( (int[]) Game.get( "timedStats" ) )[ index ];
  }

  static boolean flag( String name ) throws Exception
  {
    return ( (Boolean) Game.get( name ) ).booleanValue();
  }

  // drops the hero onto the enemy from just above it
  static void stomp( Object enemy ) throws Exception
  {
    Object hero = Game.hero();
    Game.set( hero, "x", Game.get( enemy, "x" ) );
    // The hero is placed 24 px above the enemy so it is falling (vy > 0) when it touches. Its
    // bottom is then within 12 px of the enemy's top, which updateEnemy treats as a jump from
    // above.
    Game.set( hero, "y", Game.i( enemy, "y" ) - ( 24 << 8 ) );
  }

  @Test
  public void anEnemyWalksNoticesTheHeroAndHurtsOnTouch() throws Exception
  {
    Game.newGame();
    Object patrol = Game.actor( 1 );
    int x = Game.i( patrol, "x" );
    Game.waitFor( "the enemy to walk", () -> Game.i( patrol, "x" ) != x );
    Game.placeHero( 31, 16 );
    // 30 * 20 << 8 is pixel 600 in 1/256 px units. Only an enemy past cell 30 passes this check,
    // which tells F at cell 34 apart from E on cells 15..18.
    Game.waitFor( "enemy F", () -> Game.actor( 1 ) != null && Game.i( Game.actor( 1 ), "x" ) > 30 * 20 << 8 );
    Object enemy = Game.actor( 1 );
    // State 2 is chasing. Direction -1 means facing left, toward the hero at cell 31.
    Game.waitFor( "the enemy to chase", () -> Game.i( enemy, "state" ) == 2 && Game.i( enemy, "direction" ) == -1 );
    Object hero = Game.hero();
    Game.waitFor( "the hurt: bar down and blinking, view shaking", () -> Game.i( hero, "health" ) == 50 && flag( "shaking" )
      && ( Game.i( Game.get( "hud" ), "flags" ) & 0x40004000 ) != 0 );
  }

  @Test
  public void resultsCountEnemiesBeatenAndTheHiddenItem() throws Exception
  {
    Game.newGame();
    Game.placeHero( 3, 2 );
    Game.waitFor( "the hidden item", () -> stat( 3 ) == 1 );
    stomp( Game.actor( 1 ) );
    Game.waitFor( "the enemy beaten", () -> stat( 2 ) == 1 && Game.actor( 1 ) == null );
    Game.placeHero( 38, 16 );
    Game.waitForScreen( 19 );
    assertEquals( 1, stat( 2 ) );
    assertEquals( 1, stat( 3 ) );
    assertTrue( stat( 6 ) >= 50 + 100 + 2000 );
  }

  @Test
  public void theFreezeStopsEnemiesAndStrikesTheNearest() throws Exception
  {
    Game.newGame();
    Game.placeHero( 23, 16 );
    Game.waitFor( "the power-up", () -> Game.i( "Hero.powerUp" ) == 1 );
    Game.placeHero( 31, 16 );
    Game.waitFor( "enemy F", () -> Game.actor( 1 ) != null && Game.i( Game.actor( 1 ), "x" ) > 30 * 20 << 8 );
    Object nearest = Game.actor( 1 );
    // With the power-up held, SELECT starts the freeze: screen 15, time frozen, the nearest enemy
    // as the target, and the first layer switched to palette 1.
    Game.press( Game.SELECT );
    assertEquals( 15, Game.i( "screenState" ) );
    assertTrue( flag( "timeFrozen" ) );
    assertSame( nearest, Game.get( "Hero.target" ) );
    assertEquals( 1, Game.i( ( (Object[]) Game.get( "layerRenderers" ) )[ 0 ], "palette" ) );
    Game.waitForScreen( 10 );
    Game.waitFor( "the target beaten", () -> stat( 2 ) == 1 );
    Object other = Game.actor( 1 );
    int x = Game.i( other, "x" );
    // While time is frozen updateEnemy returns before moving, so the other enemy's x must stay put
    // for half a second.
    Thread.sleep( 500 );
    assertTrue( flag( "timeFrozen" ) );
    assertEquals( x, Game.i( other, "x" ) );
    Game.waitFor( "time to come back", () -> !flag( "timeFrozen" ) );
    assertEquals( 0, Game.i( ( (Object[]) Game.get( "layerRenderers" ) )[ 0 ], "palette" ) );
  }

  @Test
  public void theBlockMovesWhenPushedAndStandsSolid() throws Exception
  {
    Game.newGame();
    Object block = Game.actor( 7 );
    int cell = ( Game.i( block, "x" ) >> 8 ) / 20;
    Class<?> actor = Game.type( "Actor" );
    // The block's cell on row 16 is marked as a wall (10) once the block has been placed.
    assertEquals( 10, Game.call( actor, "tileAt", cell, 16 ) );
    Game.placeHero( cell - 1, 16 );
    Game.hold( Game.RIGHT, 200 );
    int moved = ( Game.i( block, "x" ) >> 8 ) / 20;
    // After the push the old cell must be free again and the new cell must be a wall.
    assertTrue( moved > cell );
    assertEquals( 0, Game.call( actor, "tileAt", cell, 16 ) );
    assertEquals( 10, Game.call( actor, "tileAt", moved, 16 ) );
  }

  @Test
  public void theBonusLevelScoresCombosAndRunsOutIntoItsResults() throws Exception
  {
    Game.toMenu();
    Game.choose( 11 );
    Game.waitFor( "the bonus level", () -> Game.i( "screenState" ) == 10 && flag( "bonusMode" ) );
    Game.placeHero( 4, 13 );
    Game.waitFor( "an item", () -> Game.i( "bonusItems" ) == 1 );
    stomp( Game.actor( 1 ) );
    Game.waitFor( "a beaten enemy", () -> Game.i( "bonusKills" ) == 1 );
    stomp( Game.actor( 1 ) );
    Game.waitFor( "a combo", () -> Game.i( "bonusKills" ) == 2 );
    // The second stomp comes while comboTimer is still above 0, so comboCount becomes 2 and the
    // points are 10 * 1 + 10 * 2 = 30.
    assertEquals( 2, Game.i( "Actor.comboCount" ) );
    assertEquals( 10 + 20, Game.i( "bonusPoints" ) );
    Game.waitForScreen( 19 );
    assertEquals( 2, ( (int[]) Game.get( "bonusStats" ) )[ 1 ] );
    Game.waitFor( "the whole table", () -> Game.i( "frame" ) > 25 );
    Game.press( Game.SELECT );
    Game.waitFor( "play again?", () -> flag( "endOfRun" ) );
    Game.press( Game.LEFT_SOFT );
    // A bonusTimeLeft above 250 shows the bonus level started over rather than carrying on.
    Game.waitFor( "the bonus level again", () -> Game.i( "screenState" ) == 10 && Game.i( "bonusTimeLeft" ) > 250 );
  }
}
