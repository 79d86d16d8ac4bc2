// The player's actor: walks, jumps, gets hurt, freezes time with its power-up and keeps the camera on itself.
final class Hero extends Actor
{
  /**
   * hurt removes 10 per hit, so 60 allows six hits.
   */
  static int maxHealth = 60;

  static int collected;

  /**
   * freeze needs this above 0 and clears it to 0 when it finds a target.
   */
  static int powerUp;

  // the enemy the time freeze strikes
  static Actor target;

  // the actor the hero asks to act in its own update: the block it pushes
  static Actor pendingAction;

  int health;

  // states: 1 stands, 2 walks, 3 hurt, 4 rises, 5 falls
  void init()
  {
    super.init();
    health = maxHealth;
    state = 1;
    setAnimation( 0 );
    // Positions carry 8 fractional bits; the camera is aimed 12 pixels above the hero.
    GameCanvas.setCameraTarget( x >> 8, ( y >> 8 ) - 12 );
  }

  void update()
  {
    // After hurt sets timer to 32, hits are ignored until it reaches 0, and state 3 is held while
    // timer is above 24.
    if ( timer > 0 ) {
      timer--;
    }
    if ( comboTimer > 0 ) {
      comboTimer--;
    }
    int walk = 0;
    // slideDir -1 stops all input. While hurt, vx is kept so the knockback continues.
    if ( GameCanvas.slideDir != -1 && state != 3 )
    {
      if ( GameCanvas.isHeld( 4 ) ) {
        walk = -1;
      }
      else if ( GameCanvas.isHeld( 8 ) ) {
        walk = 1;
      }
      if ( walk != 0 ) {
        setDirection( walk );
      }
      // walk << 10 moves 1024/256 = 4 pixels per tick.
      vx = walk << 10;
      if ( GameCanvas.isPressed( 1 ) && state < 3 ) {
        vy = -3072;
      }
      if ( GameCanvas.isPressed( 16384 ) && powerUp > 0 ) {
        freeze();
      }
    }
    else if ( state != 3 ) {
      vx = 0;
    }
    move();
    boolean onGround = pushY < 0;
    // When walking is blocked and the hero's bounds, shifted one pixel in the walk direction,
    // overlap selectedActor, that actor becomes the pending action.
    if ( walk != 0 && vx == 0 && GameCanvas.selectedActor != null )
    {
      fillBounds( 0, tempRect );
      GameCanvas.offsetRect( tempRect, walk, 0 );
      GameCanvas.selectedActor.fillBounds( 0, scratchRect );
      if ( GameCanvas.intersects( tempRect, scratchRect ) ) {
        pendingAction = GameCanvas.selectedActor;
      }
    }
    int next;
    if ( state == 3 && timer > 24 ) {
      next = 3;
    }
    else if ( !onGround ) {
      next = vy < 0 ? 4 : 5;
    }
    else {
      next = walk != 0 ? 2 : 1;
    }
    if ( next != state )
    {
      state = next;
      setAnimation( state == 2 ? 1 : state >= 4 ? 2 : 0 );
    }
    GameCanvas.setCameraTarget( x >> 8, ( y >> 8 ) - 12 );
  }

  // aims at the nearest enemy in reach, freezes time and shows the burst
  final void freeze()
  {
    Actor nearest = null;
    // Only enemies closer than 200 pixels qualify.
    int nearestDistance = 200;
    for ( int index = GameCanvas.actorHead; index >= 0; index = GameCanvas.actorNext[ index ] )
    {
      Actor actor = GameCanvas.actors[ index ];
      int distance = GameCanvas.approxMagnitude( actor.x - x >> 8, actor.y - y >> 8 );
      if ( actor.type == ENEMY && distance < nearestDistance )
      {
        nearest = actor;
        nearestDistance = distance;
      }
    }
    if ( nearest != null )
    {
      target = nearest;
      powerUp = 0;
      GameCanvas.needsRedraw = true;
      GameCanvas.setTimeFrozen( true );
      GameCanvas.setScreen( 15 );
      GameCanvas.playCue( 10 );
    }
  }

  final void resume()
  {
    state = 1;
    vx = 0;
    setAnimation( 0 );
  }

  final void hurt( int direction )
  {
    if ( timer > 0 ) {
      return;
    }
    health -= 10;
    timer = 32;
    state = 3;
    setAnimation( 0 );
    vx = direction * 768;
    vy = -1024;
    GameCanvas.hud.setFlag( 1073758208 );
    GameCanvas.needsRedraw = true;
    GameCanvas.shaking = true;
    GameCanvas.shakeTicks = 6;
    GameCanvas.playCue( 9 );
    if ( health <= 0 ) {
      GameCanvas.setScreen( 24 );
    }
  }
}
