/*
 * Represents one map object: a sprite-driven actor with position, velocity, animation state and
 * collision boxes that raises numbered scene events. It is loaded from a binary record and
 * animated through sprite cell tables, where each cell packs a frame number in its low 10 bits and
 * a tick duration in bits 10 to 15. act picks behaviour from the flag bits (player input, patrol
 * and battle start, blocking, chests, activation, traps), and update moves the actor and
 * recomputes onScreen. Party followers replay their parent's state through a two-slot history
 * buffer, and the static playerState and bitCursor are shared by every actor. Events go through
 * the StageScene after varSlot1-3 (and 4-6 for actor pairs) are filled with kind, groupId and
 * animIndex.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Boxes hold offsets from posX/posY: indices 0 and 1 are the left and top edges, and 2 and 3 are
 * the right and bottom edges. World bounds are therefore posX+box[0] to posX+box[2], and
 * posY+box[1] to posY+box[3].
 */
public class Actor {
    /**
     * Supplies the player, map, camera, actor tables and event dispatch. It stays null for the
     * no-arg and file-name constructors, so anything that raises an event or reads the map needs
     * it set first.
     */
    public StageScene stage;
    public short groupId;
    public short kind;
    public Sprite sprite;
    public int animIndex;
    public int prevAnimIndex;
    public int frameIndex;
    public int frameNumber;
    public int frameTicks;
    /**
     * When false, an animation that runs past its last cell holds on that cell instead of
     * restarting.
     */
    public boolean loopAnim = true;
    /**
     * Set once the cell list is passed; only setAnim clears it.
     */
    public boolean animFinished;
    public int level;
    /**
     * Set from terrain codes as (code-4)*2 or (code-8)*2, giving 0, 2, 4 or 6. The player uses 8
     * for the state in which tile collision is skipped.
     */
    public int facing;
    /**
     * Bit layout: 1 flipX, 2 flipY, 4 alive, 8 idle, 64 reverse, 128 absolutePos, 32 party member,
     * 256 scripted collisions and animation-end event, 512 blocker, 1024 move to target, 2048
     * patrol, 4096 chest, 8192 activation, 16384 effect holder, 32768 trap. Bits 0-3, 6 and 7 are
     * copied into booleans on load, so later changes live only in those fields.
     */
    public int flags;
    public boolean flipX;
    public boolean flipY;
    public boolean idle = true;
    public boolean alive;
    /**
     * When true, finishing the last cell kills the actor through setAlive(false). The effect
     * holder uses this to play its animation once.
     */
    public boolean reverse;
    public boolean onScreen = true;
    /**
     * Coordinates are screen-relative, so draw and the onScreen test ignore the camera.
     */
    public boolean absolutePos = false;
    /**
     * The arrays start empty rather than null, so getParam and setParam length checks work before
     * any record is read.
     */
    public short[] hitBox = new short[0];
    public short[] touchBox = new short[0];
    public short[] params = new short[0];
    /**
     * Shared by all actors. updateFollow switches on 0, 1 and 2, and handleInput toggles between 0
     * and 2.
     */
    public static int playerState = 0;
    /**
     * When non-null, update hands control to the follow logic and skips normal movement.
     */
    public Actor parent = null;
    /**
     * Two rows of [x, y, level, facing, anim%8, loop as 0/1], written and read by stepFollow.
     */
    public int[][] history = null;
    /**
     * Chest actors reuse this as their bit number in GameData.chestBits.
     */
    private int histIndex = 0;
    private int histReadIndex = 0;
    /**
     * Counts recorded history slots for followers; trap actors reuse it as a frame cooldown.
     */
    private int histCount = 0;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public int targetX;
    public int targetY;
    public int speed;
    public int velX;
    public int velY;
    public int idleTicks = 0;
    /**
     * Patrol bounds: the axis not being patrolled has min equal to max, so clamping pins it.
     */
    private int patrolMinX;
    private int patrolMinY;
    private int patrolMaxX;
    private int patrolMaxY;
    private boolean patrolActive = true;
    private boolean horizontalPatrol = true;
    /**
     * This class only increments it; each chest takes the next bit in the order init runs.
     */
    public static int bitCursor = 0;

    public Actor() {
    }

    /**
     * A load failure is printed and swallowed, leaving sprite null. The actor starts neither alive
     * nor idle, and has no stage.
     */
    public Actor(String fileName, int variant, boolean preload) {
        try {
            this.sprite = new Sprite(fileName, variant, preload);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.alive = false;
        this.idle = false;
    }

    public Actor(StageScene stage) {
        this.stage = stage;
    }

    /**
     * Record layout after the length short: kind byte, anim byte, signed level byte, flags int,
     * one skipped byte, x and y shorts, then two boxes stored as x, y, width, height.
     */
    public void readFromStream(DataInputStream stream)
        throws IOException {
        // The fixed fields after the length short take 28 bytes (1+1+1+4+1+4+8+8), and the rest
        // are 2-byte params. A length of 34 gives 3 params.
        int count = (stream.readShort() - 28) / 2;
        this.kind = (short) stream.readUnsignedByte();
        this.animIndex = stream.readUnsignedByte();
        this.level = stream.readByte();
        this.flags = stream.readInt();
        this.flipX = (this.flags & 1) != 0;
        this.flipY = (this.flags & 2) != 0;
        this.alive = (this.flags & 4) != 0;
        this.idle = (this.flags & 8) != 0;
        this.reverse = (this.flags & 64) != 0;
        this.absolutePos = (this.flags & 128) != 0;
        stream.skipBytes(1);
        this.posX = stream.readShort();
        this.posY = stream.readShort();
        this.hitBox = new short[4];
        this.hitBox[0] = stream.readShort();
        this.hitBox[1] = stream.readShort();
        this.hitBox[2] = stream.readShort();
        // Width becomes a right edge offset: x -8 and width 16 give hitBox[2] = 8.
        this.hitBox[2] = (short) (this.hitBox[0] + this.hitBox[2]);
        this.hitBox[3] = stream.readShort();
        this.hitBox[3] = (short) (this.hitBox[1] + this.hitBox[3]);
        this.touchBox = new short[4];
        this.touchBox[0] = stream.readShort();
        this.touchBox[1] = stream.readShort();
        this.touchBox[2] = stream.readShort();
        this.touchBox[2] = (short) (this.touchBox[0] + this.touchBox[2]);
        this.touchBox[3] = stream.readShort();
        this.touchBox[3] = (short) (this.touchBox[1] + this.touchBox[3]);
        // With no params, the array keeps whatever it held before, the empty default for a new
        // actor.
        if (count != 0) {
            this.params = new short[count];
            for (int i = 0; i < count; ++i) {
                this.params[i] = stream.readShort();
            }
        }
    }

    /**
     * Returns a new actor, leaving this one unchanged.
     */
    public Actor duplicate() {
        return copyFrom(this);
    }

    /**
     * Builds the copy only from other's fields. Sprite and stage are shared, while the box and
     * param arrays get fresh copies. Fields not listed, such as groupId, speed, parent, history
     * and patrol bounds, keep constructor defaults.
     */
    public Actor copyFrom(Actor other) {
        Actor copy = new Actor();
        (copy).stage = other.stage;
        (copy).kind = other.kind;
        (copy).sprite = other.sprite;
        (copy).animIndex = other.animIndex;
        (copy).prevAnimIndex = other.prevAnimIndex;
        (copy).frameIndex = other.frameIndex;
        (copy).frameNumber = other.frameNumber;
        (copy).frameTicks = other.frameTicks;
        (copy).loopAnim = other.loopAnim;
        (copy).animFinished = other.animFinished;
        (copy).level = other.level;
        (copy).facing = other.facing;
        (copy).flags = other.flags;
        (copy).flipX = other.flipX;
        (copy).flipY = other.flipY;
        (copy).idle = other.idle;
        (copy).alive = other.alive;
        (copy).onScreen = other.onScreen;
        (copy).reverse = other.reverse;
        (copy).absolutePos = other.absolutePos;
        (copy).posX = other.posX;
        (copy).posY = other.posY;
        (copy).velX = other.velX;
        (copy).velY = other.velY;
        (copy).hitBox = new short[other.hitBox.length];
        // Separate arrays keep in-place box edits, such as enlargeTouchBox, from reaching the
        // source actor.
        System.arraycopy(other.hitBox, 0, copy.hitBox, 0, other.hitBox.length);
        (copy).touchBox = new short[other.touchBox.length];
        System.arraycopy(other.touchBox, 0, copy.touchBox, 0, other.touchBox.length);
        (copy).params = new short[other.params.length];
        System.arraycopy(other.params, 0, copy.params, 0, other.params.length);
        return copy;
    }

    /**
     * After this the actor has no sprite or boxes, so it must not be drawn, animated or
     * collision-tested again.
     */
    public void release() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        hitBox = null;
        touchBox = null;
        params = null;
    }

