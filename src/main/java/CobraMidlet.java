import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Esta clase representa la entrada de la aplicación al móvil, instanciando
 * todas las clases necesarias para el funcionamiento y teniendo los métodos
 * relativos al funcionamiento del Midlet.
 * 
 */
public class CobraMidlet extends MIDlet
{
	/**
	 * Variable de control sobre si ha sido inicializado el juego.
	 * */
	private boolean m_gameInitalized = false;
	
	/**
	 * Comportamiento que tiene que ejecutarse cuando se inicia el juego. Si
	 * no ha sido inicializado todavía, lo inicializa.
	 * @throws MIDletStateChangeException
	 */
	public final void startApp() throws MIDletStateChangeException
	{
		//Si no ha sido inicalizado, hay que hacerlo
		if( !m_gameInitalized )
		{
			// The flag is set before initialize() so that a later startApp after a resume never
			// runs setup a second time, even if setup failed.
			m_gameInitalized = true;
			initialize();
		}
		
		//Si el juego ya esta iniciado su bucle, lo activa
		if( GameEngine.gameLoop != null )
		{
			// On the first start the loop may still be null; after a resume this undoes the pause
			// set by pauseApp.
			GameEngine.gameLoop.setPaused( false );
		}
	}

	/**
	 * Comportamiento que se ejecuta cuando se pausa el juego.
	 * */
	public final void pauseApp()
	{
		//Notifica al móvil la pausa de la aplicación
		notifyPaused();
		
		//Si está ejecutando el bucle del juego, le pausa
		if( GameEngine.gameLoop != null )
		{
			GameEngine.gameLoop.setPaused( true );
		}
	}

	/**
	 * Comportamiento que se ejecuta justo antes de destruir el juego, por
	 * lo que llama a la función que sale que cierra todo lo necesario.
	 * @param unconditional en el caso de que tenga que ser incondicionalmente
	 */
	public final void destroyApp( boolean unconditional )
	{
		// The unconditional flag is ignored; the game always stops the loop and notifies
		// destruction.
		exitGame();
	}
	
	/**
	 * Esta función inicializa el juego, cargando los recursos y todos los
	 * elementos que sean necesarios.
	 * */
	public final void initialize()
	{
		//Realiza lo necesario para poder utilizar GameEngine correctamente
		//en caso de que algo falle se terminará el juego
		try
		{
			GameEngine.setup( this );
		}
		catch( Exception e )
		{
			// Any setup failure ends the MIDlet instead of leaving it half initialized.
			exitGame();
		}
	}

	/**
	 * Se realiza todo lo necesario para poder realizar el cierre del juego y
	 * liberar todos los recursos tomados.
	 * */
	public final void exitGame()
	{
		//Si está ejecutando el bucle del juego, le para
		if( GameEngine.gameLoop != null )
		{
			// stop() only clears the running flag, so the loop thread finishes its current frame
			// before it exits.
			GameEngine.gameLoop.stop();
		}
		
		//Notifica al móvil que el juego se ha destruido
		notifyDestroyed();
	}
}
