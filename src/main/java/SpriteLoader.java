import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Carga una imagen y cambia sus colores por parejas (color original, color nuevo).
 */
public final class SpriteLoader
{
	private Image image;

	public SpriteLoader( String png ) throws IOException
	{
		image = Image.createImage( png );
	}

	/**
	 * pairs are 24-bit RGB values, original then replacement, and an odd last entry is ignored.
	 * The first matching pair wins.
	 */
	public final void configure( int[] pairs )
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB( rgb, 0, w, 0, 0, w, h );
		for( int i = 0; i < rgb.length; i++ )
		{
			for( int p = 0; p + 1 < pairs.length; p += 2 )
			{
				// Solo los píxeles visibles cambian; la transparencia se conserva.
				if( ( rgb[i] >>> 24 ) != 0 && ( rgb[i] & 0xFFFFFF ) == pairs[p] )
				{
					rgb[i] = ( rgb[i] & 0xFF000000 ) | pairs[p + 1];
					break;
				}
			}
		}
		// Rebuilt with alpha so transparent pixels stay transparent.
		image = Image.createRGBImage( rgb, w, h, true );
	}

	public final Image getImage()
	{
		return image;
	}
}
