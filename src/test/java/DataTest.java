/*
 * Starts the game in the emulator through Game and checks its packed data with the game's own
 * loaders, which are called by name through reflection. It covers the UI strings and font widths,
 * the sound cues decoded by Java Sound, the angle tables, a full level load, and the
 * decompressor's output compared with a stream that arrives in two pieces. Every member is reached
 * by its name as a string, so renaming a GameCanvas member breaks this test only when it runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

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
    // The font frames must start with 'A' at upperBase, so 'W' must come out wider than 'I'.
    assertTrue( glyphs[ ( upperBase + 'W' - 'A' ) * 2 ] > glyphs[ ( upperBase + 'I' - 'A' ) * 2 ] );
    // the cues as the game keeps them: songs 0..5 are MIDI, sounds from 6 on WAV
    int[] cues = (int[]) Game.get( "soundOffsets" );
    byte[] sounds = (byte[]) Game.get( "soundData" );
    assertEquals( 12, cues.length );
    // Cue n ends where cue n+1 starts, so 12 offsets bound 11 clips.
    for ( int cue = 0; cue < 11; cue++ )
    {
      ByteArrayInputStream clip = new ByteArrayInputStream( sounds, cues[ cue ], cues[ cue + 1 ] - cues[ cue ] );
      assertTrue( cue <= 5 ? MidiSystem.getSequence( clip ).getTickLength() > 0 : AudioSystem.getAudioInputStream( clip ).getFrameLength() > 0 );
    }
    // the angle tables: a direction's sine part runs along x, its cosine part along y, in every quadrant
    for ( int[] v : new int[][] { { 300, 400 }, { -400, 300 }, { -300, -400 }, { 400, -300 } } )
    {
      Object angle = Game.call( canvas, "atan2Angle", v[ 0 ], v[ 1 ] );
      // Each vector is a 3-4-5 triangle with length 500, so scaling by 500 must give back the
      // original components to within 8.
      assertEquals( v[ 0 ], ( (Integer) Game.call( canvas, "sinScaled", 500, angle ) ).intValue(), 8 );
      assertEquals( v[ 1 ], ( (Integer) Game.call( canvas, "cosScaled", 500, angle ) ).intValue(), 8 );
    }
    // loadProgress is reset so the level loads from its first step. loadLevelStep is called until
    // it reports 100.
    Game.set( "loadProgress", 0 );
    while ( ( (Integer) Game.call( canvas, "loadLevelStep", 2 ) ).intValue() < 100 )
    {
    }
    assertEquals( 24, Game.i( "entityCount" ) );
    assertEquals( 0, Game.i( "eventCount" ) );
    Game.call( canvas, "unloadLevel" );
    Game.set( "loadProgress", 0 );
    // a packed file that the stream hands over in pieces unpacks as it does in one read
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    InputStream in = canvas.getResourceAsStream( "/t" );
    for ( int b; ( b = in.read() ) >= 0; ) {
      file.write( b );
    }
    byte[] packed = file.toByteArray();
    Game.call( canvas, "decompress", packed );
    byte[] whole = (byte[]) Game.get( "lzOutput" );
    Game.call( canvas, "openStream", (Object) null );
    // Splitting at byte 100 makes the reader cross a stream boundary in the middle of the data.
    Game.call( canvas, "openStream", new DataInputStream( new SequenceInputStream( new ByteArrayInputStream( packed, 0, 100 ), new ByteArrayInputStream( packed, 100, packed.length - 100 ) ) ) );
    byte[] read = new byte[ whole.length ];
    DataInputStream stream = (DataInputStream) Game.get( "dataStream" );
    stream.readFully( read );
    assertArrayEquals( whole, read );
    // Nothing may follow the unpacked bytes.
    assertEquals( -1, stream.read() );
    Game.call( canvas, "openStream", (Object) null );
  }
}
