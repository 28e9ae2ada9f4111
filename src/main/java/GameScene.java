/*
 * Runs one game session as a phase machine. continueGame builds a plan of exercise numbers (1 to
 * 12) for the chosen mode. beginExercise and nextRound generate each question with four numeric
 * options, and handleKeys moves between phases on key presses and elapsed time. endExercise and
 * finishGame turn correct counts into percentages, write them to the engine's statics, rank them
 * in a record table and save. The generator and the painters share options, answer, choice, items,
 * itemCount and the question and shown buffers, all rebuilt by every nextRound. In party mode each
 * filled slot plays the same plan in turn, with HANDOVER between players and STANDINGS at the end.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * La partida: rondas de una pregunta con cuatro respuestas numéricas, elegidas
 * con las teclas 1-4 o con arriba/abajo y seleccionar. Sirve al entrenamiento,
 * al test, al desafío y al modo fiesta, y deja los resultados en el motor.
 */
public final class GameScene extends Screen
{
	static final int ROUNDS = 5;
	static final int CHALLENGE_QUESTIONS = 10;
	/**
	 * INTRO shows the exercise description, SHOW displays material to memorise, ANSWER waits for a
	 * choice, FEEDBACK lasts 600 ms, HANDOVER passes the phone to the next party player, and
	 * STANDINGS ranks the players.
	 */
	static final byte INTRO = 0, SHOW = 1, ANSWER = 2, FEEDBACK = 3, HANDOVER = 4, STANDINGS = 5;

	private final Random random = new Random();
	private final StringBuffer text = new StringBuffer();
	private final StringBuffer question = new StringBuffer();
	private final StringBuffer shown = new StringBuffer();

	byte phase;
	int[] plan;
	int[] scores;
	int step, round, rounds, correctCount, slot, exercise, answer, choice;
	/**
	 * options[answer] holds the right value; -1 marks a slot that fillRange still has to fill.
	 */
	int[] options = new int[4];
	/**
	 * Per-question data whose meaning depends on the exercise: sequence numbers, dot cells, bar
	 * lengths or a symbol index.
	 */
	private int[] items = new int[32];
	private int itemCount;
	private boolean lastCorrect, paused;
	private long phaseStart, lastTick;
	/**
	 * Play clock in milliseconds; it grows only during SHOW and ANSWER.
	 */
	private int elapsed, fps;

	public final void init()
	{
		try
		{
			sprites = new SpriteSheet( "/FEss.csp" );
		}
		catch( Exception e )
		{
		}
		// The first frame's delta counts from init, not from the start of the engine clock.
		lastTick = nowTime;
		elapsed = 0;
		paused = false;
	}

	/** Decide el nivel y los ejercicios según el modo elegido en los menús, y empieza. */
	public final void continueGame()
	{
		// Party mode plays at level 0 with three exercises from random categories (a category may
		// repeat), and starts at HANDOVER for the first player.
		if( nameSlotMode )
		{
			selectedLevel = 0;
			plan = new int[3];
			for( int i = 0; i < 3; i++ )
			{
				plan[i] = randomExercise( random.nextInt( 4 ) );
			}
		}
		else if( onlineMode )
		{
			// Challenge mode uses the profile's unlocked level and ten exercises, each answered
			// once because rounds becomes 1.
			selectedLevel = playerData[selectedPlayer][6];
			plan = new int[CHALLENGE_QUESTIONS];
			for( int i = 0; i < plan.length; i++ )
			{
				plan[i] = randomExercise( random.nextInt( 4 ) );
			}
		}
		else if( scoreMode )
		{
			// A test plays one exercise from each category in order 0 to 3. It takes the profile's
			// level only when started from the menu with a profile; otherwise selectedLevel keeps
			// its earlier value.
			if( fromMenu && playerMode )
			{
				selectedLevel = playerData[selectedPlayer][6];
			}
			plan = new int[4];
			for( int i = 0; i < 4; i++ )
			{
				plan[i] = randomExercise( i );
			}
		}
		else
		{
			// Training plays the single exercise chosen in the menu.
			plan = new int[] { levelChoice };
		}
		rounds = onlineMode ? 1 : ROUNDS;
		scores = new int[plan.length];
		step = 0;
		slot = 0;
		if( nameSlotMode )
		{
			phase = HANDOVER;
		}
		else
		{
			beginExercise();
		}
	}

