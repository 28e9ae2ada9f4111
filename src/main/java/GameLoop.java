import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Esta clase representa el ciclo de juego y ejecuta las operaciones necesarias,
 * antes de pintar o de tener en cuenta las teclas pulsadas.
 * 
 */
public final class GameLoop extends GameEngine implements Runnable
{
	private GameScreen splashScreen;
	private GameScene gameScene;
	private volatile boolean running;
	private volatile boolean paused;
	public static int tickStep = 2;
	public static int frameDelay = 60;
	private int errorCount = 0;
	private int maxErrors = 0;
	private int totalSteps;
	private int loadedSteps;

	public GameLoop()
	{
		// The constructor publishes this instance globally so the MIDlet and the canvas can pause
		// and stop it.
		gameLoop = this;
	}

	public final void start() throws Exception
	{
		splashScreen = new GameScreen();
		setScreen( splashScreen );
		running = true;

		Thread thread = new Thread( this );
		thread.start();
	}

	public final void stop()
	{
		running = false;
	}

	public final void run()
	{
		//Muestra el primer logo y el logo del juego antes del menú
		try
		{
			//Carga la imagen de la barra de progreso y el primer logo
			progressImage = Image.createImage( "/l.png" );
			// Each splash image replaces the previous one before System.gc, so only one splash is
			// held in memory at a time.
			splashImage = Image.createImage( "/px.png" );

			//Guarda la altura del canvas para centrar el splash
			splashHeight = gameView.getHeight();

			//Muestra el splash
			gameView.graphics.setColor( 0 );
			gameView.graphics.drawImage( splashImage, gameView.getWidth() / 2, splashHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
			gameView.flushGraphics();

			//Pide un garbage collector para liberar memoria
			System.gc();

			Thread.sleep( 2000L );

			//Muestra el logo del juego
			splashImage = Image.createImage( "/cobra.png" );
			gameView.graphics.setColor( 0 );
			gameView.graphics.fillRect( 0, 0, gameView.getWidth(), gameView.getHeight() );
			gameView.graphics.drawImage( splashImage, gameView.getWidth() / 2, splashHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
			gameView.flushGraphics();

			//Pide un garbage collector para liberar memoria
			System.gc();

			Thread.sleep( 2000L );

			//Al acceder a la pantalla, de inicio se debe iniciar el splash
			splashScreen.init();
			splashScreen.onShow();
		}
		//Captura las excepciones que pueden haber sido lanzadas
		catch( Exception e )
		{
		}

		//Ejecuta el bucle principal del juego mientras no se pare
		try
		{
			while( running == true )
			{
				//Pausa el bucle del juego mientras se pausa el juego
				while( paused == true )
				{
					try
					{
						// While paused, the loop polls every 300 ms instead of running frames.
						Thread.sleep( 300L );
					}
					catch( InterruptedException e )
					{
						//En caso de excepción lanzada no realiza nada
					}
				}

				// tickCount advances a fixed step per frame, independent of real elapsed time.
				tickCount += tickStep;
				long start = frameStart = System.currentTimeMillis();

				//Ejecuta las acciones correspondientes al juego que se controlan
				//en el método padre <code>update<code/>
				update();

				//Controla el input si existe una pantalla asignada
				if( currentScreen != null )
				{
					//Ejecuta las acciones correspondientes al input
					currentScreen.handleKeys();
					// The key code is cleared after handling, so a single press is seen by only
					// one frame.
					gameView.lastKeyCode = 0;

					//Dibuja la pantalla actual sobre el graphics del canvas
					currentScreen.paint( gameView.graphics );

					//Muestra el contenido del graphics en pantalla
					gameView.flushGraphics();
				}

				//Hace un yield del tiempo transcurrido en esta iteración
				long deltaTime = System.currentTimeMillis() - start;
				try
				{
					//Si no ha consumido el tiempo asignado
					if( deltaTime < frameDelay )
					{
						// Frames are capped at about frameDelay ms. For example, with 60 ms a 20
						// ms frame sleeps 40 ms.
						Thread.sleep( frameDelay - deltaTime );
					}
					//Si lo ha consumido llama al método yield
					else
					{
						Thread.yield();
					}
				}
				catch( InterruptedException e )
				{
					//En el caso de que salte una excepción no hace nada
				}
				Thread.yield();
			}
		}
		catch( Exception e )
		{
			errorCount++;
			// maxErrors is 0, so the first exception that escapes the loop exits the game. The
			// loop is not re-entered in either branch.
			if( errorCount < maxErrors )
			{
				try
				{
					Thread.sleep( 100L );
				}
				catch( Exception ex )
				{
				}
			}
			else
			{
				midlet.exitGame();
			}
		}
	}

	public final void showGame( boolean newGame, int type )
	{
		//Se libera la memoria asignada al <code>splashScreen<code/>
		splashScreen.destroy();
		// The splash is destroyed before the scene is built so both are never held in memory at
		// once.
		splashScreen = null;
		Runtime.getRuntime().gc();

		//Se fuerza la llamada al recolector de basura
		System.gc();
		Thread.yield();

		//Se asigna el pedido el juego
		if( type == 0 )
		{
			gameScene = new GameScene();
			setScreen( gameScene );

			if( newGame )
			{
				gameScene.init();
			}
			else
			{
				gameScene.init();
				// Continuing a game still runs init first, then restores state on top of it.
				gameScene.continueGame();
			}
		}

		System.gc();
	}

	public final void showSplash( boolean startGame )
	{
		//Se crea una nueva <code>splashScreen<code/> y se asigna como pantalla
		splashScreen = new GameScreen();
		setScreen( splashScreen );

		//Se libera la pantalla del juego
		if( gameScene != null )
		{
			//Se libera la memoria de la clase
			gameScene.destroy();
			gameScene = null;
		}

		//Se fuerza la llamada al recolector de basura
		System.gc();
		Thread.yield();

		//Se libera otra vez memoria
		System.gc();

		//Se vuelve a inicializar el nuevo <code>splashScreen<code/> que
		//se ha cargado
		splashScreen.init();
		if( startGame )
		{
			splashScreen.onShow();
		}
		else
		{
			splashScreen.onSelect();
		}

		resetState();

		//Se lanza el sonido de la splash.
		soundManager.playSound( 0, -1 );

		//Se fuerza otra vez el recolector de basura.
		System.gc();
		Thread.yield();

		//Se libera otra vez memoria
		System.gc();
	}

	public final void setLoadTotal( int total )
	{
		this.totalSteps = total;
		this.loadedSteps = 0;
		this.percent = 0;
	}

	public final void advanceLoad()
	{
		loadedSteps++;
		// totalSteps must be set to a nonzero value by setLoadTotal first. For example, 3 of 12
		// steps gives 25 percent.
		percent = ( loadedSteps * 100 ) / this.totalSteps;

		drawProgressBar( gameView.graphics, percent );

		gameView.flushGraphics();
		System.gc();
	}

	private static void drawProgressBar( Graphics g, int percent )
	{
		//Si la anchura de la imagen que se debe de mostrar es 1 es porque no
		//existe la imagen. Por tanto se dibuja manualmente la barra
		if( progressImage.getWidth() == 1 )
		{
			//Obtiene el ancho total escalado para la barra de progreso
			//y el progreso actual teniendo en cuenta ese ancho total
			int width = panelWidth * 5 / 8;
			// The bar is 5/8 of the screen width. For example, 240 px gives 150 px, and 40 percent
			// of that is 60 px.
			int progress = (width * percent) / 100;

			//Dibuja la barra de progreso 
			g.setColor( 0xFFFFFF );
			g.fillRect( originX + panelWidth / 2 - width / 2 - 2, originY + panelHeight * 2 / 3, width + 4, 9 );

			g.setColor( 0x1E3258 );
			g.fillRect( originX + panelWidth / 2 - width / 2, originY + panelHeight * 2 / 3 + 2, width, 5 );

			g.setColor( 0x76A0C8 );
			g.fillRect( originX + panelWidth / 2 - width / 2, originY + panelHeight * 2 / 3 + 2, progress, 5 );
		}
		//Si existe la imagen, dibuja su mitad superior como fondo y la
		//inferior como relleno
		else
		{
			//Posición final
			int destX = (progressImage.getWidth() * percent) / 100;

			//Dibuja la barra y el relleno
			drawImagePart
				( g,
					progressImage,
					0,
					0,
					progressImage.getWidth(),
					progressImage.getHeight() / 2,
					originX + panelWidth / 2 - progressImage.getWidth() / 2,
					originY + panelHeight * 2 / 3 - 6,
					0 );
			// The lower half of the image is cropped to the progress width and drawn over the
			// upper half.
			drawImagePart
				( g,
					progressImage,
					0,
					progressImage.getHeight() / 2,
					destX,
					progressImage.getHeight() / 2,
					originX + panelWidth / 2 - progressImage.getWidth() / 2,
					originY + panelHeight * 2 / 3 - 6,
					0 );
		}
	}

	public static void drawSplash( Graphics g )
	{
		//Dibuja el fondo negro con el logo centrado
		g.setColor( 0 );
		g.fillRect( 0, 0, gameView.getWidth(), splashHeight );

		if( splashImage != null )
		{
			g.drawImage( splashImage, gameView.getWidth() / 2, splashHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
		}
		//Si no existe la imagen rellena el fondo con un color
		else
		{
			g.setColor( 54481 );
			g.fillRect( 0, 0, gameView.getWidth(), splashHeight );
		}

		//Si existe el texto de la posición 5, lo dibuja en negrita y
		//centrado sobre la barra de progreso
		if( labels[5] != null )
		{
			try
			{
				font.setBold( font.modeOn );
				// The label is placed one line height plus 9 px above the progress bar row.
				font.drawString( g, labels[5], originX + panelWidth / 2, originY + panelHeight * 2 / 3 - font.lineHeight - 9, Graphics.HCENTER );
				font.setBold( font.modeOff );
			}
			catch( Exception e )
			{
			}
		}
	}

	public final void setPaused( boolean paused )
	{
		//Pausa la pantalla actual solo si existe
		if( paused )
		{
			if( currentScreen != null )
			{
				// The screen is paused before the flag is set, so the loop sees a paused screen
				// when it stops.
				currentScreen.pause();
			}
		}

		//Pausa el bucle también
		this.paused = paused;

		//Silencia el sonido al pausar
		if( this.paused )
		{
			// Resuming does not unmute, since setMuted(false) has no effect.
			soundManager.setMuted( true );
		}
	}
}
