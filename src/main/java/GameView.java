import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Esta clase implementa el objeto que muestra en pantalla aquello
 * que el usuario vé y a través de lo cual puede intercaccionar
 * con el juego: Toques, clics, botones ..
 * 
 */
public final class GameView extends GameCanvas
{
	/**
	 * Variable que contiene el contexto en el que se dibuja en el canvas.
	 * */
	public Graphics graphics;
	
	/**
	 * Variables que guardan los valores relativos al canvas sobre las teclas
	 * del menú para que puedan ser accedidas desde cualquier lugar. 
	 * */
	public int lastKeyCode;
	/**
	 * These flags stay true until the matching keyReleased arrives, so they reflect keys that are
	 * held down.
	 */
	public boolean softKeyLeftHeld;
	public boolean softKeyRightHeld;

	/**
	 * Versión propia de canvas el cual contendrá todos los botones del dispositivo.
	 * */
	public GameView()
	{
		// Passing false keeps keyPressed events delivered, which the softkey and star handling
		// depends on.
		super( false );

		//Asignada la variable con el último código de los botones pulsados
		lastKeyCode = 0;
		
		//Permite el juego en modo pantalla completa
		setFullScreenMode( true );
	}

	/**
	 * Inicializa el contexto de los gráficos y la posición del menú
	 * */
	public final void initGraphics()
	{
		//Asigna el contexto de gráficos
		graphics = getGraphics();

		//Asigna las teclas principales del canvas (menú)
		GameView.setSoftKeyCodes();
	}

	//Se implementan los métodos de la clase padre
	
	/**
	 * Acción que se ejecuta cuando se esconde el canvas
	 */
	public final void hideNotify()
	{
		//Pausa el juego en el caso de que el bucle se haya ejecutado
		if( GameEngine.gameLoop != null )
		{
			// hideNotify and showNotify pause and resume the loop when the canvas is hidden or
			// shown, in addition to the MIDlet lifecycle calls.
			GameEngine.gameLoop.setPaused( true );
		}
	}

	/**
	 * Acción que se ejecuta cuando se muestra el canvas
	 */
	public final void showNotify()
	{
		//Resume el juego en el caso de que el bucle se haya ejecutado
		if( GameEngine.gameLoop != null )
		{
			GameEngine.gameLoop.setPaused( false );
		}
	}

	/**
	 * Método que se ejecuta cuando se pulsa una teclas y que representa
	 * las acción a realizar cuando sea pulsado un botón de los del teléfono
	 * es decir, un input. Se llaman a las funciones correspondientes de 
	 * la clase <code>GameEngine</code> que las gestiona.
	 * @param keyCode código de la tecla pulsada
	 */
	public final void keyPressed (int keyCode)
	{
		//Asigna el código de la tecla a la variable
		lastKeyCode = keyCode;

		//Si es la tecla izquierda activa
		if( keyCode == GameEngine.softKeyLeftCode )
		{
			softKeyLeftHeld = true;
		}
		//Si es la tecla derecha
		else if( keyCode == GameEngine.softKeyRightCode )
		{
			softKeyRightHeld = true;
		}
		//En otro caso ejecuta el método de la clase padre
		else
		{
			// Softkey presses are not passed to GameCanvas. Other keys go to the parent before the
			// star toggle runs.
			super.keyPressed( keyCode );

			//La tecla * alterna la visualización de los FPS
			if( keyCode == GameCanvas.KEY_STAR )
			{
				// Each press of the star key toggles the FPS display.
				GameEngine.showFps = !GameEngine.showFps;
			}
		}
	}

	/**
	 * Método que se ejecuta cuando se suelta una tecla y que representa
	 * las acción a realizar cuando sea soltada una tecla de los botones del teléfono.
	 * Se llaman a las funciones correspondientes de la clase
	 * <code>GameEngine</code> que las gestiona.
	 * @param keyCode código de la tecla pulsada
	 */
	public final void keyReleased (int keyCode)
	{
		if( keyCode == GameEngine.softKeyLeftCode )
		{
			softKeyLeftHeld = false;
		}
		else if( keyCode == GameEngine.softKeyRightCode )
		{
			softKeyRightHeld = false;
		}

		// The parent always sees the release, even for softkeys whose press it never received.
		super.keyReleased( keyCode );
	}

	/**
	 * Método llamado repetidas veces cuando la tecla es mantenida al ser pulsada
	 * */
	public final void keyRepeated(int keyCode)
	{
		super.keyRepeated( keyCode );
	}

	/**
	 * Método que define las teclas del menú.
	 * */
	private static void setSoftKeyCodes()
	{
		// -6 and -7 are the softkey codes assumed here; devices that use other codes will not set
		// the held flags.
		GameEngine.softKeyLeftCode = -6;
		GameEngine.softKeyRightCode = -7;
	}
}