	/** Ejercicio al azar de la categoría; en el nivel 0 los ejercicios 3, 5, 9 y 10 están cerrados. */
	private int randomExercise( int category )
	{
		int choice;
		do
		{
			// Category c yields exercises 3c+1 to 3c+3, so category 2 gives 7, 8 or 9. Each
			// category has an exercise open at level 0 (1 or 2, 4 or 6, 7 or 8, 11 or 12), so the
			// retry loop always ends.
			choice = category * 3 + 1 + random.nextInt( 3 );
		}
		while( selectedLevel == 0 && isLocked( choice ) );
		return choice;
	}

	static boolean isLocked( int exercise )
	{
		return exercise == 3 || exercise == 5 || exercise == 9 || exercise == 10;
	}

	public final void destroy()
	{
		if( sprites != null )
		{
			sprites.release();
		}
		sprites = null;
	}

	public final void pause()
	{
		paused = true;
	}

	public final void handleKeys()
	{
		// Keys 1 to 4 map to 0 to 3; any other key code falls outside that range.
		int digit = gameView.lastKeyCode - GameCanvas.KEY_NUM1;
		boolean select = keyPressed( GameCanvas.FIRE_PRESSED ) || keyPressed( 65536 );
		long delta = nowTime - lastTick;
		lastTick = nowTime;
		if( delta > 0 )
		{
			// The rate comes from a single frame interval: 40 ms gives 25.
			fps = (int)( 1000 / delta );
		}
		if( paused )
		{
			// Any new key edge or pending key code ends the pause. lastTick has already moved on,
			// so paused time is never added to elapsed.
			paused = !keyPressed( -1 ) && gameView.lastKeyCode == 0;
			return;
		}
		// Quitting goes straight to the splash without finishGame, so nothing is recorded or
		// saved.
		if( keyPressed( 131072 ) )
		{
			gameLoop.showSplash( true );
			return;
		}
		if( phase == SHOW || phase == ANSWER )
		{
			elapsed += delta;
			// In a challenge the clock is capped at the time limit. Unanswered exercises keep a
			// score of 0, which GameTest sees as levelScore 0 with onlineTime 1500.
			if( onlineMode && elapsed >= onlineTime )
			{
				elapsed = onlineTime;
				finishGame();
				return;
			}
		}
		switch( phase )
		{
			case HANDOVER:
			case INTRO:
				if( select )
				{
					if( phase == HANDOVER )
					{
						// Each party player's clock starts again from zero.
						elapsed = 0;
						beginExercise();
					}
					else
					{
						nextRound();
					}
				}
				break;
			case SHOW:
				// Display time shrinks with level: level 0 gives 3000 ms and level 2 gives 2000
				// ms. Select skips the wait.
				if( select || nowTime - phaseStart >= 3000 - 500 * selectedLevel )
				{
					phase = ANSWER;
				}
				break;
			case ANSWER:
				if( digit >= 0 && digit < 4 )
				{
					answer( digit );
				}
				else if( keyPressed( GameCanvas.UP_PRESSED ) )
				{
					// Moving up wraps around: from 0, (0+3)%4 = 3.
					choice = ( choice + 3 ) % 4;
				}
				else if( keyPressed( GameCanvas.DOWN_PRESSED ) )
				{
					choice = ( choice + 1 ) % 4;
				}
				else if( select )
				{
					answer( choice );
				}
				break;
			case FEEDBACK:
				if( nowTime - phaseStart >= 600 )
				{
					if( ++round < rounds )
					{
						nextRound();
					}
					else
					{
						endExercise();
					}
				}
				break;
			case STANDINGS:
				if( select )
				{
					gameLoop.showSplash( true );
				}
				break;
		}
	}

	private void beginExercise()
	{
		// Each exercise starts with a fresh round and correct count; a challenge skips the intro
		// and goes straight to the first question.
		exercise = plan[step];
		round = 0;
		correctCount = 0;
		if( onlineMode )
		{
			nextRound();
		}
		else
		{
			phase = INTRO;
		}
	}

