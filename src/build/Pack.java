// Pack: builds every game resource from src/data into an output folder (LZMA packed where the game wants it)
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.*;
import javax.sound.sampled.*;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class Pack
{
  /**
   * font() draws one glyph for each character of this string, in this order, once per font, so a
   * character's frame is its position plus the string's length times the font number.
   */
  static final String CHARSET = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00dc\u00c4\u00d6\u00fc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1";

  /**
   * writePacked stops the build with exit status 1 when the LZMA output of any resource is larger
   * than this many bytes.
   */
  static final int MAX_PACKED = 31000;

  /**
   * main reads level0.txt up to level2.txt, and config writes this count followed by one sprite
   * mask per level.
   */
  static final int LEVELS = 3;

  /**
   * Sprite numbers at or above this are level sprites, kept in ib/ab. readLevel sets bit 1 <<
   * sprite only for these, so sprite 10 gives mask 1024 and sprite 11 gives 2048.
   */
  static final int SHARED = 10;

  /**
   * config writes this total first; writeSprites builds sprites 0..9 in ia/aa and 10..11 in ib/ab,
   * which is twelve in all.
   */
  static final int SPRITES = 12;

  // actor type, its sprite, draw depth, flags (types not listed: all 0)
  static final int[][] TYPES = {
    { 0, 3, 5, 0 }, { 1, 10, 4, 0 }, { 2, 4, 2, 0 }, { 3, 5, 2, 0 }, { 4, 6, 1, 0 }, { 5, 7, 1, 0 },
    { 6, 0, -1, 0 }, { 7, 11, 3, 0x10 }, { 8, 9, 2, 0 }, { 9, 8, 6, 0 }, { 10, 0, -1, 0 },
    { 20, 1, 0, 0 }, { 39, 2, 0, 0 } };

  // plain one-colour pictures: name, width, height, colour
  static final Object[][] PICTURES = {
    { "logo", 120, 40, 0x3050A0 }, { "ubi", 120, 60, 0x2060C0 }, { "new", 24, 12, 0xE02020 },
    { "g1", 200, 100, 0x305070 }, { "g2", 200, 100, 0x507030 }, { "g3", 200, 100, 0x703050 },
    { "ad_1", 160, 120, 0x604020 }, { "ad_2", 160, 120, 0x206040 }, { "ad_3", 160, 120, 0x402060 },
    { "ad_leftarrow", 12, 20, 0xC0C0C0 }, { "ad_rightarrow", 12, 20, 0xC0C0C0 },
    { "ad_leftarrowpressed", 12, 20, 0xFFFFFF }, { "ad_rightarrowpressed", 12, 20, 0xFFFFFF } };

  /**
   * main sets this before the first write, and writePacked and writeFile resolve every output name
   * against it.
   */
  static Path outDir;

  // one line of a source file, split into words, with its place for error messages
  static final class Line
  {
    /**
     * The file name and 1-based line number, used as the prefix of every error message.
     */
    String where;
    String text;
    /**
     * A blank line gives a single empty word, so words[0] always exists.
     */
    String[] words;

    /**
     * The text is trimmed before splitting on runs of whitespace so that indentation does not
     * produce an empty first word.
     */
    Line( String where, String text )
    {
      this.where = where;
      this.text = text;
      this.words = text.trim().split( "\\s+" );
    }

    /**
     * The word count includes the keyword and both bounds are inclusive, so "times 5 10" matches
     * is( "times", 3, 3 ).
     */
    boolean is( String key, int minWords, int maxWords )
    {
      return words[ 0 ].equals( key ) && words.length >= minWords && words.length <= maxWords;
    }

    /**
     * This parses word i as a decimal int within min..max inclusive. Any failure ends the build
     * through fail, which exits, so the return 0 is never reached.
     */
    int num( int i, int min, int max )
    {
      check( i < words.length, where, "missing value in: " + text );
      try
      {
        int v = Integer.parseInt( words[ i ] );
        check( v >= min && v <= max, where, "number " + v + " out of " + min + ".." + max + " in: " + text );
        return v;
      }
      catch ( NumberFormatException e )
      {
        fail( where, "bad number '" + words[ i ] + "' in: " + text );
        return 0;
      }
    }

    /**
     * Only a single ASCII letter is accepted; entity lines, start, events and steps all name map
     * cells this way.
     */
    char letter( int i )
    {
      check( i < words.length && words[ i ].length() == 1 && isLetter( words[ i ].charAt( 0 ) ), where, "expected a letter in: " + text );
      return words[ i ].charAt( 0 );
    }
  }

  // a DataOutputStream that collects into memory
  static final class Out extends DataOutputStream
  {
    /**
     * Everything written goes to an in-memory buffer, big-endian as DataOutputStream writes it,
     * and bytes() returns all of it.
     */
    Out()
    {
      super( new ByteArrayOutputStream() );
    }

    byte[] bytes()
    {
      return ( (ByteArrayOutputStream) out ).toByteArray();
    }
  }

  // a SpriteSheet stream being built: palettes and frames of colour indices
  static final class Sheet
  {
    /**
     * bytes() writes only the first palette's length as the colour count, so every palette must
     * have that many colours.
     */
    int[][] palettes;
    List<int[]> sizes = new ArrayList<>();
    List<byte[]> pixels = new ArrayList<>();

    Sheet( int[]... palettes )
    {
      this.palettes = palettes;
    }

    /**
     * data must hold w * h colour indices row by row; w and h are each written as one byte, so
     * only 0..255 survives.
     */
    void add( int w, int h, byte[] data )
    {
      sizes.add( new int[] { w, h } );
      pixels.add( data );
    }

    void rect( int w, int h, int color )
    {
      byte[] data = new byte[ w * h ];
      Arrays.fill( data, (byte) color );
      add( w, h, data );
    }

    /**
     * The layout is a short frame count, a byte palette count, a byte colour count, each colour as
     * an ARGB int, then per frame a width byte, a height byte and its pixels. This is the order
     * SpriteSheet.load reads back.
     */
    byte[] bytes() throws IOException
    {
      Out o = new Out();
      o.writeShort( sizes.size() );
      o.writeByte( palettes.length );
      o.writeByte( palettes[ 0 ].length );
      for ( int[] palette : palettes )
      {
        for ( int c : palette )
        {
          o.writeInt( c );
        }
      }
      for ( int f = 0; f < sizes.size(); f++ )
      {
        o.writeByte( sizes.get( f )[ 0 ] );
        o.writeByte( sizes.get( f )[ 1 ] );
        o.write( pixels.get( f ) );
      }
      return o.bytes();
    }
  }

  /**
   * This prints to stderr and exits with status 1, so code after a failed check never runs.
   */
  static final void fail( String where, String message )
  {
    System.err.println( "Pack: " + where + ": " + message );
    System.exit( 1 );
  }

  static final void check( boolean ok, String where, String message )
  {
    if ( !ok )
    {
      fail( where, message );
    }
  }

  /**
   * Accented letters are not letters here, so map cells holding them are neither entities nor
   * walls.
   */
  static final boolean isLetter( char c )
  {
    return ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' );
  }

  /**
   * Strings come first because their table count bounds story and level references, and stories
   * come before levels for the same reason. The level masks then feed config.
   */
  public static void main( String[] args ) throws Exception
  {
    // Headless mode lets AWT render fonts and images without a display.
    System.setProperty( "java.awt.headless", "true" );
    check( args.length == 2, "usage", "java -cp xz.jar src/build/Pack.java <dataDir> <outDir>" );
    Path data = Path.of( args[ 0 ] );
    outDir = Path.of( args[ 1 ] );
    Files.createDirectories( outDir );

    // Each table becomes one entry: a short string count, then every string in writeUTF form with
    // its own two-byte length.
    List<List<String>> tables = readStrings( data.resolve( "strings.txt" ) );
    List<byte[]> entries = new ArrayList<>();
    for ( List<String> table : tables )
    {
      Out o = new Out();
      o.writeShort( table.size() );
      for ( String s : table )
      {
        o.writeUTF( s );
      }
      entries.add( o.bytes() );
    }
    writePacked( "t", offsetTable( entries ) );

    List<byte[]> stories = readStories( data.resolve( "story.txt" ), tables.size() );
    writePacked( "st", offsetTable( stories ) );

    List<byte[]> maps = new ArrayList<>();
    List<byte[]> levels = new ArrayList<>();
    int[] masks = new int[ LEVELS ];
    for ( int n = 0; n < LEVELS; n++ )
    {
      // readLevel appends to maps and levels, so level n's entries sit at index n of "m" and "s".
      masks[ n ] = readLevel( data.resolve( "level" + n + ".txt" ), tables.size(), stories.size(), maps, levels );
    }
    writePacked( "m", offsetTable( maps ) );
    writePacked( "s", offsetTable( levels ) );
    writePacked( "c", config( masks ) );
    writeSprites();
    writePacked( "font.gli", font() );
    // Three palettes of two colours each; the two 20x20 frames use colour index 0 and index 1.
    Sheet tiles = new Sheet( new int[] { 0xFF182028, 0xFF808080 }, new int[] { 0xFF102040, 0xFF7090C0 }, new int[] { 0xFF301818, 0xFFA06060 } );
    tiles.rect( 20, 20, 0 );
    tiles.rect( 20, 20, 1 );
    writePacked( "l", offsetTable( List.of( tiles.bytes() ) ) );
    writePacked( "sou", offsetTable( sounds() ) );

    // 180 identical 20x20 frames under two palettes, written unpacked.
    Sheet splash = new Sheet( new int[] { 0xFF203060 }, new int[] { 0xFF204020 } );
    for ( int k = 0; k < 180; k++ )
    {
      splash.rect( 20, 20, 0 );
    }
    writeFile( "splash.gli", splash.bytes() );
    // Each picture is a solid-colour PNG file written unpacked.
    for ( Object[] p : PICTURES )
    {
      writeFile( p[ 0 ] + ".png", png( (Integer) p[ 1 ], (Integer) p[ 2 ], (Integer) p[ 3 ] ) );
    }
  }

  // ---- sources ----

  // the lines of a file, without blank lines and // comments (unless keepAll)
  static final List<Line> readLines( Path file, boolean keepAll ) throws IOException
  {
    check( Files.exists( file ), file.toString(), "file not found" );
    List<String> texts = Files.readAllLines( file );
    List<Line> lines = new ArrayList<>();
    for ( int i = 0; i < texts.size(); i++ )
    {
      String text = texts.get( i );
      // readLevel asks for every line so that map rows keep their exact text. The original line
      // numbers survive filtering because i + 1 is taken from the unfiltered list.
      if ( keepAll || !( text.trim().isEmpty() || text.trim().startsWith( "//" ) ) )
      {
        lines.add( new Line( file.getFileName() + ":" + ( i + 1 ), text ) );
      }
    }
    return lines;
  }

  /**
   * The file is made of "table K" headers, where K must equal the number of tables so far (0, 1,
   * ...), and "N: text" lines, where N must be the next index in the current table.
   */
  static final List<List<String>> readStrings( Path file ) throws IOException
  {
    List<List<String>> tables = new ArrayList<>();
    for ( Line line : readLines( file, false ) )
    {
      if ( line.is( "table", 2, 2 ) )
      {
        line.num( 1, tables.size(), tables.size() );
        tables.add( new ArrayList<>() );
        continue;
      }
      int colon = line.text.indexOf( ':' );
      // colon > 0 requires at least one character before the colon, and a string line before any
      // table header is rejected.
      check( !tables.isEmpty() && colon > 0, line.where, "expected 'table K' or 'N: text': " + line.text );
      List<String> table = tables.get( tables.size() - 1 );
      check( line.text.substring( 0, colon ).trim().equals( "" + table.size() ), line.where, "expected string number " + table.size() + ": " + line.text );
      String text = line.text.substring( colon + 1 );
      // Only one space after the colon is dropped, so "3: Hi" gives "Hi" and "3:  Hi" gives " Hi".
      table.add( text.startsWith( " " ) ? text.substring( 1 ) : text );
    }
    return tables;
  }

  /**
   * A story starts with "story K table T" and collects two-word "TYPE LINE" pairs until the next
   * header or the end of the file. Each story is encoded to bytes at once, so the pairs list can
   * be cleared and reused.
   */
  static final List<byte[]> readStories( Path file, int tableCount ) throws IOException
  {
    List<byte[]> stories = new ArrayList<>();
    List<Line> pairs = new ArrayList<>();
    Line story = null;
    for ( Line line : readLines( file, false ) )
    {
      if ( line.is( "story", 4, 4 ) && line.words[ 2 ].equals( "table" ) )
      {
        if ( story != null )
        {
          stories.add( story( story, pairs, tableCount ) );
        }
        story = line;
        // This is checked after the previous story was added, so K must equal the number of
        // stories already finished.
        line.num( 1, stories.size(), stories.size() );
        pairs.clear();
      }
      else
      {
        check( story != null && line.words.length == 2, line.where, "expected 'story K table T' or 'TYPE LINE': " + line.text );
        pairs.add( line );
      }
    }
    if ( story != null )
    {
      stories.add( story( story, pairs, tableCount ) );
    }
    return stories;
  }

  /**
   * The layout is a byte table index (0..tableCount-1), a short pair count, then per pair a type
   * byte (-1..2, so -1 becomes 0xFF) and a line byte (0..127).
   */
  static final byte[] story( Line story, List<Line> pairs, int tableCount ) throws IOException
  {
    Out o = new Out();
    o.writeByte( story.num( 3, 0, tableCount - 1 ) );
    o.writeShort( pairs.size() );
    for ( Line pair : pairs )
    {
      o.writeByte( pair.num( 0, -1, 2 ) );
      o.writeByte( pair.num( 1, 0, 127 ) );
    }
    return o.bytes();
  }

  // reads levelN.txt and adds its /m and /s entries; returns the level sprites its entities use
  static final int readLevel( Path file, int tableCount, int storyCount, List<byte[]> maps, List<byte[]> levels ) throws IOException
  {
    String where = file.getFileName().toString();
    int flags = 0;
    int time1 = 0;
    int time2 = 0;
    int messages = -1;
    int story = -1;
    Line start = null;
    List<String> rows = new ArrayList<>();
    Map<Character, Line> defs = new HashMap<>();
    List<Line> events = new ArrayList<>();
    Map<Line, List<Line>> steps = new HashMap<>();
    List<Line> lines = readLines( file, true );
    for ( int i = 0; i < lines.size(); i++ )
    {
      Line line = lines.get( i );
      // readLines kept blank and comment lines, so they are skipped here for everything outside a
      // map block.
      if ( line.text.trim().isEmpty() || line.text.trim().startsWith( "//" ) )
      {
        continue;
      }
      if ( line.is( "flags", 2, 2 ) )
      {
        flags = line.num( 1, Integer.MIN_VALUE, Integer.MAX_VALUE );
      }
      else if ( line.is( "times", 3, 3 ) )
      {
        time1 = line.num( 1, -32768, 32767 );
        time2 = line.num( 2, -32768, 32767 );
      }
      else if ( line.is( "messages", 2, 2 ) )
      {
        messages = line.num( 1, -1, tableCount - 1 );
      }
      else if ( line.is( "story", 2, 2 ) )
      {
        story = line.num( 1, -1, storyCount - 1 );
      }
      else if ( line.is( "map", 1, 1 ) )
      {
        // Inside a map block only comment lines are skipped, and blank lines become rows. The loop
        // stops on the "end" line, and the outer i++ then moves past it.
        for ( i++; i < lines.size() && !lines.get( i ).text.trim().equals( "end" ); i++ )
        {
          if ( !lines.get( i ).text.trim().startsWith( "//" ) )
          {
            rows.add( lines.get( i ).text );
          }
        }
        // Running off the end of the file leaves i equal to lines.size().
        check( i < lines.size(), line.where, "map without 'end'" );
      }
      else if ( line.is( "entity", 5, 99 ) )
      {
        // A later entity line for the same letter replaces the earlier one.
        defs.put( line.letter( 1 ), line );
      }
      else if ( line.is( "start", 2, 2 ) )
      {
        start = line;
      }
      else if ( line.is( "event", 3, 99 ) )
      {
        events.add( line );
        steps.put( line, new ArrayList<>() );
      }
      else if ( line.is( "step", 8, 8 ) && !events.isEmpty() )
      {
        steps.get( events.get( events.size() - 1 ) ).add( line );
        // The step's letter must be one of the event's actor words, which start at word 2.
        check( Arrays.asList( events.get( events.size() - 1 ).words ).indexOf( "" + line.letter( 1 ) ) >= 2, line.where, "step for a letter that is not an actor of its event: " + line.text );
      }
      else
      {
        fail( line.where, "malformed line: " + line.text );
      }
    }
    check( !rows.isEmpty() && start != null, where, "needs a 'map' and a 'start' line" );
    int w = rows.get( 0 ).length();
    int h = rows.size();
    for ( String row : rows )
    {
      check( row.length() == w, where, "map rows differ in length: '" + row + "'" );
    }

    // /m entry: layer 0 background, 1 walls drawn, 2 collision
    Out m = new Out();
    // Header bytes: a 0, then the layer count of 3. Each layer is a 0 byte, short width, short
    // height, 12 zero bytes, then w * h tile bytes row by row.
    m.writeByte( 0 );
    m.writeByte( 3 );
    for ( int layer = 0; layer < 3; layer++ )
    {
      m.writeByte( 0 );
      m.writeShort( w );
      m.writeShort( h );
      m.write( new byte[ 12 ] );
      for ( String row : rows )
      {
        for ( int x = 0; x < w; x++ )
        {
          boolean wall = row.charAt( x ) == '#';
          // A row "#.." gives 0,0,0 in layer 0, then 1,127,127 in layer 1 and 3,255,255 in layer
          // 2.
          m.writeByte( layer == 0 ? 0 : layer == 1 ? ( wall ? 1 : 127 ) : ( wall ? 3 : 0xFF ) );
        }
      }
    }
    maps.add( m.bytes() );

    // entities in map order; index: letter -> entity index (-1 when the letter is in several cells)
    Out entities = new Out();
    Map<Character, Integer> index = new HashMap<>();
    int count = 0;
    int wordBytes = 0;
    int used = 0;
    // Cells are scanned row by row, left to right, so entity indices follow reading order.
    for ( int y = 0; y < h; y++ )
    {
      for ( int x = 0; x < w; x++ )
      {
        char c = rows.get( y ).charAt( x );
        if ( !isLetter( c ) )
        {
          continue;
        }
        Line def = defs.get( c );
        check( def != null, where, "letter '" + c + "' in the map has no 'entity' line" );
        // The type is limited to 0..39 so that it fits the 40-entry columns written by config.
        int type = def.num( 2, 0, 39 );
        int margin = def.num( 4, 0, 100 );
        int extra = def.words.length - 5;
        // There are ten shorts: the type, the value, the cell's bottom centre in pixels, two
        // zeros, and the cell grown by margin cells on each side. For example, cell (2,1) with
        // margin 1 gives position (50,40) and box (20,0)-(80,60).
        int[] words = { type, def.num( 3, -32768, 65535 ), x * 20 + 10, y * 20 + 20, 0, 0,
          ( x - margin ) * 20, ( y - margin ) * 20, ( x + 1 + margin ) * 20, ( y + 1 + margin ) * 20 };
        entities.writeByte( extra );
        for ( int word : words )
        {
          entities.writeShort( word );
        }
        for ( int e = 0; e < extra; e++ )
        {
          entities.writeShort( def.num( 5 + e, -32768, 65535 ) );
        }
        for ( int[] t : TYPES )
        {
          // Only types whose sprite is a level sprite set a bit; type 1 (sprite 10) sets 1024 and
          // type 7 (sprite 11) sets 2048.
          used |= t[ 0 ] == type && t[ 1 ] >= SHARED ? 1 << t[ 1 ] : 0;
        }
        // A letter seen in a second cell maps to -1 and stays -1, which entity() later rejects.
        index.put( c, index.containsKey( c ) ? -1 : count );
        // This counts the ten fixed shorts plus the extras, but not the extra-count byte; 2 extras
        // give 24 bytes.
        wordBytes += ( extra + 10 ) * 2;
        count++;
      }
    }

    // /s entry
    Out s = new Out();
    // The layout is flags, the two times, the entity count, wordBytes, the entity records, the
    // start entity, the events, and then messages and story as bytes, where -1 is written as 0xFF.
    s.writeInt( flags );
    s.writeShort( time1 );
    s.writeShort( time2 );
    s.writeShort( count );
    s.writeShort( wordBytes );
    s.write( entities.bytes() );
    s.writeShort( entity( start, 1, index ) );
    s.writeByte( events.size() );
    for ( Line event : events )
    {
      s.writeShort( event.num( 1, 0, 32767 ) );
      s.writeByte( event.words.length - 2 );
      for ( int a = 2; a < event.words.length; a++ )
      {
        // Each actor is written as its entity index followed by those steps of the event, in file
        // order, whose letter matches it.
        s.writeShort( entity( event, a, index ) );
        List<Line> mine = new ArrayList<>();
        for ( Line step : steps.get( event ) )
        {
          if ( step.letter( 1 ) == event.letter( a ) )
          {
            mine.add( step );
          }
        }
        s.writeByte( mine.size() );
        for ( Line step : mine )
        {
          for ( int b = 2; b < 6; b++ )
          {
            // Four bytes (-128..255) and two shorts per step.
            s.writeByte( step.num( b, -128, 255 ) );
          }
          s.writeShort( step.num( 6, -32768, 32767 ) );
          s.writeShort( step.num( 7, -32768, 32767 ) );
        }
      }
    }
    s.writeByte( messages );
    s.writeByte( story );
    levels.add( s.bytes() );
    return used;
  }

  // the entity index of the single map cell holding the letter at word i of the line
  static final int entity( Line line, int i, Map<Character, Integer> index )
  {
    // A letter not on the map gives null and a letter in several cells gives -1; both stop the
    // build.
    Integer e = index.get( line.letter( i ) );
    check( e != null && e >= 0, line.where, "letter '" + line.words[ i ] + "' must be in exactly one map cell: " + line.text );
    return e;
  }

  // ---- generated resources ----

  static final byte[] config( int[] masks ) throws IOException
  {
    Out o = new Out();
    o.writeByte( SPRITES );
    o.writeByte( SHARED );
    o.writeByte( LEVELS );
    for ( int n = 0; n < LEVELS; n++ )
    {
      o.writeByte( n );
    }
    for ( int n = 0; n < LEVELS; n++ )
    {
      o.writeInt( masks[ n ] );
    }
    byte[][] columns = new byte[ 3 ][ 40 ];
    for ( int[] t : TYPES )
    {
      for ( int c = 0; c < 3; c++ )
      {
        // Types missing from TYPES keep 0 in all three columns; a depth of -1 is stored as 0xFF.
        columns[ c ][ t[ 0 ] ] = (byte) t[ c + 1 ];
      }
    }
    o.writeByte( 40 );
    for ( byte[] column : columns )
    {
      o.write( column );
    }
    for ( int i = 0; i <= 32; i++ )
    {
      // There are 33 tangent values from 0 to 45 degrees, scaled by 4096; i = 16 gives round(4096
      // * 0.41421) = 1697 and i = 32 gives 4096.
      o.writeShort( (int) Math.round( 4096 * Math.tan( Math.toRadians( i * 45.0 / 32 ) ) ) );
    }
    for ( int a = 0; a <= 64; a++ )
    {
      // There are 65 sine values from 0 to 90 degrees, scaled by 4096; a = 32 gives 2896 and a =
      // 64 gives 4096.
      o.writeShort( (int) Math.round( 4096 * Math.sin( Math.toRadians( a * 90.0 / 64 ) ) ) );
    }
    for ( int a = 0; a <= 64; a++ )
    {
      // The cosine runs the other way: a = 0 gives 4096 and a = 64 rounds to 0.
      o.writeShort( (int) Math.round( 4096 * Math.cos( Math.toRadians( a * 90.0 / 64 ) ) ) );
    }
    return o.bytes();
  }

  /**
   * Sprites 0..9 go into ia/aa in sprite order and 10..11 into ib/ab. Every image entry starts
   * with a flag byte, 1 for a Sheet and 0 for a PNG, and every animation starts with its sprite
   * number.
   */
  static final void writeSprites() throws IOException
  {
    List<byte[]> ia = new ArrayList<>();
    List<byte[]> aa = new ArrayList<>();

    // 0 HUD, drawn at (120, 0): icon, icon-alt, counter box, strip, corner, bonus marker, digits 0..9, lower edge, two markers.
    // Frames 9, 11..20 and 21 (bonus level) are drawn inside the HUD's clip; 10, 1 and 2 every frame, just below the HUD.
    Sheet hud = new Sheet( new int[] { 0, 0xFFE0B000, 0xFFFFFFFF, 0xFF404040, 0xFFC0C0C0, 0xFFFF8000 } );
    hud.rect( 24, 22, 1 );
    hud.rect( 24, 22, 2 );
    hud.rect( 48, 22, 3 );
    hud.rect( 240, 3, 4 );
    hud.rect( 12, 12, 4 );
    hud.rect( 16, 6, 5 );
    for ( char d = '0'; d <= '9'; d++ )
    {
      // The ten digits become sheet frames 6..15, white (index 2) on index 0, drawn in 8x14 with
      // the baseline at 12.
      hud.add( 8, 14, glyph( new Font( "SansSerif", Font.BOLD, 12 ), d, 8, 14, 12, 2 ) );
    }
    hud.rect( 240, 2, 4 );
    hud.rect( 6, 6, 2 );
    hud.rect( 6, 6, 1 );
    // Each entry lists (sheetFrame, dx, dy) triples; {} has no parts, and entry 9 has two. The
    // null slots are filled by the loop below, which must run before animation() reads their
    // lengths.
    int[][] hudFrames = {
      { 0, -119, 2 }, { 17, -118, 27 }, { 18, -118, 27 }, { 3, -120, 0 }, { 3, -120, 14 }, {}, { 4, 0, 0 }, { 4, 0, 0 }, {},
      { 0, -119, 2, 2, 70, 2 }, { 16, -120, 25 }, null, null, null, null, null, null, null, null, null, null, { 5, 48, 2 } };
    for ( int d = 0; d < 10; d++ )
    {
      // Animation frame 11 + d shows digit d (sheet frame 6 + d) at (76,6).
      hudFrames[ 11 + d ] = new int[] { 6 + d, 76, 6 };
    }
    ia.add( sheetEntry( hud ) );
    aa.add( animation( 0, hudFrames, new int[][] { { 0 } } ) );

    // 1 loading: one frame, four palettes
    Sheet loading = new Sheet( new int[] { 0, 0xFFFF4040 }, new int[] { 0, 0xFF40FF40 }, new int[] { 0, 0xFF4080FF }, new int[] { 0, 0xFFFFFF40 } );
    loading.rect( 32, 32, 1 );
    ia.add( sheetEntry( loading ) );
    aa.add( animation( 1, new int[][] { { 0, -16, -16 } }, new int[][] { { 0 } } ) );

    // 2 flyer: a PNG (flag 0)
    Out flyer = new Out();
    flyer.writeByte( 0 );
    flyer.write( png( 60, 30, 0x4060C0 ) );
    ia.add( flyer.bytes() );
    aa.add( animation( 2, new int[][] { { 0, -30, -15 } }, new int[][] { { 0 } } ) );

    // 3 hero: standing, walking and jumping
    Sheet hero = new Sheet( new int[] { 0, 0xFF2040FF, 0xFF80C0FF } );
    hero.rect( 14, 24, 1 );
    hero.rect( 14, 22, 2 );
    ia.add( sheetEntry( hero ) );
    // Hero picks sequence 0 when standing or hurt, 1 (alternating both frames) when walking, and 2
    // when rising or falling.
    aa.add( animation( 3, new int[][] { { 0, -7, -24 }, { 1, -7, -22 } }, new int[][] { { 0 }, { 0, 1 }, { 1 } } ) );

    // 4..9: item, power-up, checkpoint, exit, freeze effect, hidden item
    simple( ia, aa, 4, 10, 10, 0xFFFFE000, -5, -15, 1 );
    simple( ia, aa, 5, 12, 12, 0xFF00C000, -6, -16, 1 );
    simple( ia, aa, 6, 8, 30, 0xFF00E0E0, -4, -30, 1 );
    simple( ia, aa, 7, 20, 40, 0xFFE000E0, -10, -40, 1 );
    simple( ia, aa, 8, 4, 4, 0xFFC0E0FF, -2, -2, 1 );
    simple( ia, aa, 9, 10, 10, 0xFFFF8000, -5, -15, 1 );
    writePacked( "ia", offsetTable( ia ) );
    writePacked( "aa", offsetTable( aa ) );

    // level sprites: 10 enemy, 11 block
    List<byte[]> ib = new ArrayList<>();
    List<byte[]> ab = new ArrayList<>();
    // The enemy gets two sequences, and both show frame 0.
    simple( ib, ab, 10, 16, 18, 0xFFE02020, -8, -18, 2 );
    simple( ib, ab, 11, 20, 20, 0xFF8B5A2B, -10, -20, 1 );
    writePacked( "ib", offsetTable( ib ) );
    writePacked( "ab", offsetTable( ab ) );
  }

  // a one-rectangle sprite: animation frame 0 is the rectangle at (dx, dy); every sequence is [0]
  static final void simple( List<byte[]> sheets, List<byte[]> animations, int sprite, int w, int h, int color, int dx, int dy, int sequences ) throws IOException
  {
    Sheet sheet = new Sheet( new int[] { 0, color } );
    sheet.rect( w, h, 1 );
    sheets.add( sheetEntry( sheet ) );
    int[][] seqs = new int[ sequences ][];
    Arrays.fill( seqs, new int[] { 0 } );
    animations.add( animation( sprite, new int[][] { { 0, dx, dy } }, seqs ) );
  }

  static final byte[] sheetEntry( Sheet sheet ) throws IOException
  {
    Out o = new Out();
    o.writeByte( 1 );
    o.write( sheet.bytes() );
    return o.bytes();
  }

  // frames: per animation frame its parts as (sheetFrame, dx, dy) triples
  static final byte[] animation( int sprite, int[][] frames, int[][] sequences ) throws IOException
  {
    Out o = new Out();
    o.writeByte( sprite );
    o.writeByte( frames.length );
    for ( int[] parts : frames )
    {
      o.writeByte( parts.length / 3 );
      for ( int p : parts )
      {
        o.writeByte( p );
      }
    }
    o.writeByte( sequences.length );
    for ( int[] seq : sequences )
    {
      o.writeByte( seq.length );
      for ( int f : seq )
      {
        o.writeByte( f );
      }
    }
    return o.bytes();
  }

  // colour indices (ink or 0) of one character centred in w x h, its baseline at y = baseline, no antialiasing
  static final byte[] glyph( Font font, char c, int w, int h, int baseline, int ink )
  {
    BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
    Graphics2D g = image.createGraphics();
    g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
    g.setFont( font );
    g.setColor( Color.WHITE );
    g.drawString( String.valueOf( c ), ( w - g.getFontMetrics().charWidth( c ) ) / 2, baseline );
    g.dispose();
    byte[] data = new byte[ w * h ];
    for ( int i = 0; i < data.length; i++ )
    {
      // i % w is the column and i / w the row, which matches the row-by-row layout Sheet expects.
      data[ i ] = (byte) ( ( image.getRGB( i % w, i / w ) >>> 24 ) > 127 ? ink : 0 );
    }
    return data;
  }

  // two fonts of the game's charset; '~' is drawn as '>', '$' as '<' and '#' as a menu sign
  static final byte[] font() throws IOException
  {
    Sheet sheet = new Sheet( new int[] { 0, 0xFFFFFFFF }, new int[] { 0, 0xFFFFE080 } );
    Font[] fonts = { new Font( "SansSerif", Font.BOLD, 13 ), new Font( "SansSerif", Font.PLAIN, 12 ) };
    for ( Font font : fonts )
    {
      FontMetrics metrics = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ).createGraphics().getFontMetrics( font );
      for ( char c : CHARSET.toCharArray() )
      {
        char shown = c == '~' ? '>' : c == '$' ? '<' : c == '#' ? '\u2261' : c;
        // The width is clamped to 1..255 so that it fits the width byte and never makes an empty
        // frame.
        int w = Math.max( 1, Math.min( 255, metrics.charWidth( shown ) ) );
        sheet.add( w, 16, glyph( font, shown, w, 16, 13, 1 ) );
      }
    }
    return sheet.bytes();
  }

  // cues 0..5 tiny MIDI songs, 6..10 short WAV beeps
  static final List<byte[]> sounds() throws Exception
  {
    List<byte[]> cues = new ArrayList<>();
    int[][] songs = { { 60 }, { 60, 64, 67, 72 }, { 72, 67, 64, 60 }, { 60, 62 }, { 64, 62 }, { 67, 64, 60, 64, 67 } };
    for ( int[] notes : songs )
    {
      Sequence sequence = new Sequence( Sequence.PPQ, 24 );
      Track track = sequence.createTrack();
      for ( int n = 0; n < notes.length; n++ )
      {
        // At 24 ticks per quarter note, notes start 12 ticks apart and each sounds for 10 ticks.
        track.add( new MidiEvent( new ShortMessage( ShortMessage.NOTE_ON, 0, notes[ n ], 100 ), n * 12 ) );
        track.add( new MidiEvent( new ShortMessage( ShortMessage.NOTE_OFF, 0, notes[ n ], 0 ), n * 12 + 10 ) );
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      MidiSystem.write( sequence, 0, out );
      cues.add( out.toByteArray() );
    }
    int[][] beeps = { { 1000, 50 }, { 1500, 100 }, { 700, 100 }, { 300, 150 }, { 2000, 120 } };
    for ( int[] beep : beeps )
    {
      // At 8000 Hz there are 8 samples per millisecond, so a 50 ms beep takes 400 bytes.
      byte[] pcm = new byte[ 8 * beep[ 1 ] ];
      for ( int i = 0; i < pcm.length; i++ )
      {
        // This is a square wave around the unsigned midpoint 128; for 1000 Hz, samples 0..3 are
        // 176 and samples 4..7 are 80.
        pcm[ i ] = (byte) ( ( i * beep[ 0 ] * 2 / 8000 ) % 2 == 0 ? 176 : 80 );
      }
      AudioFormat format = new AudioFormat( 8000, 8, 1, false, false );
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      AudioSystem.write( new AudioInputStream( new ByteArrayInputStream( pcm ), format, pcm.length ), AudioFileFormat.Type.WAVE, out );
      cues.add( out.toByteArray() );
    }
    return cues;
  }

  static final byte[] png( int w, int h, int rgb ) throws IOException
  {
    BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
    Graphics2D g = image.createGraphics();
    g.setColor( new Color( rgb ) );
    g.fillRect( 0, 0, w, h );
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write( image, "png", out );
    return out.toByteArray();
  }

  // ---- output ----

  static final byte[] offsetTable( List<byte[]> entries ) throws IOException
  {
    // The table holds a short count and then each entry's cumulative end offset, counted from the
    // start of the data. Sizes 5 and 3 give count 2 and ends 5 and 8; an entry starts at the
    // previous end, or at 0 for the first.
    Out o = new Out();
    o.writeShort( entries.size() );
    int end = 0;
    for ( byte[] e : entries )
    {
      end += e.length;
      o.writeInt( end );
    }
    for ( byte[] e : entries )
    {
      o.write( e );
    }
    return o.bytes();
  }

  static final void writePacked( String name, byte[] data ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Passing data.length puts the uncompressed size in the .lzma header, and finish() must run
    // before the buffer is read.
    LZMAOutputStream lzma = new LZMAOutputStream( out, new LZMA2Options(), data.length );
    lzma.write( data );
    lzma.finish();
    byte[] packed = out.toByteArray();
    // An oversized resource stops the build before anything is written for it.
    check( packed.length <= MAX_PACKED, name, "packed size " + packed.length + " bytes is over " + MAX_PACKED );
    System.out.println( name + ": " + data.length + " -> " + packed.length + " bytes" );
    Files.write( outDir.resolve( name ), packed );
  }

  static final void writeFile( String name, byte[] data ) throws IOException
  {
    System.out.println( name + ": " + data.length + " bytes" );
    Files.write( outDir.resolve( name ), data );
  }
}
