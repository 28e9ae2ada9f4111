/*
 * Holds the engine's shared static state (views, fonts, sprites, text tables, player profiles,
 * record tables and key masks), which every screen reads and writes directly because Screen
 * extends this class. setup wires the view, fonts and sound, restores saved data and only then
 * starts the loop. update must run once per frame before screens call keyPressed or keyHeld, since
 * both compare this frame's key mask with the previous one. Localised texts come from UTF-8
 * resources split into "@language.section" blocks. Settings, profiles and records share one record
 * of the "cobra" store, in a field order that persistRecords and reloadSettings must keep
 * identical.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Estado compartido del motor: objetos principales, textos, perfiles, récords
 * y teclas. Es la base del bucle, del sonido y de las pantallas.
 */
public class GameEngine
{
	public static CobraMidlet midlet;
	public static GameLoop gameLoop;
	public static GameView gameView;
	public static SoundManager soundManager;
	public static Screen currentScreen;
	public static BitmapFont font, menuFont, bodyFont, smallFont, scoreFont, disabledFont;
	public static SpriteSheet sprites;
	public static Image background, progressImage, splashImage;

	/**
	 * Frame time stamped by update; screens time their phases against it instead of reading the
	 * clock themselves.
	 */
	public static long nowTime;
	public static int tickCount;
	public static long frameStart;
	public static int percent;
	public static int splashHeight, originX, originY, panelWidth, panelHeight, canvasWidth, canvasHeight;
	public static int softKeyLeftCode, softKeyRightCode;
	public static boolean showFps;

	public static StringBuffer[] labels = new StringBuffer[6];
	public static StringBuffer[] textStrings = new StringBuffer[0];
	public static StringBuffer[] dialogStrings = new StringBuffer[0];
	public static StringBuffer[] softkeyLabels = new StringBuffer[0];
	public static StringBuffer[] extraStrings = new StringBuffer[0];
	public static StringBuffer[] headerLabels = new StringBuffer[0];
	public static StringBuffer helpText;

	/** Perfiles: 0-5 nombre (-1 en [0] = vacío), 6 nivel desbloqueado, 7-10 último resultado por categoría. */
	public static int[][] playerData = new int[3][12];
	/**
	 * One flag per profile; GameScene sets it to 1 when a profile finishes a score-mode game, and
	 * it is saved with the profiles.
	 */
	public static int[] playerFlags = new int[3];
	public static byte playerCount = 3;
	public static int selectedPlayer, selectedLevel, languageIndex, levelScore, localTime, onlineTime, onlineRank;
	/**
	 * recordCount sizes both record tables, and GameScene.rank uses it as the table length.
	 */
	public static int boardId, recordIndex, recordCount = 5, validPlayers;
	public static byte levelChoice, filledSlots;
	public static int[] boardIds = { 1, 2, 3 };
	/**
	 * Time limits in milliseconds, one per entry of boardIds; GameTest shrinks the first to 1500
	 * and expects onlineTime to stop there.
	 */
	public static int[] boardTimes = { 60000, 90000, 120000 };
	/** Récords: 0-5 nombre, 6 puntuación %, 7 tiempo en ms. */
	public static int[][] localRecords = new int[recordCount][8];
	public static int[][] onlineRecords = new int[recordCount][8];
	public static String[] slotNames;
	public static int[][] slotScores;
	public static boolean playerMode, scoreMode, onlineMode, nameSlotMode, fromMenu, recordReady, initialized;
	/**
	 * These buffers are saved with a length byte in front, so reloadSettings can resize them to
	 * whatever length was stored.
	 */
	public static byte[] nameBuf = new byte[7];
	public static byte[] password = new byte[9];
	public static byte[] passwordBuf = new byte[9];
	public static byte[] confirmBuf = new byte[9];
	public static String separator = " ", timeSeparator = ":", zeroPad = "0", decimalPoint = ".", unitSuffix = "%";

	private static final String STORE = "cobra";
	/**
	 * Bit masks of the keys down in this frame and in the previous one; keyPressed needs both.
	 */
	private static int keysNow, keysLast;