	private void answer( int index )
	{
		lastCorrect = index == answer;
		if( lastCorrect )
		{
			correctCount++;
		}
		phase = FEEDBACK;
		phaseStart = nowTime;
	}

	private void endExercise()
	{
		// Integer percentage: 3 correct of 5 rounds gives 60. A challenge exercise, with rounds at
		// 1, scores either 0 or 100.
		scores[step] = correctCount * 100 / rounds;
		if( ++step < plan.length )
		{
			beginExercise();
		}
		else if( nameSlotMode )
		{
			// The first three scores go into this player's row, which needs at least three
			// columns.
			System.arraycopy( scores, 0, slotScores[slot], 0, 3 );
			step = 0;
			phase = ++slot < filledSlots ? HANDOVER : STANDINGS;
		}
		else
		{
			finishGame();
		}
	}

	/** Deja puntuación, tiempo, resultados por categoría y puesto en el motor, guarda y muestra los resultados. */
	private void finishGame()
	{
		int total = 0;
		for( int i = 0; i < scores.length; i++ )
		{
			total += scores[i];
		}
		// Truncated mean of the exercise percentages: 100, 100, 0 and 60 give 65.
		levelScore = total / scores.length;
		recordReady = false;
		if( onlineMode )
		{
			onlineTime = elapsed;
			rank( onlineRecords );
		}
		else
		{
			localTime = elapsed;
			if( playerMode )
			{
				for( int i = 0; i < plan.length; i++ )
				{
					// Column 7 plus the category: exercise 8 goes to column 9. A later exercise
					// from the same category overwrites an earlier one.
					playerData[selectedPlayer][7 + ( plan[i] - 1 ) / 3] = scores[i];
				}
			}
			if( scoreMode )
			{
				if( playerMode )
				{
					playerFlags[selectedPlayer] = 1;
				}
				rank( localRecords );
			}
		}
		// The game is saved even when no record was set.
		persistRecords();
		gameLoop.showSplash( false );
	}

	/** El puesto es 1 más las filas que ganan (más puntuación, o igual en menos tiempo); si entra, baja las de detrás. */
	private void rank( int[][] records )
	{
		// A row beats the score if its score is higher, or equal with a time no longer. With rows
		// (100, 1 ms) and (40, 500 ms), a score of 100 in 2000 ms ranks 2.
		onlineRank = 1;
		for( int i = 0; i < recordCount; i++ )
		{
			int[] row = records[i];
			// Rows with a time of 0 count as empty and never push the rank down.
			if( row[7] > 0 && ( row[6] > levelScore || row[6] == levelScore && row[7] <= elapsed ) )
			{
				onlineRank++;
			}
		}
		recordReady = onlineRank <= recordCount;
		if( recordReady )
		{
			recordIndex = onlineRank - 1;
			// Rows from the new rank onward move down one place and the last one drops off. Row
			// arrays are moved, not copied.
			for( int i = recordCount - 1; i > recordIndex; i-- )
			{
				records[i] = records[i - 1];
			}
			// A fresh row leaves the name columns at zero for the name entry that follows.
			records[recordIndex] = new int[8];
			records[recordIndex][6] = levelScore;
			records[recordIndex][7] = elapsed;
		}
	}

