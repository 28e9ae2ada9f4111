import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Esta clase implementa el uso de fuentes en tipos, por tanto su función y
 * forma de uso es la misma pero leyendo del tipo personalizado. La clase sirve
 * para poder dibujar textos.
 * 
 */
public final class BitmapFont
{
	/**
	 * Valor asignado al modo normal, sin ningún cambio sobre la fuente.
	 * */
	public byte modeOff;
	
	/**
	 * Valor asignado al modo negrita sobre la letra.
	 * */
	public byte modeOn;

	/**
	 * Indica cual es la línea que está en uso, por defecto a 0.
	 * */
	private int currentLine;

	/**
	 * Número de líneas obtenido en la primera maquetación de un texto.
	 * */
	public int pageLines;

	/**
	 * Altura de la fuente.
	 * */
	public byte lineHeight;
	
	/**
	 * Tamaño de todas las letras del tipo.
	 * */
	private byte charWidths[];
	
	/**
	 * Número total de caracteres distintos que tiene el tipo.
	 * */
	private int charCount;
	
	/**
	 * Posición X en el tipo de cada uno de los caracteres.
	 * */
	private short charX[];
	
	/**
	 * Posición Y en el tipo para cada uno de los caracteres.
	 * */
	private short charY[];
	
	/**
	 * Propiedades del espacio entre las letras.
	 * */
	private byte spacing;
	
	/**
	 * Mapa de caracteres fuera del mapa original descrito de 32 a 127.
	 * */
	private char charMap[];
	
	/**
	 * Valor del primer carácter considerado en el tipo.
	 * */
	private int firstChar;
	
	/**
	 * Valor del último carácter considerado en el tipo.
	 * */
	private int lastChar;
	
	/**
	 * Imagen con todos los valores del tipo.
	 * */
	private Image fontImage;
	
	/**
	 * Valor por defecto del ancho de fuente.
	 * */
	private byte defaultWidth;
	
	/**
	 * Indica si se quiere poner el texto en negrita.
	 * */
	private boolean bold;
	
	/**
	 * Construye el tipo cargando la imagen indicada (.png) y la información
	 * de esa imagen de un fichero .cfo de igual nombre.
	 * @param name string con el nombre base de la fuente a cargar.
	 * @param colorchannel valor de color con el que se carga la imagen de
	 * la fuente.
	 */
	public BitmapFont( String name, int colorchannel )
	{
		this.currentLine = 0;
		this.pageLines = 0;
		this.spacing = 1;
		this.firstChar = 32;
		this.lastChar = 127;
		this.defaultWidth = 0;
		this.bold = false;
		this.modeOff = 0;
		this.modeOn = 1;
		load( name, true, colorchannel );
		// After loading, firstChar is shifted by 32, so the lookup range in getCharWidth and
		// drawChar starts 32 above the value read from the .cfo file.
		firstChar += 32;
		
	}

