// Animation: the frames (sheet parts) and sequences of one sprite
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Each frame is a list of parts, three bytes per part: the sheet frame (read unsigned), then the
 * signed x and y offsets from the drawing position. Each sequence is a list of frame indices.
 */
final class Animation
{
  SpriteSheet sheet;

  Image image;

  byte[][] frames;

  byte[][] sequences;

  /**
   * The stream must hold, in this order: a sheet index byte, the frame count, and for each frame
   * its part count followed by three bytes per part; then the sequence count, and for each
   * sequence its length and bytes. The sheet and its image are taken from GameCanvas arrays, so
   * those arrays must be filled before this runs.
   */
  final void load() throws Exception
  {
    DataInputStream in = GameCanvas.dataStream;
    int sprite = in.readByte();
    sheet = GameCanvas.sheetRenderers[ sprite ];
    image = GameCanvas.sheetImages[ sprite ];
    frames = new byte[ in.readUnsignedByte() ][];
    for ( int f = 0; f < frames.length; f++ )
    {
      frames[ f ] = new byte[ in.readUnsignedByte() * 3 ];
      in.readFully( frames[ f ] );
    }
    sequences = new byte[ in.readUnsignedByte() ][];
    for ( int s = 0; s < sequences.length; s++ )
    {
      sequences[ s ] = new byte[ in.readUnsignedByte() ];
      in.readFully( sequences[ s ] );
    }
  }

  final void draw( int frame, int x, int y, boolean mirror )
  {
    Graphics g = GameCanvas.screen;
    byte[] parts = frames[ frame ];
    for ( int i = 0; i < parts.length; i += 3 )
    {
      int part = parts[ i ] & 0xff;
      int dx = parts[ i + 1 ];
      // With no sheet, each part is the whole image, so the image's own width is used.
      int w = sheet != null ? sheet.frameInfo[ part * 2 ] : image.getWidth();
      // Mirroring measures the offset from the right edge. For example, x 100, dx 4 and w 10 draw
      // at 86..96, which is the mirror of 104..114 about x.
      int px = mirror ? x - dx - w : x + dx;
      if ( sheet != null )
      {
        sheet.drawFrame( g, part, px, y + parts[ i + 2 ], mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT );
      }
      else
      {
        g.drawRegion( image, 0, 0, w, image.getHeight(), mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, px, y + parts[ i + 2 ], Graphics.TOP | Graphics.LEFT );
      }
    }
  }
}
