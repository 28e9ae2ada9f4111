import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Clase que define los aspectos relacionados llevados cabo por el control de
 * sonido. La clase es la encargada de establecer y reproducir los sonidos que
 * suenen así como los volúmenes que deben tener, si luego es posible el 
 * cambiar ese valor etc. En definitiva lo relativo a la partida de sonido.
 * 
 */
public final class SoundManager extends GameEngine implements PlayerListener
{
	/**
	 * Textos que describen cada modo de sonido, indexados por el modo. El
	 * modo 5 usa el texto de la posición 2.
	 * */
	private static StringBuffer[] messageBuffers = new StringBuffer[4];
	
	/**
	 * Array con los ficheros de sonido que son leídos y reproducidos por el
	 * programa, indexados por el identificador de sonido.
	 * */
	private String soundFiles[] = {"/0.ott", "/0.ott", "/01.ott", "/02.ott"};
	
	/**
	 * Contenedor para el sonido que será reproducido una vez que ha sido
	 * leído el archivo.
	 * */
	private Sound sound = null;
	
	/**
	 * Vector que contiene todos los controles que se pueden aplicar a la música.
	 * La clase <code>Vector</code> representa un array de objetos que permite
	 * el redimensionado automático. Comienza con un tamaño de 8.
	 * */
	private Vector volumeControls = new Vector( 8 );
	
	/**
	 * Volumen que tiene actualmente el programa en el dispositivo en un margen
	 * de valores de <code>0</code> a <code>100</code>.
	 * */
	private int currentVolume = 100;
	
	/**
	 * Volumen que se está usando actualmente.
	 * */
	public int volume = 100;
	
	/**
	 * Número de objetos que están accediendo al reproductor de sonido.
	 * */
	private int activePlayers;
	
	/**
	 * El modo de sonido que tiene indicado actualmente el programa. Con el
	 * modo 1 el sonido está activo y con el modo 0 silenciado; los modos 3 y 5
	 * también permiten reproducir sonidos.
	 * */
	public byte mode = 1;
	
	/**
	 * Valor de control del volumen en cada momento.
	 * */
	private VolumeControl volumeControl;

	/**
	 * Constructor de la clase sin ningún parámetro que funciona por defecto.
	 * */
	public SoundManager()
	{
		// The constructor only calls super(), so the message texts must be supplied later through
		// setMessages.
		super();
	}

