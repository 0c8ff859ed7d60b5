/*
 * Keeps a shared table of 13-byte sprite templates with their image strips, plus the state of one
 * sprite that enters from a screen edge, settles on one cell of a 3x3 grid, waits, then leaves.
 * loadFrame fills one slot of the shared frameData and frames arrays, and spawn and draw read that
 * slot afterwards. spawn copies a template and picks the start point, velocity and target. move is
 * then called once per tick to step, wait, reverse and animate, and draw renders the sprite and
 * fires hits. group 0 marks an inactive instance; move and takeDamage decrement
 * GameCanvas.totalSpawns each time they set it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy
{
	/**
	 * Indexed by slot, the same index as the 13-byte records in frameData and as frameIndex.
	 */
	public static TileStrip[] frames;
	// 13 bytes per template: size, frame ranges, hit offsets, speed, hit strength, health
	public static byte[] frameData;
	public int frameIndex;

	/**
	 * 0 means inactive; 1 to 9 pick the target cell, with column (group - 1) % 3 and groups 1-3,
	 * 4-6 and 7-9 giving the top, middle and bottom rows.
	 */
	public int group = 0;
	/**
	 * spawn handles 0 (enter from the left), 1 (from the right), 2 (from the top, top and middle
	 * rows only), 3 (from the bottom, bottom row only) and 4 (appear in place, middle row only).
	 */
	public int route;
	public int waitTicks;
	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	public int frameStart;
	public int frameCursor;
	public int frameCount;
	public int velX;
	public int velY;
	public byte frameWidth;
	public byte frameHeight;
	public byte leftFrameStart;
	public byte leftFrameCount;
	public byte rightFrameStart;
	public byte rightFrameCount;
	public byte downFrameStart;
	public byte downFrameCount;
	public byte hitOffsetX;
	public byte hitOffsetY;
	public int health;
	public int dropType;
	/**
	 * When this is 0, draw shows the hit cursor and applies a hit; move counts it down only while
	 * waiting on the target.
	 */
	public int blinkTimer;

	public final void move()
	{
		// On the first tick at the target, a non-route-4 sprite swaps to its down animation and
		// returns; only on later ticks does waitTicks count down.
		if (posX == targetX && posY == targetY)
		{
			if (route != 4)
			{
				if (frameStart != downFrameStart)
				{
					frameStart = downFrameStart;
					frameCursor = downFrameStart;
					frameCount = downFrameCount;
					return;
				}

				waitTicks--;
			}

			if (waitTicks <= 0)
			{
				// Middle-row sprites that came from the top are removed rather than sent back.
				if (group > 3 && group < 7 && route == 2)
				{
					group = 0;
					GameCanvas.totalSpawns--;
				}
				else
				{
					// Reversing the velocity and stepping once moves the sprite off its target, so
					// the following ticks take the travel branch until the edge check below
					// removes it.
					velX = -velX;
					velY = -velY;

					if (velX < 0)
					{
						frameStart = leftFrameStart;
						frameCursor = leftFrameStart;
						frameCount = leftFrameCount;
					}

					if (velX > 0)
					{
						frameStart = rightFrameStart;
						frameCursor = rightFrameStart;
						frameCount = rightFrameCount;
					}

					posX += velX;
					posY += velY;
					// A nonzero value stops draw from firing hits while the sprite leaves.
					blinkTimer = 255;
				}
			}
			else if (hitOffsetX > 0 && hitOffsetY > 0)
			{
				// After first reaching 0 the timer alternates 1 and 0, so a hit fires on every
				// second tick while the sprite waits.
				if (blinkTimer > 0)
					blinkTimer--;
				else
					blinkTimer = 1;
			}
		}
		else
		{
			// Snaps to the target when this step would reach or pass it: posX 10, velX 4, targetX
			// 12 gives 12, not 14.
			if ((posX <= targetX && posX + velX >= targetX) || (posX >= targetX && posX + velX <= targetX))
				posX = targetX;
			else
				posX += velX;

			if ((posY <= targetY && posY + velY >= targetY) || (posY >= targetY && posY + velY <= targetY))
				posY = targetY;
			else
				posY += velY;
		}

		frameCursor++;

		// Route 4 then loops its down range; otherwise a multi-frame down range shrinks to its
		// last frame so the sprite holds it: start 6, count 3 becomes start 8, count 1.
		if (frameCursor >= frameStart + frameCount)
		{
			if (route == 4)
			{
				frameStart = downFrameStart;
				frameCount = downFrameCount;
			}
			else if (frameStart == downFrameStart && downFrameCount > 1)
			{
				downFrameStart += downFrameCount - 1;
				frameStart = downFrameStart;
				downFrameCount = 1;
				frameCount = 1;
			}

			frameCursor = frameStart;
		}

		// The play area is 128 pixels wide and GameCanvas.rowHeight tall.
		if (posX <= -frameWidth || posX >= 128 || posY <= -frameHeight || posY >= GameCanvas.rowHeight)
		{
			group = 0;
			GameCanvas.totalSpawns--;
		}
	}

	/**
	 * A template with both hit offsets negative is a pickup; spawn and takeDamage apply the same
	 * test to the instance.
	 */
	public static boolean isPickup(int slot)
	{
		int i = slot * 13;

		byte hitX = frameData[i + 8];
		byte hitY = frameData[i + 9];

		if (hitX < 0 && hitY < 0)
			return true;

		return false;
	}

	public final boolean isInCell(int cell)
	{
		// Uses the sprite centre; columns are 42 pixels wide and rows rowHeight / 3 tall, both
		// clamped to 0-2, so the cell is 0 to 8 in row-major order.
		int x = posX + (frameWidth >> 1);
		int y = posY + (frameHeight >> 1);

		int col = x / 42;

		if (col > 2)
			col = 2;

		if (col < 0)
			col = 0;

		int row = y / (GameCanvas.rowHeight / 3);

		if (row > 2)
			row = 2;

		if (row < 0)
			row = 0;

		if (col + (row * 3) == cell)
			return true;

		return false;
	}

	public final void spawn(int slot, int group, int route, int dropType)
	{
		// Byte layout: 0-1 width and height, 2-7 start and count of the left, right and down frame
		// ranges, 8-9 hit offsets, 10 speed, 11 hit strength, 12 health.
		int t = slot * 13;
		frameWidth = frameData[t];
		frameHeight = frameData[t + 1];
		leftFrameStart = frameData[t + 2];
		leftFrameCount = frameData[t + 3];
		rightFrameStart = frameData[t + 4];
		rightFrameCount = frameData[t + 5];
		downFrameStart = frameData[t + 6];
		downFrameCount = frameData[t + 7];
		hitOffsetX = frameData[t + 8];
		hitOffsetY = frameData[t + 9];
		health = frameData[t + 12];
		frameIndex = slot;
		this.route = route;

		// For non-pickups the dropType argument is used as the wait time and no drop is kept.
		if (hitOffsetX < 0 && hitOffsetY < 0)
		{
			waitTicks = 20;
			this.dropType = dropType;
		}
		else
		{
			waitTicks = dropType;
			this.dropType = 0;
		}

		this.group = group;
		// Faster templates fire sooner: speed 3 gives 6, while speed 7 gives -2 and is raised to
		// 1.
		blinkTimer = 12 - (frameData[t + 10] << 1);

		if (blinkTimer <= 0)
			blinkTimer = 1;

		switch (this.group)
		{
		case 1:
		case 2:
		case 3:
			switch (this.route)
			{
			case 0:
				posX = -frameWidth;
				posY = 0;
				velX = GameCanvas.toPixels(frameData[t + 10]);
				velY = 0;
				frameCursor = rightFrameStart;
				frameCount = rightFrameCount;
				break;

			case 1:
				posX = 128;
				posY = 0;
				velX = GameCanvas.toPixels((short) -frameData[t + 10]);
				velY = 0;
				frameCursor = leftFrameStart;
				frameCount = leftFrameCount;
				break;

			case 2:
				// Centres the frame in its 42-pixel column: width 20 in group 5 gives 42 + 11 =
				// 53.
				posX = 42 * ((this.group - 1) % 3) + (42 - frameWidth) / 2;
				posY = -frameHeight;
				velX = 0;
				// Vertical speed scales with the row height, so speed 3 with rowHeight 130 gives
				// 6.
				velY = (short) (frameData[t + 10] * GameCanvas.rowHeight / 65);
				frameCursor = downFrameStart;
				frameCount = downFrameCount;
				break;
			}

			targetX = 42 * ((this.group - 1) % 3) + (42 - frameWidth) / 2;
			targetY = 0;
			break;

		case 4:
		case 5:
		case 6:
			switch (this.route)
			{
			case 0:
				posX = -frameWidth;
				posY = GameCanvas.noteBaseY - frameHeight;
				velX = GameCanvas.toPixels(frameData[t + 10]);
				velY = 0;
				frameCursor = rightFrameStart;
				frameCount = rightFrameCount;
				break;

			case 1:
				posX = 128;
				posY = GameCanvas.noteBaseY - frameHeight;
				velX = GameCanvas.toPixels((short) -frameData[t + 10]);
				velY = 0;
				frameCursor = leftFrameStart;
				frameCount = leftFrameCount;
				break;

			case 2:
				posX = 42 * ((this.group - 1) % 3) + (42 - frameWidth) / 2;
				posY = -frameHeight;
				velX = 0;
				velY = (short) (frameData[t + 10] * GameCanvas.rowHeight / 65);
				frameCursor = rightFrameStart;
				frameCount = rightFrameCount;
				break;

			case 4:
				posX = 42 * ((this.group - 1) % 3) + (42 - frameWidth) / 2;
				posY = GameCanvas.noteBaseY - frameHeight;
				velX = 0;
				velY = 0;
				frameCursor = rightFrameStart;
				frameCount = rightFrameCount;
				break;
			}

			targetX = 42 * ((this.group - 1) % 3) + (42 - frameWidth) / 2;
			targetY = GameCanvas.noteBaseY - frameHeight;
			break;

		case 7:
		case 8:
		case 9:
			switch (this.route)
			{
			case 0:
				posX = -frameWidth;
				posY = GameCanvas.rowHeight - frameHeight;
				velX = GameCanvas.toPixels(frameData[t + 10]);
				velY = 0;
				frameCursor = rightFrameStart;
				frameCount = rightFrameCount;
				break;

			case 1:
				posX = 128;
				posY = GameCanvas.rowHeight - frameHeight;
				velX = GameCanvas.toPixels((short) -frameData[t + 10]);
				velY = 0;
				frameCursor = leftFrameStart;
				frameCount = leftFrameCount;
				break;

			case 3:
				posX = 42 * ((this.group - 1) % 3) + (42 - frameWidth) / 2;
				posY = GameCanvas.rowHeight;
				velX = 0;
				velY = (short) (-frameData[t + 10] * GameCanvas.rowHeight / 65);
				frameCursor = downFrameStart;
				frameCount = downFrameCount;
				break;
			}

			targetX = 42 * ((this.group - 1) % 3) + (42 - frameWidth) / 2;
			targetY = GameCanvas.rowHeight - frameHeight;
			break;
		}

		// Difficulty 1 makes the sprite 1.5 times faster and halves the time before the first hit,
		// with a minimum of 1.
		if (GameCanvas.difficulty == 1)
		{
			velX += (velX >> 1);
			velY += (velY >> 1);
			blinkTimer = (blinkTimer >> 1);

			if (blinkTimer <= 0)
				blinkTimer = 1;
		}

		// Sets the range start to whichever strip the route chose.
		frameStart = frameCursor;
	}

	public static void releaseFrames()
	{
		frameData = null;
		// Releases the image strips through GameCanvas before the array reference is dropped.
		GameCanvas.clearArray(frames);
		frames = null;
	}

	public final void takeDamage(int damage)
	{
		health -= damage;

		// Every hit on a sprite whose two hit offsets are both non-negative scores 100, or 200 on
		// a nonzero difficulty.
		if (hitOffsetX >= 0 && hitOffsetY >= 0)
		{
			if (GameCanvas.difficulty == 0)
				GameCanvas.bonusPoints += 100;
			else
				GameCanvas.bonusPoints += 200;
		}

		if (health <= 0)
		{
			int lastGroup = group;
			GameCanvas.totalSpawns--;
			group = 0;

			// Sprites with either offset non-negative explode. Size 2 (top row) gives an 18x18
			// box, size 3 (middle row) 24x24 and size 1 (bottom row) 36x35, centred on the sprite.
			if (hitOffsetX >= 0 || hitOffsetY >= 0)
			{
				int explosionSize = 1;

				if (lastGroup < 7)
				{
					explosionSize = 3;
				}

				if (lastGroup < 4)
				{
					explosionSize = 2;
				}

				int width = 36;
				int height = 35;

				if (explosionSize > 1)
				{
					width -= 36 / explosionSize;
					height -= 35 / explosionSize;
				}

				int x = posX + ((frameWidth - width) >> 1);
				int y = posY + ((frameHeight - height) >> 1);
				int startX = x;

				// take the first free slot for the explosion
				for (int slot = 0; slot < 9; slot++)
				{
					if (GameCanvas.explosionSize[slot] == -1)
					{
						GameCanvas.explosionSize[slot] = explosionSize;
						GameCanvas.explosionStage[slot] = 0;
						GameCanvas.explosionX[slot] = startX;
						GameCanvas.explosionY[slot] = y;
						// When all nine slots are busy, no explosion is shown.
						return;
					}
				}

				return;
			}
			else if (dropType == 1)
			{
				GameCanvas.bonusPoints += 1000;
			}
			else if (dropType == 2)
			{
				GameCanvas.ammo++;

				if (GameCanvas.ammo > 9)
					GameCanvas.ammo = 9;

				GameCanvas.bounceHud();
			}
			else if (dropType == 3)
			{
				GameCanvas.energy += 36;

				if (GameCanvas.energy > 180)
					GameCanvas.energy = 180;

				GameCanvas.bounceHud();
			}
			else if (dropType == 4)
			{
				if (GameCanvas.shield > 0)
				{
					GameCanvas.shield -= 25;

					if (GameCanvas.shield < 0)
						GameCanvas.shield = 0;
				}
				else
				{
					GameCanvas.energy -= 30;
				}

				GameCanvas.bounceHud();
				TerMidlet.playMidi(168);
				GameCanvas.clearBoard(false);
				// The harmful drop returns here, so it shows no popup.
				return;
			}

			GameCanvas.setPopupSprite(dropType, posX + (frameWidth >> 1), posY + (frameHeight >> 1));
		}
	}

	public static void loadFrame(int slot, int templateIndex, byte[] data)
	{
		// Copies template templateIndex from data into record slot; the strip image is number 12 +
		// templateIndex, cut into frames of the template width and the full image height.
		for (int i = 0; i < 13; i++)
			frameData[slot * 13 + i] = data[templateIndex * 13 + i];

		byte width = frameData[slot * 13];
		Image image = GameCanvas.loadImage(12 + templateIndex);

		frames[slot] = new TileStrip(null, image, width, image.getHeight());
	}

	public final void draw(Graphics g)
	{
		HighScores.drawItem(g, frames[frameIndex], posX, posY + GameCanvas.offsetY, frameCursor);

		if (blinkTimer == 0)
		{
			int x = posX + hitOffsetX;
			int y = posY + hitOffsetY + GameCanvas.offsetY;

			if (group < 7)
			{
				GameCanvas.drawCursor(x, y, true);
			}
			else
			{
				GameCanvas.drawCursor(x, y, false);
			}
			int i = frameIndex * 13;
			// Applies the hit strength less a third, using integer division: 9 gives 6 and 10
			// gives 7.
			GameCanvas.applyHit(frameData[i + 11] - (frameData[i + 11] / 3));
		}
	}
}