	/**
	 * The order matters: soundManager must exist before reloadSettings, which writes
	 * soundManager.mode, and the loop starts last, so its first frame already sees the restored
	 * settings.
	 */
	public static void setup( CobraMidlet m ) throws Exception
	{
		midlet = m;
		gameView = new GameView();
		gameView.initGraphics();
		Display.getDisplay( m ).setCurrent( gameView );
		font = new BitmapFont( "f", 0x102040 );
		menuFont = new BitmapFont( "f", 0x182040 );
		bodyFont = new BitmapFont( "f", 0x1E3258 );
		disabledFont = new BitmapFont( "f", 0x9098A8 );
		smallFont = new BitmapFont( "s", 0x182040 );
		scoreFont = new BitmapFont( "s", 0x102040 );
		soundManager = new SoundManager();
		reloadSettings();
		new GameLoop().start();
	}

	public static void setScreen( Screen screen )
	{
		currentScreen = screen;
	}

	/** Lee el reloj y las teclas una vez por fotograma. */
	public static void update()
	{
		nowTime = System.currentTimeMillis();
		// The old mask must be copied before it is overwritten, otherwise keyPressed could never
		// see a press edge.
		keysLast = keysNow;
		keysNow = gameView.getKeyStates();
		if( gameView.softKeyLeftHeld )
		{
			// The soft keys are added as bits 16 and 17, beyond GameCanvas's action bits;
			// GameScene reads 65536 as select and 131072 as quit.
			keysNow |= 65536;
		}
		if( gameView.softKeyRightHeld )
		{
			keysNow |= 131072;
		}
	}

	/** Ninguna tecla pulsada antes pasa a la pantalla nueva. */
	public static void resetState()
	{
		// Calling getKeyStates also clears the presses GameCanvas has latched since the last call,
		// so they are discarded instead of reaching the next screen.
		gameView.getKeyStates();
		gameView.softKeyLeftHeld = false;
		gameView.softKeyRightHeld = false;
		gameView.lastKeyCode = 0;
		// With both masks at zero, keyPressed and keyHeld report nothing until the next update.
		keysNow = keysLast = 0;
	}

	public static boolean keyPressed( int mask )
	{
		// True only on the first frame a key is down: a key held over frames 1 and 2 gives true in
		// frame 1 and false in frame 2. A mask of -1 matches any key.
		return ( keysNow & mask ) != 0 && ( keysLast & mask ) == 0;
	}

	public static boolean keyHeld( int mask )
	{
		return ( keysNow & mask ) != 0;
	}

	public static void updateView()
	{
		canvasWidth = gameView.getWidth();
		canvasHeight = gameView.getHeight();
		// The panel is centred and the division truncates. A 240-pixel canvas with a 176-pixel
		// panel gives originX 32.
		originX = ( canvasWidth - panelWidth ) / 2;
		originY = ( canvasHeight - panelHeight ) / 2;
	}

	/** Borra toda la pantalla y deja el recorte en el panel. */
	public static void resetView()
	{
		Graphics g = gameView.graphics;
		// The clip is first widened to the whole canvas so that the black fill also clears the
		// margins, then narrowed back to the panel for later drawing.
		g.setClip( 0, 0, canvasWidth, canvasHeight );
		g.setColor( 0 );
		g.fillRect( 0, 0, canvasWidth, canvasHeight );
		g.setClip( originX, originY, panelWidth, panelHeight );
	}

