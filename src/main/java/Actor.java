// The level's actors: spawned from the level's entities (or created), updated, drawn and moved by events.
import javax.microedition.lcdui.Graphics;

class Actor
{
  // actor types: the index into spriteIds, spriteInfo (draw depth) and spriteFlags
  static final int ENEMY = 1, ITEM = 2, POWER_UP = 3, CHECKPOINT = 4, EXIT = 5, TRIGGER = 6, BLOCK = 7, HIDDEN_ITEM = 8, SPARK = 9;

  // flag bits; the low byte is the entity's word 1: 0x2 gone, 0x4 always live, 0x8 drawn, 0x10 comes back, 0x20 used
  static final int GONE = 0x2, VISIBLE = 0x8, USED = 0x20, FROZEN_HIT = 0x100;

  /**
   * Set by collide in 1/256 px along one axis; the other axis is 0.
   */
  static int pushX;

  static int pushY;

  /**
   * Shared scratch rects: touchesHero leaves the actor's body here and the hero's in scratchRect,
   * and updateEnemy reads both afterwards.
   */
  static short[] tempRect = new short [ 4 ];

  static short[] scratchRect = new short [ 4 ];

  static int comboCount;

  static int comboTimer;

  static byte[] levelCells;

  static byte[] pristineCells;

  // the loading screen's spinner: one line each, x1, y1, x2, y2 from the centre
  static final short[][] loadingShapes = new short[][] { { 0, -44, 0, -34 }, { 34, 0, 44, 0 }, { 0, 34, 0, 44 }, { -44, 0, -34, 0 } };

  int slot;

  int x;

  int y;

  int vx;

  int vy;

  int flags;

  // 28..31: the body's left, top, right and bottom offsets from x, y
  short[] fields = new short [ 32 ];

  int depth;

  int type;

  int entityIndex;

  int eventIndex;

  int eventPhase;

  int state;

  int direction;

  int animation;

  int animFrame;

  int timer;

  static final Actor create( int type, int state, int x, int y, boolean visible )
  {
    // x and y are in 1/256 px.
    Actor actor = GameCanvas.spawnActor( -1, true );
    actor.type = type;
    actor.x = x;
    actor.y = y;
    actor.init();
    actor.state = state;
    if ( visible ) {
      actor.setFlag( VISIBLE );
    }
    return actor;
  }

  static final void spawnFreezeEffect()
  {
    Hero hero = GameCanvas.player;
    // Offsets in pixels, moved to 1/256: up to 20 px either side and 0..30 px above the hero.
    create( SPARK, 0, hero.x + ( GameCanvas.randomRange( -20, 20 ) << 8 ), hero.y - ( GameCanvas.randomRange( 0, 30 ) << 8 ), true );
  }

  // a try starts on the level's own collision cells, without the areas marked in the last one
  static final void resetAll()
  {
    byte[] cells = GameCanvas.layerData[ 2 ];
    // A new level brings a new cell array. Its cells are copied, not overwritten, because they are
    // already the level's own.
    if ( levelCells != cells )
    {
      levelCells = cells;
      pristineCells = new byte[ cells.length ];
      System.arraycopy( cells, 0, pristineCells, 0, cells.length );
      return;
    }
    System.arraycopy( pristineCells, 0, cells, 0, cells.length );
  }

  // the collision cell (layer 2): 0 free, 10 wall; outside the map is wall
  static final int tileAt( int tx, int ty )
  {
    if ( tx < 0 || ty < 0 || tx >= GameCanvas.layerTilesW[ 2 ] || ty >= GameCanvas.layerTilesH[ 2 ] ) {
      // Outside the map counts as wall, so collide keeps actors on the map.
      return 10;
    }
    return GameCanvas.layerData[ 2 ][ ty * GameCanvas.layerTilesW[ 2 ] + tx ];
  }