	public final void setVolume( int newVolume )
	{
		try
		{
			//Corrige el volumen si está fuera de rango, dando la vuelta
			if( newVolume > 100 )
			{
				// Out-of-range values wrap around: above 100 becomes 0, below 0 becomes 100, so
				// stepping past either end cycles.
				newVolume = 0;
			}
			else if( newVolume < 0 )
			{
				newVolume = 100;
			}

			//El nuevo valor del volumen actual es diferente al que ya existía
			if( newVolume != volume )
			{
				//Asigna el nuevo valor del volumen
				volume = newVolume;

				//El nuevo valor es el 0 por lo tanto se silencia
				if( volume == 0 )
				{
					setMuted( true );
				}
				//Cualquier otro caso, se aplica el nuevo valor
				else
				{
					// The controls are reapplied with currentVolume, so the level is
					// currentVolume*volume/100. For example, 100 and 50 give 50.
					applyVolume( currentVolume );
				}
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Aplica el valor del nuevo volumen.
	 * @param volumeToApply entero con el valor que se le quiere aplicar de
	 * volumen.
	 */
	private void applyVolume( int volumeToApply )
	{
		//Asigna el valor del volumen actual
		currentVolume = volumeToApply;
		
		//Calcula el nivel del volumen.
		int level = currentVolume * volume / 100;
		
		//Para un número dado de controles de volumen
		for( int i = 0; i < volumeControls.size(); i++ )
		{
			VolumeControl tempVolume = null;
			
			//Si existe un control de volumen en esa posición, se le asigna
			//el nivel calculado
			if( (tempVolume = (VolumeControl)volumeControls.elementAt( i )) != null )
			{
				tempVolume.setLevel( level );
			}
		}

		//Asigna el nivel en un control de volumen por defecto
		if( volumeControl != null )
		{
			volumeControl.setLevel( level );
		}
	}

	public final void setMuted (boolean muted)
	{
		if( muted )
		{
			// Unmuting does nothing here; sound only returns on the next playSound call.
			stopSound();
		}
	}

	public final void playSound( int id, int loop )
	{
		//Sin volumen no se reproduce nada
		if( volume <= 0 )
		{
			// Only modes 1, 3 and 5 play sounds.
			return;
		}
		
		//Si el modo no permite reproducir sonidos
		if( mode != 1
		&& mode != 3
		&& mode != 5 )
		{
			return;
		}
		
		//Carga la pista de sonido recibida
		
		//Con un <code>try and catch<code/> que cogerá cualquier excepción
		//que algún momento se produzca
		try
		{
			try
			{
				//Obtiene el stream para guardar el audio del fichero
				InputStream is = getClass().getResourceAsStream( soundFiles[id] );
		
				//Define un array de 500 bytes para el tamaño del buffer.
				byte[] buffer = new byte[500];
				
				//Guarda los bytes que ha sido capaz de leer del input stream
				is.read( buffer, 0, buffer.length );
				is.close();
				
				//Crea un nuevo objeto sonido de tipo tono a partir del buffer
				sound = new Sound( buffer, Sound.FORMAT_TONE );
				
				//Inicializa el sonido con el buffer, indicando el tipo
				sound.init( buffer, Sound.FORMAT_TONE );
				
		
				//Sin número de repeticiones se reproduce con 0
				if( loop == -1 )
				{
					// A loop value of -1 is passed to the Nokia player as 0.
					sound.play( 0 );
				}
				//Se reproduce con el número de repeticiones indicado
				else
				{
					sound.play( loop );
				}
		
			}
			catch( Exception e )
			{
		
			}
		}
		catch( Exception e )
		{
			// The inner catch already absorbs every Exception, so this handler is reached only by
			// errors that are not Exceptions.
			gameView.graphics.drawString( e.getMessage(), 40, 40, 0 );
			gameView.flushGraphics();

			try
			{
				Thread.sleep( 30000L );
			}
			catch( Exception excep )
			{
			}
		}
	}

	/**
	 * Detiene el sonido que se esté reproduciendo.
	 */
	private void stopSound()
	{
		//Si está sonando
		if( sound != null )
		{
			//Para ese sonido
			sound.stop();
		}
	}

	/**
	 * Acción ejecutada en el <code>PlayerListener</code> cuando el player
	 * notifica un evento; lleva la cuenta de reproducciones activas.
	 */
	public final void playerUpdate( Player player, String event, Object data )
	{
		//Si ha empezado la reproducción
		if( event == STARTED )
		{
			// Events are compared by reference, so this relies on the player passing the shared
			// constant strings.
			activePlayers++;
		}
		//Si ha finalizado de reproducirse el sonido o ha sido parado
		//le quita una reproducción
		else if( event == END_OF_MEDIA
		|| event == STOPPED )
		{
			activePlayers--;
		}
	}

	/**
	 * Establece el modo de sonido que debe tener el sistema de música.
	 * @param newMode modo de sonido.
	 * */
	public final void setMode( int newMode )
	{
		//Un modo mayor que 1 que no sea el 5 pasa a ser el 0
		if( newMode > 1
		&& newMode != 5 )
		{
			// Any mode above 1 other than 5 becomes 0, so modes 2 and 3 can never be set through
			// this method.
			newMode = 0;
		}

		//Un modo negativo pasa a ser el 1
		if( newMode < 0 )
		{
			newMode = 1;
		}

		//El nuevo modo es diferente al que tenía anteriormente
		if( mode != newMode )
		{
			//Asigna el nuevo modo
			mode = (byte) newMode;

			//El modo nuevo es el normal
			if( mode == 1 )
			{
				//Quita el silencio
				setMuted( false );
			}
			//El modo nuevo es de silencio
			else if( mode == 0
			|| mode == 2 )
			{
				//Todo ha sido silenciado
				setMuted( true );
			}
			//Con cualquier otro modo impar se para el sonido
			else if( ( mode & 1 ) != 0 )
			{
				stopSound();
			}
		}
	}

	/**
	 * Obtiene el mensaje que se desea leer del array de mensajes de la clase
	 * @return StringBuffer con el valor del mensaje solicitado del array.
	 */
	public final StringBuffer getMessage()
	{
		//Pide el mensaje relativo al estado
		//Si el modo es el 5 muestra el mensaje del estado 2
		if( mode == 5 )
		{
			return messageBuffers[2];
		}
		//Cualquier otro caso muestra el mensaje del estado
		else
		{
			// The mode must be 0 to 3, or 5, to stay inside the four-entry message array.
			return messageBuffers[mode];
		}
	}

	/**
	 * Establece el conjunto de mensajes que contiene el array.
	 * @param buffers variable que define un array de StringBuffer que debe ser
	 *  de tamaño 4.
	 * */
	public static void setMessages( StringBuffer[] buffers )
	{
		messageBuffers = buffers;
	}
}