    /**
     * Indices 0-3, 6 and 7 map to boolean fields, with 2 and 3 going through setters that can
     * raise events. Other indices set or clear that bit of flags, so setFlag(10, true) sets bit
     * value 1024.
     */
    public void setFlag(int index, boolean value) {
        if (index == 0) {
            this.flipX = value;
        } else {
            if (index == 1) {
                this.flipY = value;
                return;
            }
            if (index == 2) {
                this.setAlive(value);
                return;
            }
            if (index == 3) {
                this.setIdle(value);
                return;
            }
            if (index == 6) {
                this.reverse = value;
                return;
            }
            if (index == 7) {
                this.absolutePos = value;
                return;
            }
            if (value) {
                this.flags |= 1 << index;
            } else {
                this.flags &= ~(1 << index);
            }
        }
    }

    /**
     * Reads the same mapping as setFlag, so the booleans win over stale flags bits for the
     * mirrored indices.
     */
    public boolean getFlag(int index) {
        if (index == 0) {
            return this.flipX;
        }
        if (index == 1) {
            return this.flipY;
        }
        if (index == 2) {
            return this.alive;
        }
        if (index == 3) {
            return this.idle;
        }
        if (index == 6) {
            return this.reverse;
        }
        if (index == 7) {
            return this.absolutePos;
        }
        return (this.flags & 1 << index) != 0;
    }

    /**
     * Only clearing idle outside a battle raises event 10; setting it is silent. Direct writes to
     * the field elsewhere raise nothing.
     */
    public void setIdle(boolean idle) {
        this.idle = idle;
        if (!idle && GameState.battle == null) {
            this.stage.varSlot1 = this.kind;
            this.stage.varSlot2 = this.groupId;
            this.stage.varSlot3 = this.animIndex;
            this.stage.triggerEvent(10);
        }
    }

    /**
     * Only death outside a battle raises event 11, after varSlot1-3 are filled.
     */
    public void setAlive(boolean alive) {
        this.alive = alive;
        if (!alive && GameState.battle == null) {
            this.stage.varSlot1 = this.kind;
            this.stage.varSlot2 = this.groupId;
            this.stage.varSlot3 = this.animIndex;
            this.stage.triggerEvent(11);
        }
    }

    /**
     * An index past the end is ignored. The value is truncated to a short, so 70000 is stored as
     * 4464.
     */
    public void setParam(int index, int value) {
        if (index >= this.params.length) {
            return;
        }
        this.params[index] = (short) value;
    }

    /**
     * -1 marks an out-of-range index and cannot be told apart from a stored -1.
     */
    public short getParam(int index) {
        if (index >= this.params.length) {
            return -1;
        }
        return this.params[index];
    }

    /**
     * Without force, the same animation is left running so its frame progress is kept. Otherwise
     * it restarts at cell 0: a cell 0x0C05 gives frame 5 with a duration of 3 ticks.
     */
    public void setAnim(int anim, boolean force) {
        if (!force && this.animIndex == anim) {
            return;
        }
        this.prevAnimIndex = this.animIndex;
        this.animIndex = anim;
        this.frameIndex = 0;
        this.frameNumber = this.sprite.cells[this.animIndex][0] & 1023;
        this.frameTicks = 0;
        this.animFinished = false;
    }

    /**
     * The index wraps by the cell count: frame 7 in a 5-cell animation becomes cell 2.
     */
    public void setFrameIndex(int frame) {
        int wrapped = frame % this.sprite.cells[this.animIndex].length;
        this.frameIndex = wrapped;
        this.frameNumber = this.sprite.cells[this.animIndex][wrapped] & 1023;
        this.frameTicks = 0;
    }

    /**
     * Forcing the restart first means the frame is set even when the animation is unchanged.
     */
    public void playAnim(int anim, int frame) {
        this.setAnim(anim, true);
        this.setFrameIndex(frame);
    }