  // how far (1/256 px) rect must move along one axis to leave the walls: back against a moving actor's speed,
  // else to the nearer side; the actor stops on that axis
  static final void collide( Actor actor, short[] rect, boolean vertical )
  {
    // along the axis: rect[ near ] and rect[ near + 2 ] are its edges
    int near = vertical ? 1 : 0;
    int speed = actor == null ? 0 : vertical ? actor.vy : actor.vx;
    int push = 0;
    // The rect is in pixels on 20 px cells. The far edge is taken minus 1, so a rect from 20 to 40
    // covers cell 1 only.
    for ( int ty = rect[ 1 ] / 20; ty <= ( rect[ 3 ] - 1 ) / 20; ty++ )
    {
      for ( int tx = rect[ 0 ] / 20; tx <= ( rect[ 2 ] - 1 ) / 20; tx++ )
      {
        int cell = vertical ? ty : tx;
        // Moving forward, the far edge goes back to the wall cell's start, which gives a negative
        // push. Otherwise the near edge goes to the cell's end. At rest, twice the centre
        // (rect[near] + rect[near + 2]) is compared with twice the cell's centre: rect 15..35
        // against cell 1 gives 50 < 60, so out = 20 - 35 = -15.
        int out = speed > 0 || speed == 0 && rect[ near ] + rect[ near + 2 ] < cell * 40 + 20 ? cell * 20 - rect[ near + 2 ] : cell * 20 + 20 - rect[ near ];
        // The deepest wall wins, and one push clears them all.
        if ( tileAt( tx, ty ) != 0 && Math.abs( out ) > Math.abs( push ) ) {
          push = out;
        }
      }
    }
    pushX = vertical ? 0 : push << 8;
    pushY = vertical ? push << 8 : 0;
    if ( actor != null && push != 0 )
    {
      if ( vertical ) {
        actor.vy = 0;
      }
      else {
        actor.vx = 0;
      }
    }
  }

  // sets the bits in set and clears those in clear on every collision cell that rect covers
  static final void markArea( short[] rect, int set, int clear )
  {
    // Unlike collide, the far edges are inclusive, so a rect ending on a cell border also marks
    // the next cell. The rect must lie within the map.
    for ( int ty = rect[ 1 ] / 20; ty <= rect[ 3 ] / 20; ty++ )
    {
      for ( int tx = rect[ 0 ] / 20; tx <= rect[ 2 ] / 20; tx++ )
      {
        int cell = ty * GameCanvas.layerTilesW[ 2 ] + tx;
        // & binds before |, so the clear bits go first, then the set bits.
        GameCanvas.layerData[ 2 ][ cell ] = (byte) ( GameCanvas.layerData[ 2 ][ cell ] & ~clear | set );
      }
    }
  }

  static final void drawShape( Graphics graphics, short[] shape, int x, int y )
  {
    graphics.setColor( 16777215 );
    for ( int i = 0; i < shape.length; i += 4 ) {
      graphics.drawLine( x + shape[ i ], y + shape[ i + 1 ], x + shape[ i + 2 ], y + shape[ i + 3 ] );
    }
  }

  boolean spawn( int slot, int entityIndex, boolean force )
  {
    if ( entityIndex >= 0 )
    {
      int at = GameCanvas.entityOffsets[ entityIndex ];
      // Entities marked gone stay away unless the spawn is forced.
      if ( !force && ( GameCanvas.entityData[ at + 1 ] & GONE ) != 0 ) {
        return false;
      }
      type = GameCanvas.entityData[ at ];
      // Only the entity's low byte is taken, so higher bits such as FROZEN_HIT start clear.
      flags = GameCanvas.entityData[ at + 1 ] & 0xff;
      // Entity coordinates are in pixels and actor coordinates in 1/256 px.
      x = GameCanvas.entityData[ at + 2 ] << 8;
      y = GameCanvas.entityData[ at + 3 ] << 8;
    }
    else {
      flags = 0;
    }
    this.slot = slot;
    this.entityIndex = entityIndex;
    eventIndex = -1;
    eventPhase = 0;
    state = 0;
    vx = 0;
    vy = 0;
    timer = 0;
    direction = 1;
    animation = 0;
    animFrame = 0;
    return true;
  }

