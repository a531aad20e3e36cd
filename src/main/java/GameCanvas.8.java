import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] tileMasks = {
		8064, 11008, 2816, 5888, 12672, 2432, 1664, 1664, 1024
	};

    private static int statTable[][] = {
        {
            63, 172, 87, 58, 88
        }, {
            61, 170, 88, 57, 87
        }, {
            63, 168, 89, 61, 92
        }, {
            62, 170, 88, 58, 87
        }, {
            59, 167, 86, 57, 86
        }, {
            65, 169, 91, 62, 93
        }, {
            64, 171, 90, 57, 89
        }, {
            66, 172, 90, 59, 90
        }
    };

    // Projects world coordinates (i, j, k) into screen space.
    public static void projectPoint(int point[], int i, int j, int k)
    {
        // Positions carry 7 fraction bits. The shrink factor out of 128 falls as k grows, and the
        // integer division runs before the multiply, so k below 204 gives no shrink. Example:
        // k=26112 gives 26112/204=128, then 128*62>>7=62, so i is scaled by 66/128. i times the
        // factor must fit in an int before the shifts.
        point[0] = (i * (128 - (k / 204 * 62 >> 7)) >> 7 >> 7) * 179 >> 7;
        // The sum is negated so a larger j+k moves up the screen, then scaled by 179/128. Example:
        // j+k=1280 gives -10, and -1790>>7 gives -14 because the shift rounds toward negative
        // infinity.
        point[1] = (-(j + k) >> 7) * 179 >> 7;
    }

    public static void offsetByCamera(int point[])
    {
        // Call this after projectPoint, because projectPoint overwrites both entries.
        point[0] += offsetX + 282;
        point[1] += 320;
    }

	private static synchronized void stopMusic()
	{
		try
		{
			// The three prefetched players are only stopped, never closed, so playMusic can start
			// them again. They are stopped only while a currentPlayer exists.
			if(currentPlayer != null)
			{
				currentPlayer.stop();
				titlePlayer.stop();
				okPlayer.stop();
				errorPlayer.stop();
				currentPlayer.close();
				currentPlayer = null;
			}
			currentSoundId = -1;
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("entro a soundStop ")).append(exception).toString());
		}
	}


	private static synchronized void playLooped(int i, int j)
	{
		try
		{
			if(!musicOn || i < 0 || i >= 40 || soundData[i] == null)
				return;
			// Only a different id or a stopped loop restarts. The same id still playing is left
			// alone, even when j differs. cursorX holds the looping id and cursorY its loop count.
			if(i != cursorX || !isLoopPlaying())
			{
				stopLoop();
				stopMusic();
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundData[i]);
				// Ids 27 and up are played as WAV, lower ids as MIDI.
				if(i >= 27)
					loopPlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
				else
					loopPlayer = Manager.createPlayer(bytearrayinputstream, "audio/midi");
				bytearrayinputstream.close();
				System.gc();
				loopPlayer.realize();
				loopPlayer.prefetch();
				loopPlayer.setLoopCount(j);
				loopPlayer.start();
				cursorX = i;
				cursorY = j;
				long l = System.currentTimeMillis();
			}
		}
		catch(Exception exception)
		{ }
	}

	private static boolean isLoopPlaying()
	{
		// 400 is Player.STARTED.
		if(loopPlayer != null && loopPlayer.getState() == 400)
			return true;
		return false;
	}

	private static void resumePendingSound()
	{
		// -1 means nothing is pending. The loop count goes back to 1 once the sound is replayed.
		if(pendingSound > -1)
		{
			playLooped(pendingSound, pendingLoops);
			pendingSound = -1;
			pendingLoops = 1;
		}
	}

	private static synchronized void stopLoop()
	{
		try
		{
			if(loopPlayer != null)
			{
				loopPlayer.stop();
				loopPlayer.close();
				loopPlayer = null;
			}
			cursorX = -1;
			cursorY = 1;
		}
		catch(Exception exception) { }
	}

	private static void loadSoundPlayers(String s, int i, int j, boolean flag)
	{
		if(audioDisabled)
			return;
		currentSoundId = -1;
		loadDataFile(s, true);
		try
		{
			// Blocks already loaded are kept. Only empty slots are read.
			for(int k = 0; k < 40; k++)
				if(soundData[k] == null)
					soundData[k] = readBlock(k, null);

			// Sounds 30, 32 and 33 are prefetched here and must exist before playMusic asks for
			// them. A failure in these steps is swallowed and leaves later players unset.
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundData[30]);
			titlePlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
			titlePlayer.prefetch();
			bytearrayinputstream.close();
			bytearrayinputstream = new ByteArrayInputStream(soundData[32]);
			okPlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
			okPlayer.prefetch();
			bytearrayinputstream.close();
			bytearrayinputstream = new ByteArrayInputStream(soundData[33]);
			errorPlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
			errorPlayer.prefetch();
			bytearrayinputstream.close();
		}
		catch(Exception exception)
		{ }
		// This runs even after an exception, so the data file is closed on both paths.
		closeDataFile();
	}

	static synchronized void playMusic(int i)
	{
		// Id 0 always goes to the looping player with one loop, even while another loop is
		// running.
		if(i == 0)
		{
			playLooped(i, 1);
			return;
		}
		try
		{
			if(!musicOn || i < 0 || i >= 40 || soundData[i] == null)
				return;
			// A running loop always wins. One-shot ids other than 0 are ignored until the loop
			// stops.
			if(isLoopPlaying())
				return;
			// Ids 30, 32 and 33 return before currentSoundId is set, so it stays -1 and every call
			// for them goes through stop and start again.
			if(i != currentSoundId || currentPlayer == null || currentPlayer.getState() != 400)
			{
				stopMusic();
				stopLoop();
				if(i == 30)
				{
					titlePlayer.start();
					return;
				}
				if(i == 32)
				{
					okPlayer.start();
					return;
				}
				if(i == 33)
				{
					errorPlayer.start();
					return;
				}
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundData[i]);
				if(i >= 27)
					currentPlayer = Manager.createPlayer(bytearrayinputstream, "audio/wav");
				else
					currentPlayer = Manager.createPlayer(bytearrayinputstream, "audio/midi");
				bytearrayinputstream.close();
				System.gc();
				currentPlayer.realize();
				currentPlayer.prefetch();
				currentPlayer.start();
				currentSoundId = i;
				long l1 = System.currentTimeMillis();
			}
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer("exc de play ")).append(exception).toString());
		}
	}

	private static void updateCursor()
	{
		// The lines below read the sizes that measureLines leaves in Sprite fields.
		textRenderer.measureLines(stringTable[3][itemIds[selectedIndex]]);
		hintY = 230 - Sprite.maxLineWidth - 20;
		labelY2 = 140 + rowHeight * selectedIndex + rowPadding;
		// Rows start at y=140, rowHeight apart. Example: rowHeight 20, index 2 and lineHeight 16
		// give 140+40-8-3=169.
		screenY = 140 + rowHeight * selectedIndex - (Sprite.lineHeight >> 1) - 3;
	}

	private static void paintMenu()
	{
        rowHeight = 20;
        rowPadding = 6;
        // The background and items are repainted only when needsRedraw is set. The arrow below is
        // drawn on every call.
        if(needsRedraw)
        {
            graphics.setClip(0, 0, 240, 320);
            backgroundLayer.drawSprite(graphics, 0, 0, 0, 0);
            if(backdropImage != null)
                graphics.drawImage(backdropImage, 0, (backdropY >> 7) - 2, 20);

            for(int i = 0; i < itemIds.length; i++)
            {
                if(selectedIndex == i)
                {
                    // While ready or menuActive is set, the selected row is clipped from cursorX2
                    // leftward, and the full clip is restored after it.
                    if(ready|| menuActive)
                        graphics.setClip(cursorX2 >> 7, 0, 240, 320);
                    if(itemIds[i] != 8)
                    {
                        textRenderer.setPalette(4);
                        textRenderer.drawText(graphics, stringTable[3][itemIds[i]], itemX[i] >> 7, 140 + rowHeight * i, 10);
                    } else
                    {
                        textRenderer.setPalette(4);
                        textRenderer.drawTextBlock(stringTable[3][itemIds[i]], itemX[i] >> 7, 140 + rowHeight * i, 10);
                    }
                    if(ready || menuActive)
                        graphics.setClip(0, 0, 240, 320);
                } else
                {
                    if(itemIds[i] == 8)
                        textRenderer.setPalette(4);
                    else
                        textRenderer.setPalette(6);
                    textRenderer.drawTextBlock(stringTable[3][itemIds[i]], itemX[i] >> 7, 140 + rowHeight * i, 10);
                }
                // Item 5 gets an extra marker while coinsTotal is zero or less.
                if(itemIds[i] == 5 && coinsTotal <= 0)
                {
                    textRenderer.measureLines(stringTable[3][itemIds[i]]);
                    arrowSprites.drawSprite(graphics, 4, (itemX[i] >> 7) - Sprite.maxLineWidth - 10, 140 + rowHeight * i - 8, 0);
                }
            }

        }
        textRenderer.measureLines(stringTable[3][itemIds[selectedIndex]]);
        // The arrow frame cycles 0 to 3 with frameCounter.
        arrowSprites.drawSprite(graphics, 0 + frameCounter % 4, cursorX2 >> 7, cursorY2 >> 7, 0);
	}

	private static void paintHeader(Graphics g, int i, int j)
	{
        g.setColor(0xffaa57);
        g.fillRect(0, 0, 240, 8);
        g.setColor(0xff9e00);
        g.fillRect(0, 8, 240, 4);
        drawFlatBorder(40, 12, 200, 12, 0xff9e00, 2, false);
        graphics.fillRect(39, 12, 162, 1);
        g.setColor(0xff9e00);
        drawRoundedBorder(0, 314, 60, 314, 0xff9e00, 1, false);
        drawRoundedBorder(180, 314, 240, 314, 0xff9e00, 0, false);
        g.fillRect(0, 312, 240, 3);
        g.setColor(0xffaa57);
        g.fillRect(0, 315, 240, 5);
        textRenderer.setPalette(4);
        textRenderer.drawText(graphics, stringTable[i][j], 120, 10, 3);
	}

	private static void handleInput()
	{
        if(((keyState & 0x10000) != 0 || lastKey == -8) && screenId == 17)
        {
            // A field whose first character is a space counts as empty.
            if(nameChars[0] == ' ' && cursorIndex == 0 || codeChars[0] == ' ' && cursorIndex == 1 || cursorIndex > 1)
            {
                lastChoice = 5;
                setLabels(100, 101);
                needsRedraw = true;
            } else
            {
                if(cursorIndex == 0)
                    typeFirstField(lastKey);
                else
                if(cursorIndex == 1)
                    typeSecondField(lastKey);
                // lastKey is cleared so the press is consumed once.
                lastKey = 0;
            }
        } else
        if(cursorIndex != 0 && cursorIndex != 1)
        {
            // On screen 17, indexes 0 and 1 are text fields and 2 to 6 are options. Screen 23 uses
            // only options 2 to 6.
            if((keyState & 0xc020) != 0 && (playerName != "" && codeField != "" && nameChars[0] != ' ' && codeChars[0] != ' ') && canConfirm)
            {
                boolean changed = false;
                if(screenId != 17)
                {
                    // Changing the team look raises progress once.
                    if((savedChoiceOne != choiceOne || savedChoiceTwo != choiceTwo || savedChoiceThree != choiceThree || savedChoiceFour != choiceFour || savedHitsJ != hitsJ) && !progressAwarded)
                    {
                        changeProgress += 5;
                        if(changeProgress > 100)
                            changeProgress = 100;
                        progressAwarded = true;
                        changed = true;
                    }
                    changeScreen(22);
                } else
                {
                    cursorIndex = 0;
                    playerName = playerName.trim();
                    codeField = codeField.trim();
                    subState = 1;
                    needsRedraw = true;
                }
                // The snapshot is refreshed on every confirm, so the next comparison is against
                // these values.
                savedChoiceOne = choiceOne;
                savedChoiceTwo = choiceTwo;
                savedChoiceThree = choiceThree;
                savedChoiceFour = choiceFour;
                savedHitsJ = hitsJ;
                // The state is saved only when progress actually changed.
                if(changed)
                    saveState(true);
            } else
            if((keyState & 0x404) != 0)
            {
                cursorIndex--;
                // Screen 17 wraps from 0 to 6, and screen 23 wraps from 2 to 6.
                if(cursorIndex < 0 && screenId == 17)
                    cursorIndex = 6;
                else
                if(cursorIndex < 2 && screenId == 23)
                    cursorIndex = 6;
                needsRedraw = true;
            } else
            if((keyState & 0x900) != 0)
            {
                cursorIndex++;
                if(cursorIndex > 6)
                    if(screenId == 17)
                        cursorIndex = 0;
                    else
                    if(screenId == 23)
                        cursorIndex = 2;
                needsRedraw = true;
            } else
            if((keyState & 0x1010) != 0 || (keyState & 0x2040) != 0)
            {
                switch(cursorIndex)
                {
                case 2:
                    if((keyState & 0x1010) != 0)
                    {
                        choiceOne--;
                        if(choiceOne < 0)
                            choiceOne = 5;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        choiceOne++;
                        if(choiceOne > 5)
                            choiceOne = 0;
                    }
                    break;

                case 3:
                    if((keyState & 0x1010) != 0)
                    {
                        choiceTwo--;
                        if(choiceTwo < 0)
                            choiceTwo = 3;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        choiceTwo++;
                        if(choiceTwo > 3)
                            choiceTwo = 0;
                    }
                    break;

                case 4:
                    if((keyState & 0x1010) != 0)
                    {
                        hitsJ--;
                        if(hitsJ < 0)
                            hitsJ = 2;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        hitsJ++;
                        if(hitsJ > 2)
                            hitsJ = 0;
                    }
                    break;

                case 5:
                    if((keyState & 0x1010) != 0)
                    {
                        choiceThree--;
                        if(choiceThree < 0)
                            choiceThree = 5;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        choiceThree++;
                        if(choiceThree > 5)
                            choiceThree = 0;
                    }
                    break;

                case 6:
                    if((keyState & 0x1010) != 0)
                    {
                        choiceFour--;
                        if(choiceFour < 0)
                            choiceFour = 7;
                    } else
                    if((keyState & 0x2040) != 0)
                    {
                        choiceFour++;
                        if(choiceFour > 7)
                            choiceFour = 0;
                    }
                    break;
                }
                needsRedraw = true;
            }
        } else
        {
            elapsedTime = System.currentTimeMillis();
            // After 1500 ms without a key, field 0 resets inputPos and field 1 shows the code
            // hint.
            if(elapsedTime - idleStartTime > 1500L && cursorIndex == 0)
            {
                firstFieldDirty = true;
                inputPos = 0;
            } else
            if(elapsedTime - idleStartTime > 1500L && cursorIndex == 1)
            {
                codeHintShown = true;
                codeHintTicks = 0;
            }
            if((keyState & 0x3ff) != 0)
            {
                if(cursorIndex == 0)
                    typeFirstField(lastKey);
                else
                if(cursorIndex == 1)
                    typeSecondField(lastKey);
                needsRedraw = true;
            } else
            if((keyState & 0x800) != 0)
            {
                // Moving right from field 1 leads onto the options at index 2.
                cursorIndex++;
                needsRedraw = true;
            } else
            if((keyState & 0x400) != 0)
            {
                cursorIndex--;
                if(cursorIndex < 0)
                    cursorIndex = 6;
                needsRedraw = true;
            } else
            if((keyState & 0xc000) != 0 && (playerName != "" && codeField != "" && nameChars[0] != ' ' && codeChars[0] != ' ') && canConfirm)
            {
                cursorIndex = 0;
                subState = 1;
                playerName = playerName.trim();
                codeField = codeField.trim();
                needsRedraw = true;
            }
        }
        // canConfirm is recomputed here, after the keys are handled, so the confirm checks above
        // use the value from the previous call. Only choiceOne, choiceThree and choiceFour are
        // checked, so those enable arrays need 6, 6 and 8 entries to cover the wrap ranges below.
        if(choiceOneEnabled[choiceOne] && choiceThreeEnabled[choiceThree] && choiceFourEnabled[choiceFour])
            canConfirm = true;
        else
            canConfirm = false;
        if(screenId != 17 || lastChoice == 5)
        {
            // Without canConfirm, -1 replaces the left label.
            if(screenId == 23)
                if(canConfirm)
                    setLabels(96, 95);
                else
                    setLabels(-1, 95);
            return;
        }
        if(nameChars[0] == ' ' || codeChars[0] == ' ')
        {
            if(nameChars[0] != ' ' && codeChars[0] == ' ' && cursorIndex == 0 || nameChars[0] == ' ' && codeChars[0] != ' ' && cursorIndex == 1)
            {
                setLabels(-1, 102);
                return;
            } else
            {
                setLabels(-1, 101);
                return;
            }
        }
        if(nameChars[0] != ' ' && codeChars[0] != ' ' && (cursorIndex == 0 || cursorIndex == 1))
        {
            if(canConfirm)
            {
                setLabels(98, 102);
                return;
            } else
            {
                setLabels(-1, 102);
                return;
            }
        }
        if(nameChars[0] != ' ' && codeChars[0] != ' ' && (cursorIndex != 0 && cursorIndex != 1))
            if(canConfirm)
                setLabels(98, 101);
            else
                setLabels(-1, 101);
	}

    private static int spriteFrames[][];
    private static int levelCaps[];
    private static int damageTable[];
    static final int costTable[];
    private static int scrollOffsets[];
    private static int cellGrid[][];
    static final int difficultyIds[];
    private static int coinsTotal;

	private static int backdropY;
	private static int screenY;
	private static int hintY;
	private static int cursorX2;
	private static int cursorY2;
	private static int labelY2;
	private static int rowHeight;
	private static int rowPadding;


	static int cursorIndex;
	private static int lastChoice;
	private static String playerName;
	private static String codeField;
	private static boolean choiceOneEnabled[];
	private static boolean choiceThreeEnabled[];
	private static boolean choiceFourEnabled[];

    static Sprite textRenderer;
    private static Sprite backgroundLayer;
    private static Sprite arrowSprites;
    private static int offsetX;
	private static int savedChoiceOne;
	private static int savedChoiceTwo;
	private static int savedHitsJ;
	private static int savedChoiceThree;
	private static int savedChoiceFour;
	private static int choiceOne;
	private static int choiceTwo;
	private static int choiceThree;
	private static int choiceFour;
    private static int hitsJ;
    private static Graphics graphics;
    static int keyState;
    private static String stringTable[][];
	private static boolean musicOn;
	private static Player titlePlayer;
	private static Player okPlayer;
	private static Player errorPlayer;
	private static Player loopPlayer;
	private static int pendingSound;
	private static int pendingLoops;
	private static int itemX[];
	private static boolean menuActive;
	private static boolean ready;
	private static char nameChars[];
	private static char codeChars[];

	private static boolean loaded;

	static boolean inBackground;

	static int subState;

	static int screenId;
	private static int lastKey;
	private static Player currentPlayer;
	private static byte soundData[][];
	private static int currentSoundId;
	private static int cursorX;
	private static int cursorY;
	private static boolean audioDisabled;
    private static boolean needsRedraw;
    private static int selectedIndex;
    private static Image backdropImage;
    private static boolean firstFieldDirty;
    private static boolean codeHintShown;
    private static boolean canConfirm;
    private static int changeProgress;
    private static boolean progressAwarded;
    private static int itemIds[];
    private static long idleStartTime;
    private static int inputPos;
    private static int codeHintTicks;
    private static long elapsedTime;
    static int frameCounter;
}
