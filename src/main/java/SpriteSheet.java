// SpriteSheet: paletted frames read from a data stream and drawn through MIDP images
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
  // 0 sprites, 1 tiles and splash, 2 font: the index into limits
  int kind;

  // per frame: width, height
  short[] frameInfo;

  // per frame: its colour indices, row by row
  byte[][] pixels;

  int[][] palettes;

  // built frame images, [palette][frame]
  Image[][] images;

  int palette;

  // ARGB scratch buffer for building frame images
  static int[] cache;

  // per kind: frames below it keep their built image (-1: all, 0: none)
  static int[] limits = { -1, -1, -1 };

  static final void configure( int kind, int value )
  {
    limits[ kind ] = value;
  }

  final void load() throws Exception
  {
    DataInputStream in = GameCanvas.dataStream;
    int frameCount = in.readShort();
    int paletteCount = in.readUnsignedByte();
    int colorCount = in.readUnsignedByte();
    palettes = new int[ paletteCount ][ colorCount ];
    for ( int p = 0; p < paletteCount; p++ )
    {
      for ( int c = 0; c < colorCount; c++ )
      {
        palettes[ p ][ c ] = in.readInt();
      }
    }
    frameInfo = new short[ frameCount * 2 ];
    pixels = new byte[ frameCount ][];
    for ( int f = 0; f < frameCount; f++ )
    {
      int w = in.readUnsignedByte();
      int h = in.readUnsignedByte();
      frameInfo[ f * 2 ] = (short) w;
      frameInfo[ f * 2 + 1 ] = (short) h;
      pixels[ f ] = new byte[ w * h ];
      in.readFully( pixels[ f ] );
    }
    images = new Image[ paletteCount ][ frameCount ];
    palette = 0;
  }

  // the frame's image in the current palette
  final Image buildImage( int frame )
  {
    int w = frameInfo[ frame * 2 ];
    int h = frameInfo[ frame * 2 + 1 ];
    if ( cache == null || cache.length < w * h )
    {
      cache = new int[ w * h ];
    }
    int[] colors = palettes[ palette ];
    byte[] data = pixels[ frame ];
    for ( int i = w * h - 1; i >= 0; i-- )
    {
      cache[ i ] = colors[ data[ i ] & 0xff ];
    }
    return Image.createRGBImage( cache, w, h, true );
  }

  final void createImages( int first, int count )
  {
    int end = count < 0 ? pixels.length : first + count;
    for ( int f = first; f < end; f++ )
    {
      for ( int p = 0; p < images.length; p++ )
      {
        images[ p ][ f ] = null;
      }
      if ( limits[ kind ] == -1 || f < limits[ kind ] )
      {
        images[ palette ][ f ] = buildImage( f );
      }
    }
  }

  final void setPalette( int palette )
  {
    this.palette = palette;
  }

  final void drawFrame( Graphics g, int frame, int x, int y, int flip, int anchor )
  {
    Image image = images[ palette ][ frame ];
    if ( image == null )
    {
      image = buildImage( frame );
      if ( limits[ kind ] == -1 || frame < limits[ kind ] )
      {
        images[ palette ][ frame ] = image;
      }
    }
    g.drawRegion( image, 0, 0, frameInfo[ frame * 2 ], frameInfo[ frame * 2 + 1 ], flip, x, y, anchor );
  }
}