  // draw depth from the type, body box from the first frame of its animation
  void init()
  {
    depth = GameCanvas.spriteInfo[ type ];
    Animation animation = GameCanvas.animations[ GameCanvas.spriteIds[ type ] ];
    byte[] part = animation.frames[ 0 ];
    // A frame part is three bytes: part, dx, dy. frameInfo holds a width and height pair per part.
    // Part at -8, -20 of size 16 x 20 gives a box of -8, -20, 8, 0.
    fields[ 28 ] = part[ 1 ];
    fields[ 29 ] = part[ 2 ];
    fields[ 30 ] = (short) ( part[ 1 ] + animation.sheet.frameInfo[ part[ 0 ] * 2 ] );
    fields[ 31 ] = (short) ( part[ 2 ] + animation.sheet.frameInfo[ part[ 0 ] * 2 + 1 ] );
  }

  boolean release()
  {
    return true;
  }

  // out of view: the entity keeps where the actor was
  void onDespawn()
  {
    // Codes 0x4002 and 0x4003 are entity words 2 and 3, kept in pixels.
    setField( (short) 0x4002, x >> 8 );
    setField( (short) 0x4003, y >> 8 );
  }

  void preUpdate()
  {
    // Frozen time stops every animation but the player's.
    if ( !GameCanvas.timeFrozen || this == GameCanvas.player ) {
      animFrame++;
    }
  }

  void update()
  {
    switch ( type )
    {
      case ENEMY:
        updateEnemy();
        break;
      case ITEM:
      case POWER_UP:
      case HIDDEN_ITEM:
        if ( touchesHero() ) {
          collect();
        }
        break;
      case CHECKPOINT:
        if ( !hasFlag( USED ) && touchesHero() )
        {
          setFlag( USED );
          GameCanvas.player.setField( (short) 0x4002, x >> 8 );
          GameCanvas.player.setField( (short) 0x4003, y >> 8 );
          GameCanvas.saveCheckpoint();
          GameCanvas.showPopup( 45 );
        }
        break;
      case EXIT:
        if ( state == 0 && touchesHero() )
        {
          state = 1;
          GameCanvas.slideDir = -1;
          GameCanvas.showFlyer = true;
          GameCanvas.hintShown = true;
        }
        else if ( state == 1 && ++timer > 24 ) {
          GameCanvas.resultsPending = true;
        }
        break;
      case TRIGGER:
        if ( !hasFlag( USED ) && GameCanvas.activeEvent < 0 )
        {
          GameCanvas.player.fillBounds( 0, tempRect );
          if ( GameCanvas.intersects( tempRect, GameCanvas.getEntityBounds( entityIndex, scratchRect ) ) )
          {
            GameCanvas.activeEvent = GameCanvas.findEventForActor( entityIndex );
            GameCanvas.eventActorIdx = entityIndex;
            GameCanvas.eventTarget = this;
          }
        }
        break;
      case BLOCK:
        updateBlock();
        break;
      case SPARK:
        // Rises 2 px a frame and is gone after 13 frames.
        y -= 512;
        if ( ++timer > 12 ) {
          GameCanvas.despawnActor( slot );
        }
        break;
      default:
        break;
    }
  }

  final void collect()
  {
    if ( type == ITEM )
    {
      Hero.collected++;
      if ( GameCanvas.bonusMode ) {
        GameCanvas.bonusItems++;
      }
    }
    else if ( type == POWER_UP )
    {
      Hero.powerUp = 1;
      GameCanvas.messageTimer = 200;
    }
    else {
      GameCanvas.timedStats[ 3 ]++;
    }
    GameCanvas.needsRedraw = true;
    GameCanvas.playCue( 7 );
    // The entity is marked gone, so spawn skips it from now on.
    remove();
  }