	public static void drawImagePart( Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int transform )
	{
		// Empty or negative regions are skipped without calling drawRegion.
		if( w > 0 && h > 0 )
		{
			g.drawRegion( image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Textos del idioma actual. El fichero es UTF-8: una línea "@idioma.sección"
	 * abre una sección, cada línea siguiente es un texto ("\n" es un salto).
	 */
	public static StringBuffer[] loadMessages( String path, int section )
	{
		Vector lines = readSection( path, section );
		StringBuffer[] result = new StringBuffer[lines.size()];
		lines.copyInto( result );
		return result;
	}

	/** Texto del idioma actual; con sección -1, todas sus secciones. */
	public static StringBuffer loadText( String path, int section )
	{
		Vector lines = readSection( path, section );
		StringBuffer text = new StringBuffer();
		for( int i = 0; i < lines.size(); i++ )
		{
			// The newline goes only between entries, so three lines produce two '\n' characters.
			text.append( i > 0 ? "\n" : "" ).append( lines.elementAt( i ) );
		}
		return text;
	}

	private static Vector readSection( String path, int section )
	{
		Vector lines = new Vector();
		try
		{
			// The whole resource is buffered before decoding because a UTF-8 character could be
			// split across two 1024-byte reads.
			InputStream in = GameEngine.class.getResourceAsStream( path );
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for( int n; ( n = in.read( buffer ) ) > 0; )
			{
				bytes.write( buffer, 0, n );
			}
			in.close();
			String text = new String( bytes.toByteArray(), "UTF-8" );
			// For language 1 the prefix is "@1.", and section 3 must match the whole line "@1.3".
			// "@10.x" does not start with "@1.", so two-digit languages cannot collide with it.
			String wanted = "@" + languageIndex + ".";
			boolean inside = false;
			for( int start = 0, end; start < text.length(); start = end + 1 )
			{
				end = text.indexOf( '\n', start );
				if( end < 0 )
				{
					end = text.length();
				}
				// A trailing '\r' is dropped, so files with CRLF line ends read the same as files
				// with LF.
				String line = text.substring( start, end > start && text.charAt( end - 1 ) == '\r' ? end - 1 : end );
				if( line.startsWith( "@" ) )
				{
					// Every header line resets inside, so a section ends where the next header
					// begins. With a negative section, every section of the current language is
					// collected.
					inside = line.startsWith( wanted ) && ( section < 0 || line.equals( wanted + section ) );
				}
				else if( inside )
				{
					StringBuffer entry = new StringBuffer();
					for( int i = 0; i < line.length(); i++ )
					{
						char c = line.charAt( i );
						// Only the two-character sequence backslash-n becomes a newline; any other
						// backslash is kept as it is.
						if( c == '\\' && line.startsWith( "n", i + 1 ) )
						{
							c = '\n';
							i++;
						}
						entry.append( c );
					}
					lines.addElement( entry );
				}
			}
		}
		catch( Exception e )
		{
		}
		// If the resource is missing or fails to read or decode, the method returns whatever lines
		// it gathered before the failure, possibly none.
		return lines;
	}

	/** Guarda ajustes, perfiles, récords y la cuenta online en un único registro. */
	public static void persistRecords()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			// This field order must match reloadSettings exactly, because the record carries no
			// tags.
			out.writeByte( languageIndex );
			out.writeBoolean( initialized );
			out.writeByte( soundManager.mode );
			writeTable( out, playerData );
			// playerFlags is wrapped as a one-row table so writeTable can be reused.
			writeTable( out, new int[][] { playerFlags } );
			writeTable( out, localRecords );
			writeTable( out, onlineRecords );
			out.writeByte( nameBuf.length );
			out.write( nameBuf );
			out.writeByte( password.length );
			out.write( password );
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore( STORE, true );
			// In a new store addRecord assigns id 1, so every later save overwrites that single
			// record.
			if( store.getNumRecords() == 0 )
			{
				store.addRecord( data, 0, data.length );
			}
			else
			{
				store.setRecord( 1, data, 0, data.length );
			}
			store.closeRecordStore();
		}
		catch( Exception e )
		{
		}
	}

	/** Carga lo guardado por persistRecords; sin registro deja los valores iniciales. */
	public static void reloadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( STORE, true );
			// With no record, every field keeps its initial value.
			if( store.getNumRecords() > 0 )
			{
				DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
				languageIndex = in.readByte();
				initialized = in.readBoolean();
				soundManager.mode = in.readByte();
				readTable( in, playerData );
				readTable( in, new int[][] { playerFlags } );
				readTable( in, localRecords );
				readTable( in, onlineRecords );
				// The buffer is replaced by a new array of the stored length, read from the length
				// byte that persistRecords wrote.
				in.readFully( nameBuf = new byte[in.readByte()] );
				in.readFully( password = new byte[in.readByte()] );
			}
			store.closeRecordStore();
		}
		catch( Exception e )
		{
		}
	}

	private static void writeTable( DataOutputStream out, int[][] table ) throws Exception
	{
		// Written row by row at four bytes per int; playerData's 3×12 ints take 144 bytes.
		for( int i = 0; i < table.length; i++ )
		{
			for( int j = 0; j < table[i].length; j++ )
			{
				out.writeInt( table[i][j] );
			}
		}
	}

	private static void readTable( DataInputStream in, int[][] table ) throws Exception
	{
		for( int i = 0; i < table.length; i++ )
		{
			for( int j = 0; j < table[i].length; j++ )
			{
				// Values are read into the existing arrays, so their shapes must match the ones
				// that were written or every later field shifts.
				table[i][j] = in.readInt();
			}
		}
	}
}