	/** Crea la pregunta del ejercicio actual; los números crecen con el nivel. */
	private void nextRound()
	{
		if( onlineMode )
		{
			exercise = plan[step];
		}
		int level = selectedLevel;
		// Number range for sums and sequences: 10 at level 0, 40 at level 2.
		int max = 10 + 15 * level;
		question.setLength( 0 );
		shown.setLength( 0 );
		itemCount = 0;
		for( int i = 0; i < 4; i++ )
		{
			options[i] = -1;
		}
		answer = random.nextInt( 4 );
		choice = 0;
		switch( exercise )
		{
			case 1:
			case 2:
			{
				int a = 1 + random.nextInt( max );
				int b = 1 + random.nextInt( max );
				if( exercise == 2 )
				{
					// For subtraction a becomes a+b, so the result a-b is the first draw and never
					// below 1.
					a += b;
				}
				question.append( a ).append( exercise == 1 ? " + " : " - " ).append( b );
				fill( exercise == 1 ? a + b : a - b, 10 );
				break;
			}
			case 3:
			{
				// Both factors lie between 2 and 5+2*level.
				int a = 2 + random.nextInt( 4 + 2 * level );
				int b = 2 + random.nextInt( 4 + 2 * level );
				question.append( a ).append( " x " ).append( b );
				fill( a * b, 10 );
				break;
			}
			case 4:
			case 6:
			{
				int digits = ( exercise == 4 ? 3 : 4 ) + level;
				// Always exactly `digits` digits, because the leading digit is 1 to 9: with 3
				// digits the value lies in 100 to 999.
				int right = power( digits - 1 ) * ( 1 + random.nextInt( 9 ) ) + random.nextInt( power( digits - 1 ) );
				shown.append( right );
				if( exercise == 4 )
				{
					for( int i = 0; i < 4; i++ )
					{
						options[i] = right;
					}
					for( int i = 0; i < 4; i++ )
					{
						// A wrong option changes one digit below the leading one to a random
						// digit, using value = right + (new digit − old digit)·p. Slots are
						// redrawn until they differ from right and from the earlier options. The
						// answer slot keeps right.
						while( i != answer && options[i] == right )
						{
							int p = power( random.nextInt( digits - 1 ) );
							int value = right + ( random.nextInt( 10 ) - right / p % 10 ) * p;
							if( indexOf( value, i ) < 0 )
							{
								options[i] = value;
							}
						}
					}
				}
				else
				{
					// Exercise 6 hides one digit position; the options are distinct digits from 0
					// to 9.
					int position = random.nextInt( digits );
					for( int i = 0; i < digits; i++ )
					{
						question.append( i == position ? "? " : "- " );
					}
					fillRange( shown.charAt( position ) - '0', 0, 9 );
				}
				break;
			}
			case 5:
			{
				// The items are distinct values from 1 to 9+5*level, and one of them is left out
				// of the question.
				int count = 4 + level;
				for( int i = 0; i < count; i++ )
				{
					int value;
					do
					{
						value = 1 + random.nextInt( 9 + 5 * level );
					}
					while( indexOfItem( value ) >= 0 );
					items[itemCount++] = value;
					shown.append( value ).append( ' ' );
				}
				int missing = random.nextInt( count );
				for( int i = 0; i < count; i++ )
				{
					if( i != missing )
					{
						question.append( items[i] ).append( ' ' );
					}
				}
				options[answer] = items[missing];
				for( int i = 0, from = random.nextInt( count ); i < 4; i++ )
				{
					if( i != answer )
					{
						// Wrong options walk forward through the shown items from a random start,
						// stepping over the missing one. With at least four items they are three
						// different values other than the answer.
						from = ( from + 1 ) % count == missing ? ( from + 2 ) % count : ( from + 1 ) % count;
						options[i] = items[from];
					}
				}
				break;
			}
			case 7:
			{
				int start = 1 + random.nextInt( max );
				int diff = 1 + random.nextInt( 3 + 2 * level );
				for( int i = 0; i < 4; i++ )
				{
					// Four terms of an arithmetic sequence; the fifth term is the answer. Start 3
					// with step 4 gives 3, 7, 11, 15 and then 19.
					question.append( start + diff * i ).append( ", " );
				}
				question.append( '?' );
				fill( start + diff * 4, 10 );
				break;
			}
			case 8:
			{
				int low = power( level + 1 );
				// The options have level+2 digits (10 to 99 at level 0). The answer then moves to
				// the largest option, so the value placed first need not be the answer.
				fillRange( low + random.nextInt( low * 9 ), low, low * 10 - 1 );
				for( int i = 0; i < 4; i++ )
				{
					answer = options[i] > options[answer] ? i : answer;
				}
				break;
			}
			case 9:
			{
				int k = 2 + random.nextInt( 3 + level );
				do
				{
					for( int i = 0; i < 4; i++ )
					{
						int value;
						do
						{
							// The wrong options are multiples of k, 1 to 10 times over; the answer
							// adds 1 to k−1, so k never divides it. Duplicates are redrawn.
							value = k * ( 1 + random.nextInt( 10 ) ) + ( i == answer ? 1 + random.nextInt( k - 1 ) : 0 );
						}
						while( indexOf( value, i ) >= 0 );
						options[i] = value;
					}
				}
				while( leavesOtherOut( 4 + level ) );
				break;
			}
			case 10:
			{
				// Between 3 and 7+2*level dots are placed on distinct cells of 50. The options lie
				// within 4 of the count and never below 1.
				int count = 3 + random.nextInt( 5 + 2 * level );
				while( itemCount < count )
				{
					int cell = random.nextInt( 50 );
					if( indexOfItem( cell ) < 0 )
					{
						items[itemCount++] = cell;
					}
				}
				fillRange( count, Math.max( 1, count - 4 ), count + 4 );
				break;
			}
			case 11:
			{
				int longest = 0;
				for( itemCount = 0; itemCount < 4; itemCount++ )
				{
					options[itemCount] = itemCount + 1;
					items[itemCount] = 30 + random.nextInt( 60 );
					longest = Math.max( longest, items[itemCount] );
				}
				// The answer bar is longer than the longest random bar by 6−level pixels: a
				// longest of 80 at level 2 gives 86. The options are the labels 1 to 4.
				items[answer] = longest + 6 - level;
				break;
			}
			default:
				// Exercise 12 and any other number: one symbol from 0 to 5, with four distinct
				// options from that range.
				items[0] = random.nextInt( 6 );
				fillRange( items[0], 0, 5 );
				break;
		}
		// Memory exercises (4, 5, 6, 10, 11 and 12) open at SHOW; the rest go straight to ANSWER.
		phase = exercise == 4 || exercise == 5 || exercise == 6 || exercise >= 10 ? SHOW : ANSWER;
		phaseStart = nowTime;
	}

