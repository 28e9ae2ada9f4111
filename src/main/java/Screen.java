import javax.microedition.lcdui.Graphics;

/**
 * Pantalla que el bucle del juego controla: lee las teclas, se dibuja y se pausa.
 */
public abstract class Screen extends GameEngine
{
	public abstract void handleKeys();

	public abstract void paint( Graphics g );

	/**
	 * The game scene stops its clock until a key is pressed.
	 */
	public abstract void pause();
}