	/**
	 * Carga la imagen indicada (.png) con la información de esa imagen en un
	 * fichero .cfo de igual nombre.
	 * @param name string nombre base de la imagen con el tipo de letra.
	 * @param oneChannel true o false indicando si la imagen se carga con el
	 * valor de color indicado.
	 * @param colorchannel valor de color con el que se carga la imagen.
	 * */
	private void load( String name, boolean oneChannel, int colorchannel )
	{
		try
		{
			//Carga la imagen de la fuente
			if( oneChannel == true )
			{
				// The image path and the .cfo path share the same base name, so both resources
				// must exist side by side.
				SpriteLoader sl = new SpriteLoader( "/" + name + ".png" );
				sl.configure( new int[] { 0, colorchannel } );
				fontImage = sl.getImage();
			}
			else
			{
				fontImage = Image.createImage( "/" + name + ".png" );
			}
			
			//Carga la información de la imagen: versión, primer y último
			//carácter del mapa original, número de caracteres, tamaño de
			//línea, ancho por defecto, el tamaño de cada una de las letras en
			//orden y el mapa de caracteres adicionales.
			DataInputStream fontBuf = new DataInputStream( getClass().getResourceAsStream( "/" + name + ".cfo" ) );
			
			//Lee la información de la fuente
			fontBuf.readByte(); //Versión
			// Bytes are read as signed values, so a code or width above 127 in the file becomes
			// negative.
			firstChar = fontBuf.readByte();
			lastChar = fontBuf.readByte();
			charCount = fontBuf.readByte();
			lineHeight = fontBuf.readByte();
			defaultWidth = fontBuf.readByte();
			
			//Tamaño de todas las letras del tipo
			charWidths = new byte[ charCount ];
			charX = new short[ charCount ];
			charY = new short[ charCount ];
			
			// Glyphs are packed left to right in rows of the image; a glyph that would pass the
			// image width starts a new row one lineHeight lower.
			int imageLineWidth = 0;
			int numlines = 0;
			for( int i = 0; i < charWidths.length; i++ )
			{
				charWidths[i] = fontBuf.readByte();
				if( imageLineWidth + charWidths[i] > fontImage.getWidth() )
				{
					imageLineWidth = 0;
					numlines++;
				}
				charX[i] = (short)imageLineWidth;
				// For example, with lineHeight 10, a glyph on the third row gets charY 20.
				charY[i] = (short)(numlines * lineHeight);
				imageLineWidth += charWidths[i];
			}
			
			//Mapa de caracteres
			charMap = new char[ charCount - (lastChar - firstChar) ];
			for( int i = 0; i < charMap.length; i++ )
			{
				charMap[i] = fontBuf.readChar();
			}
			
			//Cierra el buffer de lectura de la información de la fuente
			fontBuf.close();
		}
		catch( Exception e )
		{
			throw new RuntimeException( "font " + name + ": " + e );
		}
	}

	/**
	 * Devuelve el ancho del carácter indicado.
	 * @param c carácter del cual se quiere conocer el ancho.
	 * @return integer con el valor del ancho del carácter.
	 * */
	public final int getCharWidth( char c )
	{
		int charToReturn = -1;
		
		//El carácter especificado está en el mapa original
		if( (c > firstChar - 1) && (c < lastChar + 32) )
		{
			// Characters in range index directly from firstChar. Extra-map characters index from
			// charCount minus the map length.
			charToReturn = c - firstChar;
		}
		//El carácter especificado está fuera del mapa original
		else
		{
			//Compara con todos los caracteres del mapa personalizado
			for( int i = 0; i < charMap.length; i++ )
			{
				if( c == charMap[i] )
				{
					charToReturn = charCount - charMap.length + i;
					break;
				}
			}
		}

		//Si el carácter no se encuentra retorna al valor por defecto
		if( charToReturn < 0 )
		{
			// An unknown character uses defaultWidth, and spacing is still added to it.
			charToReturn = defaultWidth;
		}
		//Retorna el ancho del carácter
		else
		{
			charToReturn = charWidths[charToReturn];
		}

		//Devuelve el ancho del carácter más el valor del espaciado de carácter
		return charToReturn + spacing;
	}

	/**
	 * Devuelve el ancho del string de caracteres.
	 * @param text stringbuffer del cual se quiere conocer su anchura.
	 * @return integer del ancho que tiene el texto.
	 * */
	public final int getWidth( StringBuffer text )
	{
		int width = 0;
		int length = text.length();

		//Obtiene el ancho en caracteres de todos los caracteres del texto
		for( int i = 0; i < length; i++ )
		{
			width += getCharWidth( text.charAt( i ) );
		}

		//Si tiene en negrita, además calcula el ancho
		if( bold )
		{
			// Bold draws each glyph twice, one pixel apart, so it adds one pixel per character.
			width += length;
		}

		return width;
	}
	
	public final int getStringWidth( String text )
	{
		int width = 0;
		int length = text.length();

		for( int i = 0; i < length; i++ )
		{
			width += getCharWidth( text.charAt( i ) );
		}

		if( bold )
		{
			width += length;
		}

		return width;
	}