	/** Si algún divisor de 2 a top deja fuera a un solo número que no es la respuesta. */
	private boolean leavesOtherOut( int top )
	{
		// Returns true when some divisor from 2 to top leaves exactly one option indivisible and
		// that option is not the answer, which would make a second valid odd-one-out.
		for( int d = 2; d <= top; d++ )
		{
			int count = 0, out = 0;
			for( int i = 0; i < 4; i++ )
			{
				if( options[i] % d != 0 )
				{
					count++;
					out = i;
				}
			}
			if( count == 1 && out != answer )
			{
				return true;
			}
		}
		return false;
	}

	/** La respuesta en su sitio y tres distintas cerca de ella. */
	private void fill( int right, int spread )
	{
		// The lower bound is clamped at 0: right 4 with spread 10 draws from 0 to 14.
		fillRange( right, Math.max( 0, right - spread ), right + spread );
	}

	private void fillRange( int right, int low, int high )
	{
		// The answer is placed first so the loop skips its slot and rejects duplicates of it. The
		// range needs at least four distinct values and all other slots must be -1, or the loop
		// cannot finish.
		options[answer] = right;
		for( int i = 0; i < 4; i++ )
		{
			while( options[i] < 0 )
			{
				int value = low + random.nextInt( high - low + 1 );
				// The check covers all four slots; unfilled -1 slots never match, since every
				// range here starts at 0 or more.
				if( indexOf( value, 4 ) < 0 )
				{
					options[i] = value;
				}
			}
		}
	}

	private int indexOf( int value, int count )
	{
		for( int i = 0; i < count; i++ )
		{
			if( options[i] == value )
			{
				return i;
			}
		}
		return -1;
	}