    /**
     * Counts a tick and moves on only once the current cell's duration has been reached. With a
     * duration of 3, the first two calls return early and the third advances. A duration of 0
     * advances on every call.
     */
    public void advanceFrame() {
        ++this.frameTicks;
        if (this.sprite == null || this.sprite.cells == null
                || this.sprite.cells.length <= this.animIndex ||
            this.frameIndex >= this.sprite.cells[this.animIndex].length
            || this.frameTicks < (this.sprite.cells[this.animIndex][this.frameIndex] & 0xffff) >> 10) {
            return;
        }
        ++this.frameIndex;
        // Past the last cell: mark finished, raise event 9 for flag-256 actors outside battle,
        // kill reverse actors, then loop to cell 0 or hold the last cell.
        if (this.frameIndex >= this.sprite.cells[this.animIndex].length) {
            this.animFinished = true;
            if ((this.flags & 256) != 0 && GameState.battle == null) {
                this.stage.varSlot1 = this.kind;
                this.stage.varSlot2 = this.groupId;
                this.stage.varSlot3 = this.animIndex;
                this.stage.triggerEvent(9);
            }
            // animFinished was just set, so this depends only on reverse; the death also raises
            // event 11 outside battle.
            if ((this.reverse) && this.animFinished) {
                this.setAlive(false);
            }
            if (this.loopAnim) {
                this.frameIndex = 0;
            } else {
                --this.frameIndex;
            }
        }
        this.frameNumber = this.sprite.cells[this.animIndex][this.frameIndex] & 1023;
        this.frameTicks = 0;
    }

    /**
     * Sums the tick durations of every cell in the current animation. Durations 3, 3 and 2 give 8
     * ticks per cycle.
     */
    public int totalDuration() {
        int sum = 0;
        for (int i = 0; i < this.sprite.cells[this.animIndex].length; ++i) {
            sum += ((this.sprite.cells[this.animIndex][i] & 0xffff) >> 10);
        }
        return sum;
    }

    /**
     * World actors are shifted by the camera offset; absolutePos actors draw at their own
     * coordinates.
     */
    public void draw(Graphics graphics, int offsetX, int offsetY) {
        int drawX = this.posX;
        int drawY = this.posY;
        if (!this.absolutePos) {
            drawX = this.posX - offsetX;
            drawY = this.posY - offsetY;
        }
        this.sprite.draw(graphics, drawX, drawY, this.flipX, this.flipY,
                this.frameNumber);
    }

    /**
     * Attaches this actor behind the target and snaps it to the target's position, keeping the old
     * one in prevX/prevY. Slot 0 is seeded from the target without a loop flag. histCount 1 makes
     * the next stepFollow record slot 1 before any replay starts.
     */
    public void followTarget(Actor target) {
        this.parent = target;
        this.history = new int[2][6];
        this.history[0][0] = target.posX;
        this.history[0][1] = target.posY;
        this.history[0][2] = target.level;
        this.history[0][3] = target.facing;
        this.history[0][4] = target.animIndex;
        this.loopAnim = target.loopAnim;
        this.histIndex = 0;
        this.histCount = 1;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX = target.posX;
        this.posY = target.posY;
        this.histReadIndex = 0;
    }

    /**
     * idle works as a re-seed marker. State 2 clears it while the follower sits on its parent, so
     * the next state-0 frame calls followTarget again. These direct writes bypass setIdle and
     * raise no event.
     */
    private void updateFollow() {
        switch (Actor.playerState) {
            case 0: {
                if (!this.idle) {
                    this.idle = true;
                    this.followTarget(this.parent);
                    // The %8 removes the +8 animation offset that state 2 adds.
                    this.setAnim(this.parent.animIndex % 8, true);
                }
                this.stepFollow();
                break;
            }
            case 1: {
                this.idle = true;
                this.stepFollow();
                break;
            }
            case 2: {
                // In state 2 the follower stacks on the parent and takes its level and facing
                // once, on entry.
                this.posX = this.parent.posX;
                this.posY = this.parent.posY;
                if (this.idle) {
                    this.level = this.parent.level;
                    this.facing = this.parent.facing;
                    this.idle = false;
                    break;
                }
                break;
            }
        }
    }

    // Replays the parent's state from a two-entry history buffer, one step behind.
    private void stepFollow() {
        // The first call after followTarget fills slot 1 without moving. After that, each call
        // applies slot histReadIndex and, if the parent is moving, overwrites that slot with the
        // parent's current state. Trace: slots A and B, read 0 shows A and stores C; read 1 shows
        // B and stores D; read 0 shows C.
        if (this.histCount < 2) {
            this.histIndex = (this.histIndex + 1) % 2;
            this.history[this.histIndex][0] = this.parent.posX;
            this.history[this.histIndex][1] = this.parent.posY;
            this.history[this.histIndex][2] = this.parent.level;
            this.history[this.histIndex][3] = this.parent.facing;
            this.history[this.histIndex][4] = this.parent.animIndex % 8;
            this.history[this.histIndex][5] = (this.parent.loopAnim ? 1 : 0);
            ++this.histCount;
        }
         else {
            this.posX = this.history[this.histReadIndex][0];
            this.posY = this.history[this.histReadIndex][1];
            this.level = this.history[this.histReadIndex][2];
            this.facing = this.history[this.histReadIndex][3];
            this.animIndex = this.history[this.histReadIndex][4];
            this.loopAnim = (this.history[this.histReadIndex][5] == 1);
            this.setAnim(this.animIndex, false);
            
            this.velX = this.parent.velX;
            this.velY = this.parent.velY;
            // A stopped parent freezes the buffer, so the follower holds its place instead of
            // catching up.
            if (this.parent.velX == 0 && this.parent.velY == 0) {
                this.velX = 0;
                this.velY = 0;
            }

             else {
                this.histIndex = this.histReadIndex;
                this.history[this.histIndex][0] = this.parent.posX;
                this.history[this.histIndex][1] = this.parent.posY;
                this.history[this.histIndex][2] = this.parent.level;
                this.history[this.histIndex][3] = this.parent.facing;
                this.history[this.histIndex][4] = this.parent.animIndex % 8;
                this.history[this.histIndex][5] = (this.parent.loopAnim ? 1 : 0);
                this.histReadIndex = (this.histReadIndex + 1) % 2;
            }
        }
    }