	/**
	 * Dibuja el carácter buscándolo en el mapa y en su lugar correspondiente.
	 * @param canvas layer donde realizar el dibujado del carácter.
	 * @param c carácter que se quiere dibujar.
	 * @param x posición X en la que se desea dibujar.
	 * @param y posición Y en la que se desea dibujar.
	 * @return índice del carácter en el tipo, o negativo si no existe.
	 * */
	private int drawChar( Graphics canvas, char c, int x, int y )
	{
		int cIndex = -1;
		
		//El carácter especificado está en el mapa original
		if( (c > firstChar - 1) && (c < lastChar + 32) )
		{
			cIndex = c - firstChar;
		}
		//El carácter especificado está fuera del mapa original
		else
		{
			//Compara con todos los caracteres del mapa personalizado
			for( int i = 0; i < charMap.length; i++ )
			{
				if( c == charMap[i] )
				{
					cIndex = charCount - charMap.length + i;
					break;
				}
			}
		}

		//Si se ha encontrado el valor buscado lo imprime en el layer
		if( cIndex >= 0 )
		{
			GameEngine.drawImagePart( canvas, fontImage, charX[cIndex], charY[cIndex], charWidths[cIndex], lineHeight, x, y, 0 );
		}
		
		return cIndex;
	}

	/**
	 * Dibuja el texto en el layer especificado y en la posición indicada, 
	 * centrado o no. Esté en negrita o no.
	 * @param canvas layer donde realizar el dibujado del carácter.
	 * @param text contenedor con el texto que se desea dibujar.
	 * @param x posición X en la que se desea dibujar.
	 * @param y posición Y en la que se desea dibujar.
	 * @param option con Graphics.HCENTER el texto se centra respecto a x.
	 * */
	public final void drawString( Graphics canvas, StringBuffer text, int x, int y, int option )
	{
		//Cálculo de posición en X centrada respecto a x si se especifica así
		if( (option & Graphics.HCENTER) != 0 ) 
		{
			// Centering uses the full width, including spacing and the bold extra, so it matches
			// what the loop advances.
			x -= getWidth( text ) / 2;
		}

		int index = 1;
		int idx;
		byte orgSpacing = spacing;

		//Acumula un pixel más por cada carácter si se usa en negrita
		if( bold )
		{
			index = 2;
			// spacing is changed temporarily while drawing and restored at the end. An exception
			// in between would leave it changed.
			spacing += 1;
		}

		//Para cada carácter en el texto se busca en el mapa original
		for( int i = 0; i < index; i++ )
		{
			int start = x;
			// The second pass is offset by one pixel to fake bold.
			start += i;

			for( idx = 0; idx < text.length(); idx++ )
			{
				int cIndex = drawChar( canvas, text.charAt( idx ), start, y );

				if( cIndex < 0 )
				{
					start += defaultWidth + spacing;
				}
				else
				{
					start += charWidths[cIndex] + spacing;
				}
			}
		}

		spacing = orgSpacing;
	}

	/**
	 * Imprime el texto dado en el layer donde existe el contexto g. Por cada
	 * espacio que hay en el texto, llama al <code>drawchar</code> hasta salirse
	 * de rango horizontal y bajar a la siguiente linea.
	 * @param g: Graphics. Contexto donde dibujar
	 * @param text: StringBuffer. string de texto de donde provienen los caracteres.
	 * @param x: int. punto X de base (izquierda) de corte de línea
	 * @param y: int. comienzo de la cadena en pixeles
	 * @param w: int. ancho máximo de línea en píxeles
	 * @return número de líneas del texto
	 * */
	public final int drawText( Graphics g, StringBuffer text, int x, int y, int w )
	{
		return layoutText( g, text, x, y, w, 0, true, false, 0, 0 );
	}

	public final int drawTextPaged( Graphics g, StringBuffer text, int x, int y, int w, int page, int lines )
	{
		return layoutText( g, text, x, y, w, 0, true, false, page, lines );
	}

	public final int drawTextWrapped( Graphics g, StringBuffer text, int x, int y, int w, int spacing, boolean paint, boolean centered )
	{
		return layoutText( g, text, x, y, w, spacing, paint, centered, 0, 0 );
	}