  final void updateEnemy()
  {
    Hero hero = GameCanvas.player;
    boolean touching = touchesHero();
    // jumped on from above
    if ( hasFlag( FROZEN_HIT ) || touching && hero.vy > 0 && scratchRect[ 3 ] < tempRect[ 1 ] + 12 )
    {
      if ( touching ) {
        // -1536 is a bounce of 6 px a frame upwards.
        hero.vy = -1536;
      }
      beaten();
      return;
    }
    // Frozen enemies neither move nor hurt, but they can still be beaten above.
    if ( GameCanvas.timeFrozen ) {
      return;
    }
    // Shifts bind after -, so this is (hero.x - x) >> 8, in pixels.
    int dx = hero.x - x >> 8;
    int dy = hero.y - y >> 8;
    // after a hit it turns away for a while
    if ( touching )
    {
      hero.hurt( dx < 0 ? -1 : 1 );
      setDirection( dx < 0 ? 1 : -1 );
      timer = 24;
    }
    else if ( timer > 0 ) {
      timer--;
    }
    // notices the hero when near and in sight
    state = timer == 0 && GameCanvas.approxMagnitude( dx, dy ) < 100 && GameCanvas.lineClear( x >> 8, ( y >> 8 ) - 9, hero.x >> 8, ( hero.y >> 8 ) - 12 ) ? 2 : 1;
    if ( state == 2 && dx != 0 ) {
      setDirection( dx < 0 ? -1 : 1 );
    }
    // stops at walls and edges: patrolling, it turns there
    vx = tileAt( ( ( x >> 8 ) + direction * 10 ) / 20, ( y >> 8 ) / 20 ) == 0 ? 0 : direction * ( state == 2 ? 512 : 256 );
    move();
    // collide also zeroes vx at a wall, so a patrol turns at walls as well as at edges.
    if ( vx == 0 && state == 1 ) {
      setDirection( -direction );
    }
  }

  final void beaten()
  {
    GameCanvas.timedStats[ 2 ]++;
    if ( GameCanvas.bonusMode )
    {
      // A kill while comboTimer is still above 0 extends the combo. The nth kill in a row scores
      // 10 * n, so two give 10 + 20.
      comboCount = comboTimer > 0 ? comboCount + 1 : 1;
      comboTimer = 25;
      GameCanvas.bonusKills++;
      GameCanvas.bonusPoints += 10 * comboCount;
    }
    GameCanvas.playCue( 8 );
    remove();
  }

  // moves a whole cell when the hero pushes it or when nothing is under it; GameCanvas.placeSelectedActor marks it solid where it lands
  final void updateBlock()
  {
    int cellX = ( x >> 8 ) / 20;
    int cellY = ( y >> 8 ) / 20;
    int dx = 0;
    int dy = 0;
    if ( tileAt( cellX, cellY ) == 0 ) {
      dy = 20;
    }
    else if ( Hero.pendingAction == this && tileAt( cellX + GameCanvas.player.direction, cellY - 1 ) == 0 ) {
      dx = GameCanvas.player.direction * 20;
    }
    // The push request is used up every frame, so one push moves the block one cell.
    if ( Hero.pendingAction == this ) {
      Hero.pendingAction = null;
    }
    // State 0 is the first frame: the block is placed solid even if it doesn't move.
    if ( state == 0 || dx != 0 || dy != 0 )
    {
      state = 1;
      fillBounds( 1, tempRect );
      // Inset 1 keeps the rect inside the block's own cells. Without it, a box from 0 to 20 would
      // also clear cell 1.
      markArea( tempRect, 0, collisionFlags() );
      x += dx << 8;
      y += dy << 8;
      GameCanvas.placeSelectedActor( 0 );
    }
  }

  final boolean touchesHero()
  {
    fillBounds( 0, tempRect );
    GameCanvas.player.fillBounds( 0, scratchRect );
    return GameCanvas.intersects( tempRect, scratchRect );
  }

  // gone for good (or until out of view, for entities that come back)
  final void remove()
  {
    // Entity word 1 gets the flags' low byte plus GONE.
    setField( (short) 0x4001, flags & 0xff | GONE );
    GameCanvas.despawnActor( slot );
  }

  // falls, then moves along x and y, stopped by the walls
  final void move()
  {
    // Gravity adds 1 px a frame. The cap of 11 px stays under one 20 px cell, so a fall cannot
    // pass through a floor cell in one step.
    vy += 256;
    if ( vy > 2816 ) {
      vy = 2816;
    }
    // Each axis is resolved on its own, so a wall hit along x leaves the fall along y as it was.
    x += vx;
    fillBounds( 0, tempRect );
    collide( this, tempRect, false );
    x += pushX;
    y += vy;
    fillBounds( 0, tempRect );
    collide( this, tempRect, true );
    y += pushY;
  }

