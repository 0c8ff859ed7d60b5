/*
 * Sprite is one moving object on a 3x3 grid of 44-pixel-wide columns, built from a shared table of
 * 13-byte records (frameData) and a matching TileStrip array (frames). setup reads a record,
 * places the sprite by lane and kind, and sets a target point. update steps it toward that target
 * each tick, waits there, sends it back out, and retires it by setting lane to 0 and decrementing
 * GameScreen.activeCount. draw renders the current frame and, when cooldown is 0, a cursor plus
 * registerHit, while takeHit applies damage, score, pickup effects and explosions. loadFrame must
 * fill a record and its strip before setup or draw use that type, and release discards both.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    /**
     * Record layout per type: 0 width, 1 height, 2-3 left run start and length, 4-5 right run, 6-7
     * idle run, 8-9 offsetX and offsetY, 10 movement and cooldown factor, 11 the value behind
     * registerHit, 12 hit points.
     */
    public static byte[] frameData;
    public int dx;
    public int dy;
    public int x;
    public int y;
    /**
     * 1 to 9 name grid cells in row-major order, so 1-3 are the top row and 7-9 the bottom; 0
     * marks a sprite that update or takeHit has retired.
     */
    public int lane;
    
    public byte width;
    public byte height;
    public byte idleStart;
    public byte idleLength;
    /**
     * When offsetX and offsetY are both negative, the sprite is a pickup (see isPickup and setup);
     * otherwise they locate the cursor that draw places relative to x and y.
     */
    public byte offsetX;
    public byte offsetY;
    public byte leftStart;
    public byte leftLength;
    public byte rightStart;
    public byte rightLength;
    
    public int frameIndex;
    /**
     * draw acts when this is 0. update counts it down only while the sprite waits at its target
     * with both offsets positive, and 255 is set on departure, so pickups never reach 0.
     */
    public int cooldown;
    public int kind;
    public int dropType;
    /**
     * Wait ticks at the target: dropItem for ordinary sprites, fixed at 20 for pickups.
     */
    public int timer;
    public int targetX;
    public int targetY;
    /**
     * animEnd holds the first frame of the current run, animPos the frame being shown; animPos
     * wraps back once it reaches animEnd + animLength.
     */
    public int animPos;
    public int animEnd;
    public int hitPoints;
    
    public static TileStrip[] frames;
    public int animLength;

    public Sprite() {
        this.lane = 0;
    }

    /**
     * Runs one tick: either movement toward the target or waiting at it, then the animation step,
     * then the off-screen retire check.
     */
    public final void update() {
        if (this.x == this.targetX && this.y == this.targetY) {
            // Kind 4 never switches to idle and never counts its timer down, so only its setup
            // timer value decides whether it leaves.
            if (this.kind != 4) {
                if (this.animEnd != this.idleStart) {
                    this.animEnd = this.idleStart;
                    this.animPos = this.idleStart;
                    this.animLength = this.idleLength;
                    // The first arrival tick only starts the idle run and returns before the frame
                    // advances.
                    return;
                } else {
                    this.timer--;
                }
            }
            if (this.timer <= 0) {
                // In the middle row, a kind 2 sprite disappears when its wait ends instead of
                // turning back.
                if (this.lane > 3 && this.lane < 7 && this.kind == 2) {
                    this.lane = 0;
                    GameScreen.activeCount--;
                } else {
                    // Both steps are reversed and applied once at once, which moves the sprite off
                    // its target so the next tick takes the movement branch; cooldown 255 keeps
                    // draw from acting while it leaves, because nothing counts it down there.
                    this.dx = -this.dx;
                    this.dy = -this.dy;
                    if (this.dx < 0) {
                        this.animEnd = this.leftStart;
                        this.animPos = this.leftStart;
                        this.animLength = this.leftLength;
                    }
                    if (this.dx > 0) {
                        this.animEnd = this.rightStart;
                        this.animPos = this.rightStart;
                        this.animLength = this.rightLength;
                    }
                    this.x += this.dx;
                    this.y += this.dy;
                    this.cooldown = 255;
                }
            } else if (this.offsetX > 0 && this.offsetY > 0) {
                if (this.cooldown > 0) {
                    this.cooldown--;
                } else {
                    this.cooldown = 1;
                }
            }
        } else {
            // The step snaps to the target rather than overshooting it: with x = 40, dx = 6 and
            // targetX = 44, 46 would pass 44, so x becomes 44.
            if ((this.x <= this.targetX && this.x + this.dx >= this.targetX) || (this.x >= this.targetX && this.x + this.dx <= this.targetX)) {
                this.x = this.targetX;
            } else {
                this.x += this.dx;
            }
            if ((this.y <= this.targetY && this.y + this.dy >= this.targetY) || (this.y >= this.targetY && this.y + this.dy <= this.targetY)) {
                this.y = this.targetY;
            } else {
                this.y += this.dy;
            }
        }
        this.animPos++;
        if (this.animPos >= this.animEnd + this.animLength) {
            if (this.kind == 4) {
                this.animEnd = this.idleStart;
                this.animLength = this.idleLength;
            } else {
                // A multi-frame idle run plays once and then freezes on its last frame: idleStart
                // 5 and idleLength 3 play frames 5, 6, 7, then idleStart becomes 7 with length 1.
                // Only this sprite's copy changes, not frameData.
                if (this.animEnd == this.idleStart && this.idleLength > 1) {
                    this.idleStart += this.idleLength - 1;
                    this.animEnd = this.idleStart;
                    this.idleLength = 1;
                    this.animLength = 1;
                }
            }
            this.animPos = this.animEnd;
        }
        // The play area is 132 pixels wide and GameScreen.cellHeight tall. A sprite spawned on an
        // edge has already taken this tick's step inward before this test, so it survives unless
        // that step is zero.
        if (this.x <= -this.width || this.x >= 132 || this.y <= -this.height || this.y >= GameScreen.cellHeight) {
            this.lane = 0;
            GameScreen.activeCount--;
        }
    }

    /**
     * Applies the same pickup test as setup directly to a type's record, with no instance needed.
     */
    public static boolean isPickup(final int frame) {
        final int offset = frame * 13;
        final byte offX = frameData[offset + 8];
        final byte offY = frameData[offset + 9];
        return offX < 0 && offY < 0;
    }

    /**
     * Maps the hitbox center to a 0-based cell index (col + 3 * row), clamped to 0..2 on each
     * axis, and compares it with the argument. For example, x = 50, width 20, y = 35, height 20
     * and cellHeight 90 give center (60, 45), col 1, row 1 and index 4.
     */
    public final boolean isInCell(final int lane) {
        // Hitbox center
        final int centerX = this.x + (this.width >> 1);
        final int centerY = this.y + (this.height >> 1);
        
        int col = centerX / 44;
        if (col > 2) col = 2;
        if (col < 0) col = 0;
        
        int row = centerY / (GameScreen.cellHeight / 3);
        if (row > 2) row = 2;
        if (row < 0) row = 0;
        
        final int targetCell = col + (row * 3);
        return targetCell == lane;
    }

    /**
     * Copies a type's record into the sprite, then picks spawn point, step, animation and target
     * from lane and kind. Kind 0 enters from the left, 1 from the right, 2 from above, 3 from
     * below in the bottom row only, and 4 appears in place in the middle row only. A kind with no
     * case in a row leaves the earlier x, y, dx and dy as they were.
     */
    public final void setup(final int type, final int lane, final int kind, final int dropItem) {
        final int offset = type * 13;
        this.width = frameData[offset];
        this.height = frameData[offset + 1];
        this.leftStart = frameData[offset + 2];
        this.leftLength = frameData[offset + 3];
        this.rightStart = frameData[offset + 4];
        this.rightLength = frameData[offset + 5];
        this.idleStart = frameData[offset + 6];
        this.idleLength = frameData[offset + 7];
        this.offsetX = frameData[offset + 8];
        this.offsetY = frameData[offset + 9];
        this.hitPoints = frameData[offset + 12];
        
        this.frameIndex = type;
        this.kind = kind;
        
        // For pickups dropItem chooses the effect applied in takeHit; for other sprites it is the
        // wait time.
        if (this.offsetX < 0 && this.offsetY < 0) {
            this.timer = 20;
            this.dropType = dropItem;
        } else {
            this.timer = dropItem;
            this.dropType = 0;
        }
        
        this.lane = lane;
        // A larger record byte 10 gives a shorter cooldown, floored at 1: byte 4 gives 12 - 8 = 4,
        // and byte 6 gives 0, which becomes 1.
        this.cooldown = 12 - (frameData[offset + 10] << 1);
        if (this.cooldown <= 0) {
            this.cooldown = 1;
        }
        
        final int laneBottomY = GameScreen.gridBottom - height;
        // Centers the sprite in its column: lane 5 gives column (5 - 1) % 3 = 1, so a 20-pixel
        // sprite gets 44 + 12 = 56.
        final int baseX = 44 * ((lane - 1) % 3) + (44 - this.width) / 2;
        
        switch (this.lane) {
            case 1:
            case 2:
            case 3:
                switch (this.kind) {
                    case 0:
                        this.x = -this.width;
                        this.y = 0;
                        this.dx = GameScreen.scaleCoord(frameData[offset + 10]);
                        this.dy = 0;
                        this.animPos = this.rightStart;
                        this.animLength = this.rightLength;
                        break;
                        
                    case 1:
                        this.x = 132; 
                        this.y = 0;
                        this.dx = GameScreen.scaleCoord((short) -frameData[offset + 10]);
                        this.dy = 0;
                        this.animPos = this.leftStart;
                        this.animLength = this.leftLength;
                        break;
                        
                    case 2:
                        this.x = baseX;
                        this.y = -this.height;
                        this.dx = 0;
                        // Vertical speed scales with cell height: byte 5 and cellHeight 130 give 5
                        // * 130 / 65 = 10 pixels per tick.
                        this.dy = (short) (frameData[offset + 10] * GameScreen.cellHeight / 65);
                        this.animPos = this.idleStart;
                        this.animLength = this.idleLength;
                        break;
                }
                // The top row always targets y = 0, the middle row gridBottom - height, and the
                // bottom row cellHeight - height, each at baseX.
                this.targetX = baseX;
                this.targetY = 0;
                break;
                
            case 4:
            case 5:
            case 6:
                switch (this.kind) {
                    case 0:
                        this.x = -this.width;
                        this.y = laneBottomY;
                        this.dx = GameScreen.scaleCoord(frameData[offset + 10]);
                        this.dy = 0;
                        this.animPos = this.rightStart;
                        this.animLength = this.rightLength;
                        break;
                        
                    case 1:
                        this.x = 132; 
                        this.y = laneBottomY;
                        this.dx = GameScreen.scaleCoord((short) -frameData[offset + 10]);
                        this.dy = 0;
                        this.animPos = this.leftStart;
                        this.animLength = this.leftLength;
                        break;
                        
                    case 2:
                        this.x = baseX;
                        this.y = -this.height;
                        this.dx = 0;
                        this.dy = (short) (frameData[offset + 10] * GameScreen.cellHeight / 65);
                        this.animPos = this.rightStart;
                        this.animLength = this.rightLength;
                        break;
                        
                    case 4:
                        this.x = baseX;
                        this.y = laneBottomY;
                        this.dx = 0;
                        this.dy = 0;
                        this.animPos = this.rightStart;
                        this.animLength = this.rightLength;
                        break;
                }
                this.targetX = baseX;
                this.targetY = laneBottomY;
                break;
                
            case 7:
            case 8:
            case 9:
                switch (this.kind) {
                    case 0:
                        this.x = -this.width;
                        this.y = GameScreen.cellHeight - this.height;
                        this.dx = GameScreen.scaleCoord(frameData[offset + 10]);
                        this.dy = 0;
                        this.animPos = this.rightStart;
                        this.animLength = this.rightLength;
                        break;
                        
                    case 1:
                        this.x = 132;
                        this.y = GameScreen.cellHeight - this.height;
                        this.dx = GameScreen.scaleCoord((short) -frameData[offset + 10]);
                        this.dy = 0;
                        this.animPos = this.leftStart;
                        this.animLength = this.leftLength;
                        break;
                        
                    case 3:
                        this.x = baseX;
                        this.y = GameScreen.cellHeight;
                        this.dx = 0;
                        this.dy = (short) (-frameData[offset + 10] * GameScreen.cellHeight / 65);
                        this.animPos = this.idleStart;
                        this.animLength = this.idleLength;
                        break;
                }
                this.targetX = baseX;
                this.targetY = GameScreen.cellHeight - this.height;
                break;
        }
        
        // Difficulty 1 makes steps 1.5 times larger and halves cooldown. The arithmetic shift
        // rounds toward negative infinity, so dx = 4 becomes 6 and dx = -3 becomes -3 + (-2) = -5.
        if (GameScreen.difficulty == 1) {
            this.dx += this.dx >> 1;
            this.dy += this.dy >> 1;
            this.cooldown >>= 1;
            if (this.cooldown <= 0) {
                this.cooldown = 1;
            }
        }
        // Marks the chosen run's first frame so update wraps back to it.
        this.animEnd = this.animPos;
    }

    /**
     * After this, loadFrame must refill both tables before any setup or draw.
     */
    public static void release() {
        frameData = null;
        GameScreen.clearArray(frames);
        frames = null;
    }

    public final void takeHit(final int damage) {
        this.hitPoints -= damage;
        
        // Each hit on a non-pickup scores 100, or 200 on any difficulty other than 0, even when it
        // does not destroy the sprite.
        if (this.offsetX >= 0 && this.offsetY >= 0) {
            if (GameScreen.difficulty == 0) {
                GameScreen.bonusScore += 100;
            } else {
                GameScreen.bonusScore += 200;
            }
        }
        
        if (this.hitPoints <= 0) {
            // The lane is saved first because it is cleared just below and still picks the
            // explosion size.
            final int lastLane = this.lane;
            GameScreen.activeCount--;
            this.lane = 0;
            
            // Pickup effects: 1 adds 1000 score, 2 adds ammo capped at 9, 3 adds 36 energy capped
            // at 180, and 4 costs 25 shield (floored at 0), or 30 energy when there is no shield,
            // then plays a MIDI cue, clears enemies and skips the spark. Any other type only gets
            // the spark.
            if (this.offsetX < 0 && this.offsetY < 0) {
                if (this.dropType == 1) {
                    GameScreen.bonusScore += 1000;
                } else if (this.dropType == 2) {
                    GameScreen.ammo++;
                    if (GameScreen.ammo > 9) {
                        GameScreen.ammo = 9;
                    }
                } else if (this.dropType == 3) {
                    GameScreen.energy += 36;
                    if (GameScreen.energy > 180) {
                        GameScreen.energy = 180;
                    }
                } else if (this.dropType == 4) {
                    if (GameScreen.shield > 0) {
                        GameScreen.shield -= 25;
                        if (GameScreen.shield < 0) {
                            GameScreen.shield = 0;
                        }
                    } else {
                        GameScreen.energy -= 30;
                    }
                    TerMidlet.playMidi(168);
                    GameScreen.clearEnemies(false);
                    return;
                }
                GameScreen.setSparkStyle(this.dropType, this.x + (this.width >> 1), this.y + (this.height >> 1));
                return;
            }
            
            int hitW = 0;
            int hitH = 0;
            // The explosion scale comes from the row: top row 2, middle row 3, bottom row 1.
            int distSteps = 1;
            if (lastLane < 7) distSteps = 3;
            if (lastLane < 4) distSteps = 2;
            
            // The 36x35 base shrinks by base / scale: scale 2 gives 18x18, scale 3 gives 24x24,
            // and scale 1 keeps 36x35.
            int drawW = 36;
            int drawH = 35;
            if (distSteps > 1) {
                drawW -= 36 / distSteps;
                drawH -= 35 / distSteps;
            }
            
            // The shift binds after the subtraction, so this centers the explosion on the sprite:
            // width 20 and drawW 24 give x - 2.
            final int finalX = this.x + (this.width - drawW >> 1);
            final int finalY = this.y + (this.height - drawH >> 1);
            int slot = 0;
            
            // An explosionSize of -1 marks a free explosion slot. When all 9 are busy, no explosion
            // is shown.
            while (GameScreen.explosionSize[slot] != -1) {
                if (++slot >= 9) {
                    return;
                }
            }
            
            GameScreen.explosionSize[slot] = distSteps;
            GameScreen.explosionStage[slot] = 0;
            GameScreen.explosionX[slot] = finalX;
            GameScreen.explosionY[slot] = finalY;
        }
    }

    /**
     * Copies record srcFrame from res into slot destFrame and builds its strip from image 12 +
     * srcFrame, with tiles as wide as record byte 0 and as tall as the image. frameData and frames
     * must already be allocated large enough.
     */
    public static void loadFrame(final int destFrame, final int srcFrame, final byte[] res) {
        int i = 0;
        do {
            frameData[destFrame * 13 + i] = res[srcFrame * 13 + i];
        } while (++i < 13);
        
        final byte imgWidth = frameData[destFrame * 13];
        final Image img = GameScreen.loadImage(12 + srcFrame);
        frames[destFrame] = new TileStrip(null, img, imgWidth, img.getHeight());
    }

    public final void draw(final Graphics g) {
        // Sprite coordinates are relative to the grid, so topOffset shifts them onto the screen.
        HighScores.drawItem(g, frames[frameIndex], this.x, this.y + GameScreen.topOffset, animPos);
        
        if (cooldown == 0) {
            int drawX = this.x + this.offsetX;
            int drawY = this.y + this.offsetY + GameScreen.topOffset;
            
            // The last argument is true for the top and middle rows and false for the bottom row.
            if (lane < 7) {
                GameScreen.drawCursor(drawX, drawY, true);
            } else {
                GameScreen.drawCursor(drawX, drawY, false);
            }
            
            final int offset = frameIndex * 13;
            // Passes about two-thirds of record byte 11: a value of 30 gives 30 - 10 = 20.
            GameScreen.registerHit(frameData[offset + 11] - frameData[offset + 11] / 3);
        }
    }
}