	private int layoutText( Graphics g, StringBuffer text, int x, int y, int w, int spacing, boolean paint, boolean centered, int page, int lines )
	{
		int xpix = 0;
		int startX = x;
		int startY = y;
		int nextWordEnd = 0;
		StringBuffer stringLine = new StringBuffer();
		
		int numCh = text.length();
		int index = 1;
		byte orgSpacing;

		//Acumula un pixel más por cada carácter si se usa en negrita
		orgSpacing = this.spacing;
		if( bold )
		{
			index = 2;
			this.spacing += 1;
		}

		int yy = startY;
		for( int pass = 0; pass < index; pass++ )
		{
			// Line numbering starts at 1 on each pass. pageLines only records the first pass,
			// until resetPages is called.
			currentLine = 1;
			stringLine.setLength( 0 );
			xpix = 0;
			xpix += pass;
			yy = startY;
			int k = 0;
			
			while( k < numCh )
			{
				char charAt;
				// A newline at index 1 does not break the line.
				if( (charAt = text.charAt( k ) ) == '\n'
				&& k != 1 )
				{
					if( centered && paint )
					{
						drawString( g, stringLine, startX - xpix / 2, yy, Graphics.LEFT );
						stringLine.setLength( 0 );
					}

					xpix = 0;
					yy += lineHeight + spacing;

					currentLine += 1;
				}
				else if( ( xpix != 0 || charAt != ' ' ) && charAt != '\r' && charAt != '\n' )
				{
					stringLine.append( charAt );
					// Characters are only measured, not drawn, when painting is off, when the text
					// is centered (it is drawn per line later), or when the line falls outside the
					// page window of page+1 to page+lines.
					if( paint == false || centered == true || ( ( currentLine <= page || currentLine > page + lines ) && lines != 0 ) )
					{
						xpix += getCharWidth( charAt );
					}
					else
					{
						int cIndex = drawChar( g, charAt, startX + xpix, yy );

						if( cIndex < 0 )
						{
							xpix += defaultWidth + this.spacing;
						}
						else
						{
							xpix += charWidths[cIndex] + this.spacing;
						}
					}
				}

				if( charAt == ' ' )
				{
					// At a space, the width of the next word is measured ahead. If the line would
					// reach w, the line breaks before that word.
					nextWordEnd = xpix;
					boolean nextwordFound = false;
					int ahead = 1;
					while( nextwordFound == false && k + ahead < numCh )
					{
						if( text.charAt( k + ahead ) == ' ' || text.charAt( k + ahead ) == '\n' )
						{
							nextwordFound = true;
						}
						else
						{
							nextWordEnd += getCharWidth( text.charAt( k + ahead++ ) );
						}
					}

					if( w <= nextWordEnd )
					{
						if( centered && paint )
						{
							drawString( g, stringLine, startX - xpix / 2, yy, Graphics.LEFT );
							stringLine.setLength( 0 );
						}

						xpix = 0;
						yy += lineHeight + spacing;

						currentLine += 1;
					}
				}
				
				// This hard break catches a single word that is wider than w.
				if( xpix > w )
				{
					if( centered && paint )
					{
						drawString( g, stringLine, startX - xpix / 2, yy, Graphics.LEFT );
						stringLine.setLength( 0 );
					}

					xpix = 0;
					yy += lineHeight + spacing;

					currentLine += 1;
				}
				k++;
			}
			if( pageLines == 0 )
			{
				pageLines = currentLine;
			}
		}
		
		if( centered && paint )
		{
			drawString( g, stringLine, startX - xpix / 2, yy, Graphics.LEFT );
		}

		this.spacing = orgSpacing;
		// The returned value counts lines from the last pass only.
		return currentLine;
	}

	public final void resetPages()
	{
		pageLines = 0;
	}

	public final void setBold( int mode )
	{
		// A mode that matches neither modeOn nor modeOff leaves bold unchanged.
		if( mode == modeOn )
		{
			bold = true;
		}
		else if( mode == modeOff )
		{
			bold = false;
		}
	}
}
