import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hoja de sprites: el fichero .csp guarda el número de fotogramas, sus
 * rectángulos (x, y, ancho, alto) y después la imagen PNG que los contiene.
 */
public final class SpriteSheet
{
	private Image image;
	private short[][] frames;

	public SpriteSheet( String path ) throws IOException
	{
		DataInputStream in = new DataInputStream( getClass().getResourceAsStream( path ) );
		// Count is one unsigned byte, so at most 255 frames. Each rectangle is four big-endian
		// shorts.
		frames = new short[in.readUnsignedByte()][4];
		for( int i = 0; i < frames.length; i++ )
		{
			for( int j = 0; j < 4; j++ )
			{
				frames[i][j] = in.readShort();
			}
		}
		// A 4-byte length precedes the PNG bytes.
		byte[] png = new byte[in.readInt()];
		in.readFully( png );
		in.close();
		image = Image.createImage( png, 0, png.length );
	}

	public final void drawFrame( Graphics g, int frame, int x, int y )
	{
		short[] f = frames[frame];
		GameEngine.drawImagePart( g, image, f[0], f[1], f[2], f[3], x, y, 0 );
	}

	public final int frameWidth( int frame )
	{
		return frames[frame][2];
	}

	public final int frameHeight( int frame )
	{
		return frames[frame][3];
	}

	public final void release()
	{
		// Frame sizes stay readable after the image is dropped.
		image = null;
	}
}