  // each of the actor's steps (8 bytes: start, animation, message line (-2 clears), direction, vx, vy) begins at its event step
  void updateEvent()
  {
    byte[] steps = GameCanvas.eventData[ GameCanvas.activeEvent ][ eventIndex ];
    // Advances at most one phase a frame, once the next phase's start step has come. Start steps
    // are unsigned bytes.
    if ( eventPhase * 8 + 8 < steps.length && ( steps[ eventPhase * 8 + 8 ] & 0xff ) <= GameCanvas.eventStep ) {
      eventPhase++;
    }
    int at = eventPhase * 8;
    // Settings apply only on the frame of the start step, and the velocity carries on every frame
    // after. A negative animation keeps the current one, -1 leaves the message alone, and
    // direction 0 keeps the facing.
    if ( ( steps[ at ] & 0xff ) == GameCanvas.eventStep )
    {
      if ( steps[ at + 1 ] >= 0 ) {
        setAnimation( steps[ at + 1 ] );
      }
      if ( steps[ at + 2 ] >= 0 )
      {
        GameCanvas.message = GameCanvas.levelMessages[ steps[ at + 2 ] ];
        GameCanvas.textStart = 0;
        GameCanvas.hasAutoMessage = true;
      }
      else if ( steps[ at + 2 ] == -2 ) {
        GameCanvas.message = null;
      }
      if ( steps[ at + 3 ] != 0 ) {
        setDirection( steps[ at + 3 ] );
      }
      vx = GameCanvas.makeShort( steps[ at + 4 ], steps[ at + 5 ] );
      vy = GameCanvas.makeShort( steps[ at + 6 ], steps[ at + 7 ] );
    }
    x += vx;
    y += vy;
  }

  void draw( Graphics graphics )
  {
    Animation animation = GameCanvas.animations[ GameCanvas.spriteIds[ type ] ];
    // The frame advances every 2 game frames and loops over the sequence.
    byte[] sequence = animation.sequences[ this.animation ];
    graphics.setClip( 0, 0, 240, 275 );
    animation.draw( sequence[ animFrame / 2 % sequence.length ], ( x >> 8 ) - GameCanvas.cameraX, ( y >> 8 ) - GameCanvas.cameraY, direction < 0 );
  }

  final void setActive( boolean active )
  {
    if ( active ) {
      clearFlag( USED );
    }
    else {
      setFlag( USED );
    }
    // Writes the low byte back to entity word 1, so USED outlasts a despawn.
    setField( (short) 0x4001, flags & 0xff );
  }

  final void setAnimation( int sequence )
  {
    // Asking for the running sequence doesn't restart it.
    if ( animation != sequence )
    {
      animation = sequence;
      animFrame = 0;
    }
  }

  final void restartAnimation()
  {
    animFrame = 0;
  }

  final void setDirection( int direction )
  {
    this.direction = direction;
  }

  // the body, shrunk by inset on every side
  final void fillBounds( int inset, short[] rect )
  {
    // Pixels. Inset 1 on a 0..20 box gives 1..19.
    rect[ 0 ] = (short) ( ( x >> 8 ) + fields[ 28 ] + inset );
    rect[ 1 ] = (short) ( ( y >> 8 ) + fields[ 29 ] + inset );
    rect[ 2 ] = (short) ( ( x >> 8 ) + fields[ 30 ] - inset );
    rect[ 3 ] = (short) ( ( y >> 8 ) + fields[ 31 ] - inset );
  }

  // the collision cell value the actor's area takes: a wall
  final int collisionFlags()
  {
    return 10;
  }

  final boolean hasFlag( int mask )
  {
    return ( flags & mask ) != 0;
  }

  final void setFlag( int mask )
  {
    flags |= mask;
  }

  final void clearFlag( int mask )
  {
    flags &= ~mask;
  }

  // a code with 0x4000 names a word of the actor's entity, any other one of its fields
  final int getField( short code )
  {
    if ( ( code & 0x4000 ) != 0 ) {
      // Needs entityIndex >= 0: there is no check here.
      return GameCanvas.entityData[ GameCanvas.entityOffsets[ entityIndex ] + ( code & 0xff ) ];
    }
    return fields[ code & 0xff ];
  }

  final void setField( short code, int value )
  {
    if ( ( code & 0x4000 ) == 0 ) {
      fields[ code & 0xff ] = (short) value;
    }
    else if ( entityIndex >= 0 ) {
      GameCanvas.setEntityField( entityIndex, code, value );
    }
  }
}
