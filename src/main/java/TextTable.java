/**
 * Textos de la partida (sección 6 de msg.loc) en el idioma elegido.
 */
public final class TextTable
{
	private static StringBuffer[] messages = new StringBuffer[0];

	public static void setMessages( StringBuffer[] texts )
	{
		messages = texts;
	}

	public static StringBuffer get( int index )
	{
		// index must be below the number of loaded texts; before setMessages the table is empty.
		return messages[index];
	}
}