    /**
     * Followers skip physics. Everyone else saves the previous position for restorePos, then moves
     * by velocity.
     */
    public void update() {
        if (this.parent != null) {
            this.updateFollow();
            return;
        }
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.posX += this.velX;
            this.posY += this.velY;
            if (this == this.stage.player) {
                // Keeps the player's hitBox inside the map. With hitBox [-7,-12,7,2] and a
                // pixelWidth of 320, posX stays in 7 to 313.
                this.posX = GameUtils.clamp(this.posX, 0 - this.hitBox[0],
                        this.stage.pixelWidth - this.hitBox[2]);
                this.posY = GameUtils.clamp(this.posY, 0 - this.hitBox[1],
                        this.stage.pixelHeight - this.hitBox[3]);
            }
         
            // Bit 1024 means move to a target. Each axis snaps once within one step, for example
            // posX 98, target 100 and velX 4, and both axes arriving stops the actor and clears
            // the bit.
            if (this.getFlag(10)) {
                if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX)) {
                    this.posX = this.targetX;
                }
                if (Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
                    this.posY = this.targetY;
                }
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.velX = 0;
                    this.velY = 0;
                    this.setFlag(10, false);
                }
            }
    
            // Inclusive overlap of the hitBox with the screen rectangle, in screen space or in the
            // camera's world view.
            if (this.absolutePos) {
                this.onScreen = (this.posX + this.hitBox[2] >= 0 && this.posX + this.hitBox[0] <= this.stage.screenWidth &&
                this.posY + this.hitBox[3] >= 0
                        && this.posY + this.hitBox[1] <= this.stage.screenHeight);
            } else {
                this.onScreen = (this.posX + this.hitBox[2] >= this.stage.cameraX &&
                this.posX + this.hitBox[0] <= (this.stage.cameraX + this.stage.screenWidth) &&
                this.posY + this.hitBox[3] >= this.stage.cameraY &&
                this.posY + this.hitBox[1] <= (this.stage.cameraY + this.stage.screenHeight));
            }
        
    }

    /**
     * Undoes the last move made by update, because prevX/prevY are saved just before it.
     */
    public void restorePos() {
        this.posX = this.prevX;
        this.posY = this.prevY;
    }

    /**
     * Both hitBoxes are compared. Unless ignoreFacing is set, the actors must also share a facing
     * value to count as overlapping.
     */
    public boolean collidesWith(Actor other, boolean ignoreFacing) {
        if (other == null) {
            return false;
        }
        boolean hit = GameUtils.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1],
                this.posX + this.hitBox[2], this.posY + this.hitBox[3], other.posX + other.hitBox[0],
                other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
        if (ignoreFacing) {
            return hit;
        }
        return this.facing == other.facing && hit;
    }

    /**
     * This actor's touchBox is tested against the other's hitBox, so a large touchBox acts as a
     * detection range.
     */
    public boolean touchesWith(Actor other, boolean ignoreFacing) {
        if (other == null) {
            return false;
        }
        boolean hit = GameUtils.rectsOverlap(this.posX + this.touchBox[0], this.posY + this.touchBox[1],
                this.posX + this.touchBox[2], this.posY + this.touchBox[3], other.posX + other.hitBox[0],
                other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
        if (ignoreFacing) {
            return hit;
        }
        return this.facing == other.facing && hit;
    }

    /**
     * Party members register in partyMembers at index params[0] and get speed 8 and a 14x14
     * hitBox. facing is then taken from terrain, which needs stage.map. Of the remaining flags,
     * only the highest-priority one present is set up: 2048, then 4096, 8192 and 16384.
     */
    public void init() {
        if ((this.flags & 32) != 0) {
            this.stage.partyMembers[this.params[0]] = this;
          
            this.speed = 8;
        
            this.hitBox[0] = -7;
            this.hitBox[1] = -12;
            this.hitBox[2] = 7;
            this.hitBox[3] = 2;
        }

        this.faceTerrain();

        // Patrollers start slow with a 64x64 detection square centred on them. patrolActive false
        // makes the first sighting enlarge it.
        if ((this.flags & 2048) != 0) {
            this.speed = 2;
            this.patrolActive = false;
            this.initPatrol();
           
            this.touchBox[0] = -32;
            this.touchBox[1] = -32;
            this.touchBox[2] = 32;
            this.touchBox[3] = 32;
        }
        
        else if ((this.flags & 4096) != 0) {
            // Animation 1 means the chest was already opened on this map, per its bit.
            this.animIndex = (((GameData.chestBits[GameData.mapIndex] & 1 << Actor.bitCursor) != 0) ? 1 : 0);
           
            this.histIndex = Actor.bitCursor;
            ++Actor.bitCursor;
        }
                
          else if ((this.flags & 8192) != 0) {
        } else if ((this.flags & 16384) != 0) {
            // The single actor used by spawnEffect. reverse makes each spawned effect die after
            // one full playback.
            this.stage.reserveActor = this;
            this.reverse = true;
        }
    }

    /**
     * The player only reads input. Other actors run interactions first, then every flag behaviour
     * present, so several can act on the same frame.
     */
    public void act() {
        if (this == this.stage.player) {
            this.handleInput();
            return;
        }
        
        this.checkInteractions();
        
        if ((this.flags & 2048) != 0) {
            if (this.kind == 3) {
                this.patrolRandomTeam();
            } else {
                this.patrolLevelTeam();
            }
        }
  
        if ((this.flags & 512) != 0) {
            this.blockParty();
        }
       
        if ((this.flags & 4096) != 0) {
            this.openChest();
        }
        
        if ((this.flags & 8192) != 0) {
            this.activate();
        }
    
        if ((this.flags & 32768) != 0) {
            this.updateTrap();
        }
    }

    public void checkInteractions() {
        // Raises event 4 on hitBox overlap and event 5 on touchBox overlap; both can fire on the
        // same call.
        if (this.collidesWith(this.stage.player, true)) {
            this.stage.varSlot1 = this.kind;
            this.stage.varSlot2 = this.groupId;
            this.stage.varSlot3 = this.animIndex;
            this.stage.triggerEvent(4);
        } 
          
        if (this.touchesWith(this.stage.player, true)) {
            this.stage.varSlot1 = this.kind;
            this.stage.varSlot2 = this.groupId;
            this.stage.varSlot3 = this.animIndex;
            this.stage.triggerEvent(5);
        }
          
        // Flag-256 actors also check other alive flag-256 actors among the first visibleCount
        // sorted actors. varSlot4-6 describe the other actor, with event 6 for hit overlap and 7
        // for touch.
        if ((this.flags & 256) != 0) {
            for (int idx = 0; idx < this.stage.visibleCount; ++idx) {
                if (this.stage.sortedActors[idx] != null
                        && this.stage.sortedActors[idx].alive &&
                        (this.stage.sortedActors[idx].flags & 256) != 0) {
                    if (this.collidesWith(this.stage.sortedActors[idx], true)) {
                        this.stage.varSlot1 = this.kind;
                        this.stage.varSlot2 = this.groupId;
                        this.stage.varSlot3 = this.animIndex;
                        this.stage.varSlot4 = this.stage.sortedActors[idx].kind;
                        
                        this.stage.varSlot5 = this.stage.sortedActors[idx].groupId;
                        this.stage.varSlot6 = this.stage.sortedActors[idx].animIndex;
                      
                        this.stage.triggerEvent(6);
                    }

                    if (this.touchesWith(this.stage.sortedActors[idx], true)) {
                        this.stage.varSlot1 = this.kind;
                        this.stage.varSlot2 = this.groupId;
                        this.stage.varSlot3 = this.animIndex;
                        this.stage.varSlot4 = this.stage.sortedActors[idx].kind;
                        this.stage.varSlot5 = this.stage.sortedActors[idx].groupId;
                        this.stage.varSlot6 = this.stage.sortedActors[idx].animIndex;
                        this.stage.triggerEvent(7);
                    }
                }
            }
        }
    }

    /**
     * After a battle the patroller is frozen. Once 200 ticks pass it re-arms only if params[0] is
     * 1, otherwise it stays inactive.
     */
    public void patrolRandomTeam() {
        if (!this.idle) {
            this.velY = (this.velX = 0);
            ++this.idleTicks;
            if (this.idleTicks >= 200) {
                if (this.params[0] == 1) {
                    this.idle = true;
                }
            }
            return;
        }
        // Clamping while roaming places overshoots exactly on a bound, so the equality test below
        // can reverse direction.
        if (!this.patrolActive) {
            this.posX = GameUtils.clamp(this.posX, this.patrolMinX, this.patrolMaxX);
            this.posY = GameUtils.clamp(this.posY, this.patrolMinY, this.patrolMaxY);
        }
        this.resolveTileCollision();
        // Needs at least two params: the team id is read from an index drawn by
        // GameUtils.randomInt(1, params.length - 1). A start result of 2 clears the stage message
        // before event 13.
        if (this.idle && this.collidesWith(this.stage.player, false)) {
            if (this.params.length >= 2) {
                this.idleTicks = 0;
                this.idle = false;
                short team = this.params[GameUtils.randomInt(1, this.params.length - 1)];
                if (2 == new GameState().start(team, 1, 0)) {
                    this.stage.showMessage(null);
                }
                this.stage.triggerEvent(13);
                return;
            }
        }
       
        // Entering detection range widens the range by 1.5x and raises speed to 6, and then the
        // actor heads for the player each frame.
        if (this.touchesWith(this.stage.player, false)) {
         
            if (!this.patrolActive) {
                this.patrolActive = true;
                this.enlargeTouchBox();
                this.speed = 6;
            }
            this.steerToward(this.posX - this.stage.player.posX, this.posY - this.stage.player.posY);
        } else {
           
            // Losing the player shrinks the range back, drops to speed 2, and starts a new patrol
            // around the current spot.
            if (this.patrolActive) {
                this.patrolActive = false;
                this.shrinkTouchBox();
                this.speed = 2;
                this.initPatrol();
            }
           
            if (this.horizontalPatrol) {
                if (this.posX == this.patrolMinX || this.posX == this.patrolMaxX) {
                    this.velX *= -1;
                }
            }
             else if (this.posY == this.patrolMinY || this.posY == this.patrolMaxY) {
                this.velY *= -1;
            }
        }
    }

    /**
     * Same as patrolRandomTeam except the team id comes from the first battle party member's
     * level: level 37 gives 7, and level 60 or more gives 10.
     */
    public void patrolLevelTeam() {
        if (!this.idle) {
            this.velY = (this.velX = 0);
            ++this.idleTicks;
            if (this.idleTicks >= 200) {
                if (this.params[0] == 1) {
                    this.idle = true;
                }
            }
            return;
        }
        if (!this.patrolActive) {
            this.posX = GameUtils.clamp(this.posX, this.patrolMinX, this.patrolMaxX);
            this.posY = GameUtils.clamp(this.posY, this.patrolMinY, this.patrolMaxY);
        }
        this.resolveTileCollision();
        if (this.idle && this.collidesWith(this.stage.player, false)) {
            // params must still hold at least two entries, though their values are not used for
            // the team here.
            if (this.params.length >= 2) {
                this.idleTicks = 0;
                this.idle = false;
                
                int team = Math.min(10, GameData.battleParty.members[0].level / 5);

              
                if (2 == new GameState().start(team, 1, 0)) {
                    this.stage.showMessage(null);
                }
                this.stage.triggerEvent(13);
                return;
            }
        }
      
        if (this.touchesWith(this.stage.player, false)) {
           
            if (!this.patrolActive) {
                this.patrolActive = true;
                this.enlargeTouchBox();
                this.speed = 6;
            }
            this.steerToward(this.posX - this.stage.player.posX, this.posY - this.stage.player.posY);
        } else {
          
            if (this.patrolActive) {
                this.patrolActive = false;
                this.shrinkTouchBox();
                this.speed = 2;
                this.initPatrol();
            }
           
            if (this.horizontalPatrol) {
                if (this.posX == this.patrolMinX || this.posX == this.patrolMaxX) {
                    this.velX *= -1;
                }
            }
            else if (this.posY == this.patrolMinY || this.posY == this.patrolMaxY) {
                this.velY *= -1;
            }
        }
    }

    /**
     * Chooses an axis at random and centres the range on the current position. posX 100 with span
     * 20 gives 80 to 120. The velocity uses the current speed, so speed must be set before the
     * call.
     */
    private void initPatrol() {
        this.horizontalPatrol = (GameUtils.randomInt(0, 1) == 0);
        int span = GameUtils.randomInt(16, 24);
        if (this.horizontalPatrol) {
            this.patrolMinX = this.posX - span;
            this.patrolMaxX = this.posX + span;
            this.patrolMaxY = (this.patrolMinY = this.posY);
            this.velX = (GameUtils.randomInt(0, 1) == 0 ? 1 : -1) * this.speed;
            this.velY = 0;
        } else {
            this.patrolMinY = this.posY - span;
            this.patrolMaxY = this.posY + span;
            this.patrolMaxX = (this.patrolMinX = this.posX);
            this.velY = (GameUtils.randomInt(0, 1) == 0 ? 1 : -1) * this.speed;
            this.velX = 0;
        }
    }

    private void steerToward(int dx, int dy) {
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int spdX = this.speed;
        int spdY = this.speed;
        if (absDx != 0 || absDy != 0) {
            spdX = this.speed * absDx / (absDx + absDy);
            spdY = this.speed - spdX;
        }
        this.velX = (dx > 0 ? -1 : 1) * spdX;
        this.velY = (dy > 0 ? -1 : 1) * spdY;
    }

    /**
     * Multiplying before dividing keeps integer precision: -32 becomes -96 and then -48.
     */
    private void enlargeTouchBox() {
        this.touchBox[0] *= 3;
        this.touchBox[1] *= 3;
        this.touchBox[2] *= 3;
        this.touchBox[3] *= 3;
        this.touchBox[0] /= 2;
        this.touchBox[1] /= 2;
        this.touchBox[2] /= 2;
        this.touchBox[3] /= 2;
    }

    /**
     * Reverses the enlargement, with -48 going back to -32. Odd values can drift, since 33 grows
     * to 49 and shrinks to 32.
     */
    private void shrinkTouchBox() {
        this.touchBox[0] *= 2;
        this.touchBox[1] *= 2;
        this.touchBox[2] *= 2;
        this.touchBox[3] *= 2;
        this.touchBox[0] /= 3;
        this.touchBox[1] /= 3;
        this.touchBox[2] /= 3;
        this.touchBox[3] /= 3;
    }

    /**
     * animIndex 0 is closed and 1 is open. params[0] picks equipment (0) or item, params[1] is the
     * id, and params[2] non-zero needs GameData.canUnlock. Opening sets the chest's bit so it
     * loads as open later.
     */
    public void openChest() {
        final int effect = 3;
        if (this.collidesWith(this.stage.player, true)) {
           
            // A closed chest shows the effect indicator while the player stands on it.
            if (this.animIndex == 0) {
                this.spawnEffect(effect);
            }
         
            if (GameCanvas.isKeyPressedEdge(256)) {
               
                if (this.animIndex == 0) {
                    if (this.params[2] != 0 && !GameData.canUnlock) {
                        GameUi.showMessage(GameData.graphics, "箱子是锁着的", 15, 1);
                        this.stage.checkItemOwned();
                    } else {
                        String itemName;
                        if (this.params[0] == 0) {
                          
                            GameData.battleParty.addEquipment(this.params[1], 1);
                            itemName = StageData.namesStage0[this.params[1]][0];
                        } else {
                          
                            GameData.battleParty.addItem(this.params[1], 1);
                            itemName = StageData.namesStage1[this.params[1]][0];
                        }
                        this.setAnim(1, false);
                       
                        //标记箱子已打开
                        GameData.chestBits[GameData.mapIndex] |= 1 << this.histIndex;
                        StringBuffer buffer = new StringBuffer();
                        if (this.params[2] == 1) {
                            // 施展妙手空空
                            buffer.append("施展妙手空空|");
                        }
                        buffer.append("获得");
                        buffer.append(itemName);
                      
                        GameUi.showMessage(GameData.graphics, buffer.toString(), 15, 1);
                    }
                } else {
                    GameUi.showMessage(GameData.graphics, "箱子已经打开", 15, 1);
                }
            }
        }
    }

    /**
     * Shows the effect indicator over an idle actor while the player overlaps it.
     */
    public void activate() {
        if (this.collidesWith(this.stage.player, true)) {
            if (this.idle) {
                this.spawnEffect(3);
            }
        }
    }

    /**
     * Blocks the player and up to two levels of its parent chain by undoing their last move, but
     * only when facing matches.
     */
    public void blockParty() {
        if (this.collidesWith(this.stage.player, false)) {
            this.stage.player.restorePos();
        }
           
        if (this.stage.player.parent != null) {
           
            if (this.collidesWith(this.stage.player.parent, false)) {
                this.stage.player.parent.restorePos();
            }
          
            if (this.stage.player.parent.parent != null &&
                this.collidesWith(this.stage.player.parent.parent, false)) {
                this.stage.player.parent.parent.restorePos();
            }
        }
    }

    /**
     * params: [0] mode (0 is instant, otherwise charge), [1] auto-reset, [2] charge, [3] reset
     * timer, [4] charge per press, [5] timer step, [6] charge threshold, [7] timer start, and [8]
     * the stage.actors index of the linked actor. Triggering sets anim 1 on both and clears the
     * linked actor's bit 9.
     */
    public void updateTrap() {
         //0 未触发
        if (this.animIndex == 0) {
            if (this.collidesWith(this.stage.player, true) && GameCanvas.isKeyPressedEdge(256)) {
                if (this.params[0] == 0) {
                    
                    this.setAnim(1, true);
                    
                    this.stage.actors[this.params[8]].loopAnim = false;
                    this.stage.actors[this.params[8]].setAnim(1, true);
                  
                    this.stage.actors[this.params[8]].setFlag(9, false);
                }
                
                else {
                  
                    // Charge drains by 1 per frame after the press. With 10 per press and
                    // threshold 30, presses on consecutive frames read 10, 19 and 28 (kept as 9,
                    // 18, 27), and the fourth reaches 37 and fires.
                    this.params[2] += this.params[4];
                    if (this.params[2] >= this.params[6]) {
                        this.params[2] = 0;
                      
                        // Charge-mode triggers set a cooldown of 5. The manual reset below then
                        // needs six frames, since it waits for the count to fall below 0.
                        this.histCount = 5;
                       
                        this.setAnim(1, true);
                        this.stage.actors[this.params[8]].loopAnim = false;
                        this.stage.actors[this.params[8]].setAnim(1, true);
                     
                        this.stage.actors[this.params[8]].setFlag(9, false);
                    }
                }
            }
            
            --this.params[2];
           
            if (this.params[2] < 0) {
          
                this.params[2] = 0;
            }
        }
        
       else if (this.animIndex == 1) {
           
            --this.histCount;
          
            // Auto-reset subtracts params[5] per frame. Once it reaches 0 or less, it reloads from
            // params[7] and restores both actors, setting bit 9 again.
            if (this.params[1] == 1) {
                
                this.params[3] -= this.params[5];
               
                if (this.params[3] <= 0) {
                    this.params[3] = this.params[7];
                 
                    this.setAnim(0, true);
                    this.stage.actors[this.params[8]].loopAnim = false;
                    this.stage.actors[this.params[8]].setAnim(0, true);
                   
                    this.stage.actors[this.params[8]].setFlag(9, true);
                }
            }
           
            else if (this.collidesWith(this.stage.player, true) && GameCanvas.isKeyPressedEdge(256) &&
                this.histCount < 0) {
                this.params[3] = this.params[7];
               
                this.setAnim(0, true);
                
                this.stage.actors[this.params[8]].loopAnim = false;
                this.stage.actors[this.params[8]].setAnim(0, true);
              
                this.stage.actors[this.params[8]].setFlag(9, true);
                return;
            }
        }
    }

    /**
     * Only one effect runs at a time: if the reserve actor is still alive, the request is dropped.
     * It appears 30 pixels above this actor, and stage.reserveActor must exist.
     */
    public void spawnEffect(final int anim) {
        
        if (!this.stage.reserveActor.alive) {
            this.stage.reserveActor.setAnim(anim, true);
            this.stage.reserveActor.alive = true;
           
            this.stage.reserveActor.idle = true;
           
            this.stage.reserveActor.loopAnim = true;
            this.stage.reserveActor.posX = this.posX;
           
            this.stage.reserveActor.posY = this.posY - 30;
        }
    }

    /**
     * Resolves collisions for the last move before zeroing velocity. Keys are checked in priority
     * up, down, left, right, either held or newly pressed. Walking uses animations 4 to 7, or 8 to
     * 11 when facing is 8.
     */
    public void handleInput() {
        this.resolveTileCollision();
        this.velY = (this.velX = 0);
        if (GameCanvas.isKeyPressedEdge(1) || GameCanvas.isKeyDown(1)) {
            //  Move up
            this.velY = -this.speed;
            this.loopAnim = true;
            if (this.facing == 8) {
                this.setAnim(8, false);
            } else {
                this.setAnim(4, false);
            }
        } else if (GameCanvas.isKeyPressedEdge(16) || GameCanvas.isKeyDown(16)) {
            //  Move down
            this.velX = 0;
            this.velY = this.speed;
            this.loopAnim = true;
            if (this.facing == 8) {
                this.setAnim(9, false);
                
            } else {
                this.setAnim(5, false);
            }
        } else if (GameCanvas.isKeyPressedEdge(64) || GameCanvas.isKeyDown(64)) {
            //  Move left
            this.velY = 0;
            this.velX = -this.speed;
            this.loopAnim = true;
            if (this.facing == 8) {
                this.setAnim(10, false);
            } 
            else {
                this.setAnim(6, false);
            }
        } else if (GameCanvas.isKeyPressedEdge(4) || GameCanvas.isKeyDown(4)) {
            //  Move right
            this.velY = 0;
            this.velX = this.speed;
            this.loopAnim = true;
            if (this.facing == 8) {
                this.setAnim(11, false);
            } else {
                this.setAnim(7, false);
            }
        } else {
            // Keeps the group of 8 and the direction: walking right 7 becomes standing 3, and 4
            // becomes 0.
            this.setAnim((this.animIndex >> 3 << 3) + this.animIndex % 4, false);
            // Key 8, with checkFinalItem true, toggles between playerState 0 and 2.
            if (GameCanvas.isKeyPressedEdge(8) && this.stage.checkFinalItem()) {
                if (Actor.playerState == 0) {
                    // Switch to state 2; facing 8 skips tile collision
                    Actor.playerState = 2;
                    this.facing = 8;
                    this.level = 2;
                    // Shifts into the second animation bank, so 2 becomes 10.
                    this.setAnim(this.animIndex + 8, false);
                } else if (this.faceTerrain()) {
                    // Back to state 0 once standing on suitable terrain
                    Actor.playerState = 0;
                    this.level = 0;
                    // Wraps back by 8 within the cell table, so 10 becomes 2; faceTerrain has
                    // already replaced facing 8.
                    this.setAnim((this.animIndex - 8 + this.sprite.cells.length) % this.sprite.cells.length,false);
                   
                    this.stage.refreshParty();
                }
            }
        }
    }

    /**
     * Scans the tiles under the hitBox column by column, clamped to the map. It returns 0 on the
     * first 0 tile; otherwise it returns the code of the last tile scanned, at the bottom-right.
     */
    private int terrainCodeAt() {
        if (this.stage.map == null || this.stage.map.mainLayer == null) {
            //  Map data unavailable
            return 8;
        }
        int x1 = this.posX + this.hitBox[0];
        int x2 = this.posX + this.hitBox[2];
        int y1 = this.posY + this.hitBox[1];
        int y2 = this.posY + this.hitBox[3];
        int col1 = x1 / this.stage.map.tileWidth;
        int row1 = y1 / this.stage.map.tileHeight;
        int col2 = x2 / this.stage.map.tileWidth;
        int row2 = y2 / this.stage.map.tileHeight;
        int code = -1;
        int minCol = GameUtils.clamp(col1, 0, this.stage.map.columns - 1);
        int maxCol = GameUtils.clamp(col2, 0, this.stage.map.columns - 1);
        int minRow = GameUtils.clamp(row1, 0, this.stage.map.rows - 1);
        int maxRow = GameUtils.clamp(row2, 0, this.stage.map.rows - 1);
        for (int c = minCol; c <= maxCol; ++c) {
            for (int r = minRow; r <= maxRow; ++r) {
                code = this.stage.map.mainLayer.tileCodes[r * this.stage.map.columns + c];
                if (code == 0) {
                    return code;
                }
            }
        }
        return code;
    }

    /**
     * Codes 8 and up give (code-8)*2, so 9 becomes 2. Codes 4 to 7 give 0, 2, 4 or 6. Lower codes,
     * including -1, return false and leave facing unchanged.
     */
    public boolean faceTerrain() {
        int code = this.terrainCodeAt();
        if (code >= 8) {
            this.facing = (code - 8) * 2;
            return true;
        }
        if (code >= 4) {
            this.facing = (code - 4) * 2;
            return true;
        }
        return false;
    }

    /**
     * First, the first tile under the box with code 4 to 7 sets facing. Then every blocking tile
     * on an edge column or row pushes the box out against its velocity. Code 0 always blocks, 9
     * blocks at facing 0, and 8 at facing 2. Bits 4, 8, 1 and 2 mark left, right, up and down.
     */
    public void resolveTileCollision() {
        if (this.facing == 8) {
           
            return;
        }
        int x1 = this.posX + this.hitBox[0];
        int x2 = this.posX + this.hitBox[2];
        int y1 = this.posY + this.hitBox[1];
        int y2 = this.posY + this.hitBox[3];
        int col1 = x1 / this.stage.map.tileWidth;
        int row1 = y1 / this.stage.map.tileHeight;
        int col2 = x2 / this.stage.map.tileWidth;
        int row2 = y2 / this.stage.map.tileHeight;
        int minCol = GameUtils.clamp(col1, 0, this.stage.map.columns - 1);
        int maxCol = GameUtils.clamp(col2, 0, this.stage.map.columns - 1);
        int minRow = GameUtils.clamp(row1, 0, this.stage.map.rows - 1);
        int maxRow = GameUtils.clamp(row2, 0, this.stage.map.rows - 1);
        int found = 0;
        for (int c1 = minCol; c1 <= maxCol; ++c1) {
            for (int r1 = minRow; r1 <= maxRow; ++r1) {
                byte code = this.stage.map.mainLayer.tileCodes[r1 * this.stage.map.columns + c1];
                if (code >= 4 && code < 8) {
                    this.facing = code - 4 << 1;
                    found = 1;
                    break;
                }
            }
            if (found == 1) {
                break;
            }
        }
        int blocked = 0;
        for (int c2 = minCol; c2 <= maxCol; ++c2) {
            for (int r2 = minRow; r2 <= maxRow; ++r2) {
                byte code = this.stage.map.mainLayer.tileCodes[r2 * this.stage.map.columns + c2];
                if (code == 0 || (this.facing == 0 && code == 9) || (this.facing == 2 && code == 8)) {
                    
                    if (c2 == minCol && this.velX < 0) {
                        // With 16-pixel tiles and hitBox[0] -7, a block in column 3 sets posX to
                        // 71, so the left edge sits at 64.
                        this.posX = (c2 + 1) * this.stage.map.tileWidth - this.hitBox[0];
                        blocked |= 4;
                    }
                  
                    if (c2 == maxCol && this.velX > 0) {
                        // Column 5 with hitBox[2] 7 gives posX 72, leaving the right edge at 79,
                        // one pixel before the tile.
                        this.posX = c2 * this.stage.map.tileWidth - this.hitBox[2] - 1;
                        blocked |= 8;
                    }
                  
                    if (r2 == minRow && this.velY < 0) {
                        this.posY = (r2 + 1) * this.stage.map.tileHeight - this.hitBox[1];
                        blocked |= 1;
                    }
                 
                    if (r2 == maxRow && this.velY > 0) {
                        this.posY = r2 * this.stage.map.tileHeight - this.hitBox[3] - 1;
                        blocked |= 2;
                    }
                }
            }
        }

        // Corner slide: when blocked sideways and a corner tile in that column is open (-1 or the
        // other facing's code), the actor shifts vertically by speed minus its horizontal
        // progress. The cap keeps the box within the boundary of that tile row, and only the first
        // matching case runs.
        if ((blocked & 4) != 0) {
            
            byte code = this.stage.map.mainLayer.tileCodes[minRow * this.stage.map.columns + minCol];
            if (code == -1 || (this.facing == 0 && code == 8) || (this.facing == 2 && code == 9)) {
              
                this.posY -= this.speed - Math.abs(this.posX - this.prevX);
               
                this.posY = Math.max((minRow + 1) * this.stage.map.tileHeight - this.hitBox[3] - 1, this.posY);
                
                return;
            }
           
            // The bottom corner slides the actor down. The min cap keeps its top edge at most one
            // pixel past the top of the last row.
            byte code1 = this.stage.map.mainLayer.tileCodes[maxRow * this.stage.map.columns + minCol];
            if (code1 == -1 || (this.facing == 0 && code1 == 8) || (this.facing == 2 && code1 == 9)) {
               
                this.posY += this.speed - Math.abs(this.posX - this.prevX);
                
                this.posY = Math.min(maxRow * this.stage.map.tileHeight - this.hitBox[1] + 1, this.posY);
                 
                return;
            }
        }
       
        // Same corner test for a right-side block, using the tiles in maxCol.
        if ((blocked & 8) != 0) {
           
            byte code = this.stage.map.mainLayer.tileCodes[minRow * this.stage.map.columns + maxCol];
            if (code == -1 || (this.facing == 0 && code == 8) || (this.facing == 2 && code == 9)) {
                this.posY -= this.speed - Math.abs(this.posX - this.prevX);
                this.posY = Math.max((minRow + 1) * this.stage.map.tileHeight - this.hitBox[3] - 1, this.posY);
               
                return;
            }
         
            byte code1 = this.stage.map.mainLayer.tileCodes[maxRow * this.stage.map.columns + maxCol];
            if (code1 == -1 || (this.facing == 0 && code1 == 8) || (this.facing == 2 && code1 == 9)) {
             
                this.posY += this.speed - Math.abs(this.posX - this.prevX);
               
                this.posY = Math.min(maxRow * this.stage.map.tileHeight - this.hitBox[1] + 1, this.posY);
                
                return;
            }
        }
      
        // A vertical block slides the actor sideways by speed minus its vertical progress, toward
        // the open top corner.
        if ((blocked & 1) != 0) {
           
            byte code = this.stage.map.mainLayer.tileCodes[minRow * this.stage.map.columns + minCol];
            if (code == -1 || (this.facing == 0 && code == 8) || (this.facing == 2 && code == 9)) {
               
                this.posX -= this.speed - Math.abs(this.posY - this.prevY);
              
                this.posX = Math.max(this.posX, (minCol + 1) * this.stage.map.tileWidth - this.hitBox[2] - 1);
                
                return;
            }
           
            byte code1 = this.stage.map.mainLayer.tileCodes[minRow * this.stage.map.columns + maxCol];
            if (code1 == -1 || (this.facing == 0 && code1 == 8) || (this.facing == 2 && code1 == 9)) {
               
                this.posX += this.speed - Math.abs(this.posY - this.prevY);
             
                this.posX = Math.min(this.posX, maxCol * this.stage.map.tileWidth - this.hitBox[0] + 1);
            
                return;
            }
        }
     
        // Same sideways slide for a downward block, using the corners in maxRow.
        if ((blocked & 2) != 0) {
           
            byte code = this.stage.map.mainLayer.tileCodes[maxRow * this.stage.map.columns + minCol];
            if (code == -1 || (this.facing == 0 && code == 8) || (this.facing == 2 && code == 9)) {
              
                this.posX -= this.speed - Math.abs(this.posY - this.prevY);
               
                this.posX = Math.max(this.posX, (minCol + 1) * this.stage.map.tileWidth - this.hitBox[2] - 1);
              
                return;
            }
          
            byte code1 = this.stage.map.mainLayer.tileCodes[maxRow * this.stage.map.columns + maxCol];
            if (code1 == -1 || (this.facing == 0 && code1 == 8) || (this.facing == 2 && code1 == 9)) {
               
                this.posX += this.speed - Math.abs(this.posY - this.prevY);
                
                this.posX = Math.min(this.posX, maxCol * this.stage.map.tileWidth - this.hitBox[0] + 1);
                
                return;
            }
        }
    }

    /**
     * Places and starts the actor directly: alive and idle are written as fields, so no death or
     * idle events fire.
     */
    public void setState(final int anim, final boolean force, final boolean reverse, final boolean loop, final boolean flag,
            final int x, final int y) {
        this.setAnim(anim, force);
        this.reverse = reverse;
        this.loopAnim = loop;
        this.posX = x;
        this.posY = y;
        this.alive = true;
        this.idle = true;
    }

}