	private int indexOfItem( int value )
	{
		for( int i = 0; i < itemCount; i++ )
		{
			if( items[i] == value )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Ten to the given power: power(3) is 1000, and zero or a negative exponent gives 1.
	 */
	private static int power( int exponent )
	{
		int value = 1;
		while( exponent-- > 0 )
		{
			value *= 10;
		}
		return value;
	}

	public final void paint( Graphics g )
	{
		int centre = originX + panelWidth / 2;
		g.drawImage( background, originX, originY, 0 );
		g.setClip( originX, originY, panelWidth, panelHeight );
		text.setLength( 0 );
		// The title shows the standings, the handover, the challenge or the exercise name, which
		// sits at textStrings[3+exercise].
		text.append( phase == STANDINGS ? extraStrings[9] : phase == HANDOVER ? textStrings[22] : onlineMode ? textStrings[25] : textStrings[3 + exercise] );
		sprites.drawFrame( g, 13, centre - sprites.frameWidth( 13 ) / 2, originY + 2 );
		smallFont.drawString( g, text, centre, originY + 6, Graphics.HCENTER );
		if( phase == HANDOVER || phase == INTRO )
		{
			text.setLength( 0 );
			if( phase == HANDOVER )
			{
				text.append( extraStrings[8] ).append( separator ).append( slotNames[slot] );
			}
			else
			{
				// Each exercise has two texts in TextTable: the intro at the even index
				// 2·(exercise−1) and the instruction at the odd index 2·exercise−1.
				text.append( TextTable.get( 2 * ( exercise - 1 ) ) );
			}
			bodyFont.drawTextWrapped( g, text, centre, originY + 60, panelWidth - 30, 0, true, true );
			menuFont.drawString( g, extraStrings[4], centre, originY + 140, Graphics.HCENTER );
		}
		else if( phase == STANDINGS )
		{
			// A selection without sorting: each place takes the highest total below the previous
			// one, or an equal total from a later slot. Totals 80, 90, 80 list slot 1, then slot
			// 0, then slot 2. best starts at 101, above any percentage.
			for( int place = 0, best = 101, last = -1; place < filledSlots; place++ )
			{
				int next = -1, nextTotal = -1;
				for( int s = 0; s < filledSlots; s++ )
				{
					int total = ( slotScores[s][0] + slotScores[s][1] + slotScores[s][2] ) / 3;
					if( total > nextTotal && ( total < best || total == best && s > last ) )
					{
						next = s;
						nextTotal = total;
					}
				}
				best = nextTotal;
				last = next;
				text.setLength( 0 );
				text.append( place + 1 ).append( decimalPoint ).append( separator ).append( slotNames[next] ).append( separator ).append( nextTotal ).append( unitSuffix );
				menuFont.drawString( g, text, centre, originY + 50 + 20 * place, Graphics.HCENTER );
			}
		}
		else
		{
			paintRound( g, centre );
		}
		if( paused )
		{
			text.setLength( 0 );
			text.append( extraStrings[2] ).append( "\n" ).append( extraStrings[3] );
			g.setColor( 0xFFFFFF );
			g.fillRect( originX + 10, originY + 80, panelWidth - 20, 40 );
			menuFont.drawTextWrapped( g, text, centre, originY + 86, panelWidth - 30, 0, true, true );
		}
		if( showFps )
		{
			text.setLength( 0 );
			text.append( fps ).append( separator ).append( extraStrings[11] );
			smallFont.drawString( g, text, originX + 4, originY + panelHeight - smallFont.lineHeight - 3, 0 );
		}
		menuFont.drawString( g, softkeyLabels[2], originX + panelWidth - menuFont.getWidth( softkeyLabels[2] ) - 5, originY + panelHeight - menuFont.lineHeight - 2, 0 );
	}

	private void paintRound( Graphics g, int centre )
	{
		int top = originY + 40;
		text.setLength( 0 );
		text.append( onlineMode ? extraStrings[12] : extraStrings[0] ).append( separator ).append( ( onlineMode ? step : round ) + 1 ).append( '/' ).append( onlineMode ? plan.length : rounds );
		smallFont.drawString( g, text, originX + 8, originY + 24, 0 );
		int time = onlineMode ? onlineTime - elapsed : elapsed;
		text.setLength( 0 );
		// Shown as m:ss.t: 83450 ms becomes 1:23.4 through 83450/60000 = 1, 8%6 = 2, 83%10 = 3 and
		// 834%10 = 4.
		text.append( time / 60000 ).append( timeSeparator ).append( time / 10000 % 6 ).append( time / 1000 % 10 ).append( decimalPoint ).append( time / 100 % 10 );
		smallFont.drawString( g, text, originX + panelWidth - smallFont.getWidth( text ) - 8, originY + 24, 0 );
		if( phase == SHOW )
		{
			menuFont.drawString( g, extraStrings[5], centre, top, Graphics.HCENTER );
			g.setColor( 0x1E3258 );
			if( exercise == 10 )
			{
				for( int i = 0; i < itemCount; i++ )
				{
					// Cell 0 to 49 draws a 10 by 5 grid: the column is cell%10 at 11 px spacing
					// and the row is cell/10 at 12 px spacing.
					g.fillArc( originX + 33 + items[i] % 10 * 11, top + 18 + items[i] / 10 * 12, 6, 6, 0, 360 );
				}
			}
			else if( exercise == 11 )
			{
				for( int i = 0; i < 4; i++ )
				{
					text.setLength( 0 );
					text.append( i + 1 );
					bodyFont.drawString( g, text, originX + 24, top + 18 + 18 * i, 0 );
					g.setColor( 0x1E3258 );
					g.fillRect( originX + 36, top + 18 + 18 * i, items[i], 10 );
				}
			}
			else if( exercise == 12 )
			{
				drawSymbol( g, items[0], centre, top + 50, 14 );
			}
			else
			{
				bodyFont.drawTextWrapped( g, shown, centre, top + 30, panelWidth - 30, 0, true, true );
			}
			return;
		}
		bodyFont.drawTextWrapped( g, TextTable.get( 2 * exercise - 1 ), centre, top, panelWidth - 30, 0, true, true );
		menuFont.setBold( menuFont.modeOn );
		menuFont.drawString( g, question, centre, top + 40, Graphics.HCENTER );
		menuFont.setBold( menuFont.modeOff );
		for( int i = 0; i < 4; i++ )
		{
			// During feedback the right answer is highlighted; otherwise the cursor is.
			int frame = ( phase == FEEDBACK ? i == answer : i == choice ) ? 11 : 12;
			// The tiles form two columns of two: even indices on the left, and rows 22 px apart.
			int x = centre + ( i % 2 == 0 ? -sprites.frameWidth( 12 ) - 2 : 2 );
			int y = originY + 130 + 22 * ( i / 2 );
			sprites.drawFrame( g, frame, x, y );
			text.setLength( 0 );
			text.append( i + 1 ).append( timeSeparator ).append( separator );
			if( exercise == 12 )
			{
				bodyFont.drawString( g, text, x + 4, y + 4, 0 );
				drawSymbol( g, options[i], x + 40, y + 9, 6 );
			}
			else
			{
				text.append( options[i] );
				bodyFont.drawString( g, text, x + sprites.frameWidth( 12 ) / 2, y + 4, Graphics.HCENTER );
			}
		}
		if( phase == FEEDBACK )
		{
			menuFont.drawString( g, extraStrings[lastCorrect ? 6 : 7], centre, originY + 112, Graphics.HCENTER );
		}
	}

	/** Seis símbolos: círculo, cuadrado, triángulo, cruz, rombo y anillo. */
	private static void drawSymbol( Graphics g, int symbol, int x, int y, int r )
	{
		g.setColor( 0x1E3258 );
		switch( symbol )
		{
			case 0:
				g.fillArc( x - r, y - r, 2 * r, 2 * r, 0, 360 );
				break;
			case 1:
				g.fillRect( x - r, y - r, 2 * r, 2 * r );
				break;
			case 2:
				g.fillTriangle( x, y - r, x - r, y + r, x + r, y + r );
				break;
			case 3:
				// The cross is two bars 2r/3 thick; case 4 joins two triangles into a diamond, and
				// the default draws a ring from two concentric arcs.
				g.fillRect( x - r, y - r / 3, 2 * r, 2 * r / 3 );
				g.fillRect( x - r / 3, y - r, 2 * r / 3, 2 * r );
				break;
			case 4:
				g.fillTriangle( x, y - r, x - r, y, x + r, y );
				g.fillTriangle( x, y + r, x - r, y, x + r, y );
				break;
			default:
				g.drawArc( x - r, y - r, 2 * r, 2 * r, 0, 360 );
				g.drawArc( x - r + 1, y - r + 1, 2 * r - 2, 2 * r - 2, 0, 360 );
				break;
		}
	}
}
