/*
 * Animates, moves and draws one game object whose animations, frame regions and part layouts come
 * from static byte tables shared by every sprite of the same typeId. Each tick runs updateState to
 * move the sprite according to the mode in states[0], then advanceFrame to step the current
 * animation, then updateBubble, then counts down states[9]. Drawing goes through drawAt or
 * drawParts, which place each part of the current frame and pass it to drawFrame to blit a clipped
 * image region. Collision uses localBounds, a box relative to posX/posY, and worldBounds, which
 * computeBounds fills from the part table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements GameConstants {
    /**
     * Per typeId, four bytes per frame: source y, source x, width and height inside the sprite's
     * image; the drawing code reads them as unsigned values.
     */
    static byte[][] frameRegions;
    /**
     * Per typeId, four bytes per part: frame number, y offset, x offset and flip bits; the offsets
     * are read as signed bytes.
     */
    static byte[][] partOffsets;
    /**
     * Per typeId, offsets into partOffsets; group g spans entry g up to entry g + 1, so each table
     * needs one more entry than it has groups.
     */
    static short[][] partStart;
    /**
     * frameIds, frameTimes and frameOffsets are indexed by animStart[typeId][anim] plus the step
     * within that animation; frameOffsets holds an x,y pair per step.
     */
    static byte[][] frameIds;
    /**
     * Per typeId, the first step of each animation; animation a has animStart[a + 1] -
     * animStart[a] steps, and zero steps makes startAnim leave the current frame untouched.
     */
    static short[][] animStart;
    static byte[][] frameTimes;
    static byte[][] frameOffsets;
    int typeId;
    int animState;
    int prevAnimState;
    int frameIndex;
    int frameId;
    int frameTicks;
    byte offsetX;
    byte offsetY;
    /**
     * When false, advanceFrame stops on the last step and sets animDone instead of wrapping to
     * step 0.
     */
    boolean looping = true;
    boolean animDone = false;
    /**
     * Flat x,y pairs; 64 shorts hold exactly the 32 points addWaypoint accepts.
     */
    short[] waypoints;
    int waypointCount;
    int waypointIndex;
    boolean pathDone;
    int imageWidth;
    int imageHeight;
    short[] spareShorts;
    /**
     * Collision box relative to posX/posY: x offset, y offset, width, height.
     */
    short[] localBounds;
    /**
     * Result of computeBounds; it is also overwritten part by part while computeBounds runs.
     */
    short[] worldBounds;
    int levelId;
    /**
     * Bit 1 mirrors horizontally and bit 2 vertically; the draw methods negate part offsets and
     * toggle each part's flip bits to match.
     */
    public int flipFlags;
    public int hiddenFlags = 0;
    public short homeX;
    public short homeY;
    public short posX;
    public short posY;
    public short velX;
    public short velY;
    public short accX;
    public short accY;
    /**
     * 0 draws nothing and makes the frame size queries return -1; setImage switches it to 1.
     */
    byte drawMode = 0;
    Image image;
    int targetX;
    int targetY;
    Sprite owner;
    /**
     * Fourteen slots. [0] selects the movement mode in updateState, [1] equal to 1 enables patrol
     * movement and encounters, [5] at 10 or more switches to faster movement with no collision and
     * the second set of walk animations, [9] counts down to restore [1] while [6] is 1, and [10]
     * counts the ticks the bubble is shown.
     */
    short[] states;
    int[] levelStats;
    int[] effects;
    ListNode bag;
    boolean isActive = false;
    Sprite bubble = null;
    short rangeMin;
    short rangeMax;
    /**
     * Patrol counter: positive while walking, 0 down to -9 while paused, reset at -10.
     */
    int stateTimer;
    /**
     * While true, patrol mode freezes its timer and walk step and only rechecks the current box
     * against Data.mapSprites[0].
     */
    boolean blocked;
    /**
     * Flat int pairs; the chase code uses the first value of a pair as the encounter value and the
     * second as its weight.
     */
    int[] patrolPoints;
    int patrolCount = 0;

    /**
     * Leaves typeId at 0 and image null, so drawMode stays 0 and nothing draws until setImage;
     * states[1] starts at 1, matching resetStates.
     */
    public Sprite() {
        this.isActive = false;
        this.waypoints = new short[64];
        this.waypointCount = 0;
        this.waypointIndex = 0;
        this.pathDone = false;
        this.states = new short[14];
        this.states[0] = 0;
        this.states[1] = 1;
        this.patrolCount = 0;
        this.localBounds = new short[4];
        this.worldBounds = new short[4];
    }

    /**
     * playState must come after typeId is set because it indexes the animation tables by typeId; a
     * negative animIndex skips it and leaves the frame fields at zero.
     */
    public Sprite(int levelId, int typeId, int animIndex) {
        this();
        this.levelId = levelId;
        this.typeId = typeId;
        if (animIndex >= 0) {
            this.playState(animIndex);
        }
    }

    /**
     * looping is assigned after playState, which doesn't read it, so it only affects later
     * advanceFrame calls; image must be non-null because setImage calls getWidth on it.
     */
    public Sprite(int levelId, int typeId, int animIndex, Image image, boolean looping) {
        this(levelId, typeId, animIndex);
        this.looping = looping;
        this.setImage(image);
    }

    /**
     * Puts every slot back to 0, then re-enables slot 1 and sets slot 2 to 1 only when the type's
     * first collision box entry equals 1.
     */
    final void resetStates() {
        for (int index = 0; index < this.states.length; index++) {
            this.states[index] = 0;
        }

        this.states[1] = 1;
        if (Data.collisionBoxes[this.typeId][0] == 1) {
            this.states[2] = 1;
        } else {
            this.states[2] = 0;
        }
    }

    /**
     * Caches the image size so drawFrame can clip regions without asking the image again.
     */
    public final void setImage(Image img) {
        this.drawMode = 1;
        this.image = img;
        this.imageWidth = img.getWidth();
        this.imageHeight = img.getHeight();
    }

    /**
     * states is dropped along with the rest, so tick, resetStates or copyStateFrom called
     * afterwards throw NullPointerException; waypoints and both bounds arrays are kept.
     * bag.release runs before the reference is cleared so the list can free its own entries.
     */
    final void releaseResources() {
        if (null != this.patrolPoints) {
            this.patrolPoints = null;
        }

        if (null != this.bubble) {
            this.bubble = null;
        }

        if (null != this.states) {
            this.states = null;
        }

        if (null != this.effects) {
            this.effects = null;
        }

        if (null != this.bag) {
            this.bag.release();
            this.bag = null;
        }

        if (null != this.image) {
            this.image = null;
        }

        System.gc();
    }

    /**
     * levelStats is shared by reference, so later stat changes through either sprite show in both;
     * both states arrays must hold at least 14 entries.
     */
    final void copyStateFrom(Sprite other) {
        this.levelStats = other.levelStats;
        System.arraycopy(other.states, 0, this.states, 0, 14);
    }

    /**
     * Returns -1 when drawMode is 0 or no image is set; otherwise it reads the width byte of the
     * frame's region, e.g. frame 3 reads index 14.
     */
    public final int getFrameWidth(int frame) {
        Image frameImage = null;

        if (this.drawMode != 0) {
            frameImage = this.image;
        }

        if (frameImage == null) {
            return -1;
        } else {
            return frameRegions[this.typeId][(frame << 2) + 2] & 0xffff;
        }
    }

    public final int getFrameHeight(int frame) {
        Image frameImage = null;

        if (this.drawMode != 0) {
            frameImage = this.image;
        }

        if (frameImage == null) {
            return -1;
        } else {
            return frameRegions[this.typeId][(frame << 2) + 3] & 0xffff;
        }
    }

    /**
     * bag must already be set; the result is one less than the list's own size().
     */
    final int bagSize() {
        return this.bag.size() - 1;
    }

    final void addToBag(int index, int value) {
        ListNode.addEntry(this.bag, index, 6, value);
    }

    /**
     * Passes startFrame through so the new animation keeps the old step position, which lets a
     * walk cycle change direction without restarting.
     */
    private void restartAnim(int animIndex, int startFrame) {
        this.startAnim(animIndex, startFrame, this.posX, this.posY);
    }

    final void playState(int animIndex) {
        this.startAnim(animIndex, 0, this.posX, this.posY);
    }

    /**
     * The position is written before any early return, so an unset typeId (-1) or an empty
     * animation still moves the sprite.
     */
    private void startAnim(int animIndex, int startFrame, int startX, int startY) {
        this.posX = (short)startX;
        this.posY = (short)startY;
        if (this.typeId == -1) {
            return;
        }

        short animBase = animStart[this.typeId][animIndex];
        int frameCount;
        if ((frameCount = animStart[this.typeId][animIndex + 1] - animBase) == 0) {
            return;
        }

        // Wraps the requested step into the animation, e.g. animStart values 10 and 14 give 4
        // steps, and startFrame 6 picks step 2, table index 12.
        int step = startFrame % frameCount;
        this.frameId = frameIds[this.typeId][animBase + step] & 0xFF;
        this.frameTicks = frameTimes[this.typeId][animBase + step] & 0xFF;
        // The + binds tighter than <<, so this reads index (animBase + step) * 2; for index 12 the
        // offsets are at 24 and 25.
        this.offsetX = frameOffsets[this.typeId][animBase + step << 1];
        this.offsetY = frameOffsets[this.typeId][(animBase + step << 1) + 1];
        this.frameIndex = step;
        this.animState = animIndex;
        this.animDone = false;
    }

    /**
     * In patrol mode the blocked flag pauses patrolling. The turn animation is baseAnim plus the
     * direction index, and is skipped when Data.directionTo returns -1.
     */
    final void steerTo(int destX, int destY, int baseAnim) {
        if (this.states[0] == 3) {
            this.blocked = true;
        }

        this.prevAnimState = this.animState;
        int dir;
        if ((dir = Data.directionTo(this.posX, this.posY, destX, destY)) != -1) {
            this.playState(baseAnim + dir);
        }
    }

    public final void setPosition(int newX, int newY) {
        this.posX = (short)newX;
        this.posY = (short)newY;
    }

    /**
     * Uses the current frameId as the part group, with no flip flags, and overwrites worldBounds
     * as a side effect.
     */
    final boolean collidesWith(int rectX, int rectY, int rectW, int rectH) {
        this.computeBounds(this.frameId, this.posX, this.posY, 0);
        return Data.rectsOverlap(rectX, rectY, rectW, rectH, this.worldBounds[0], this.worldBounds[1], this.worldBounds[2], this.worldBounds[3]);
    }

    /**
     * Only one key counts per call, checked in the order up, down, left, right, so holding up and
     * left moves up.
     */
    final void handleInput() {
        int direction = -1;
        if (Data.isAnyKeyHeld(KEY_UP)) {
            direction = 2;
        } else if (Data.isAnyKeyHeld(KEY_DOWN)) {
            direction = 4;
        } else if (Data.isAnyKeyHeld(KEY_LEFT)) {
            direction = 8;
        } else if (Data.isAnyKeyHeld(KEY_RIGHT)) {
            direction = 16;
        }

        if (direction != -1) {
            int moveDir = 0;
            // Converts the key code into moveWithCollision's direction numbering: 0 up, 1 right, 2
            // down, 3 left.
            switch (direction) {
                case 2:
                    moveDir = 0;
                    break;
                case 4:
                    moveDir = 2;
                    break;
                case 8:
                    moveDir = 3;
                    break;
                case 16:
                    moveDir = 1;
            }

            // States[5] at 10 or more doubles the step from 6 to 12, and moveWithCollision then
            // skips collision.
            this.moveWithCollision(moveDir, this.states[5] >= 10 ? 12 : 6, true);
        } else {
            // With no key held, a walk animation 4–7 becomes the idle animation 0–3 facing the
            // same way.
            if (this.animState >= 4 && this.animState <= 7) {
                this.playState(this.animState - 4);
                this.prevAnimState = this.animState - 4;
                this.looping = true;
            }

            // Animations 19–22 return to idle only once they have finished, so a one-shot action
            // isn't cut short when the key is released.
            if (this.animState >= 19 && this.animState <= 22 && this.animDone) {
                this.playState(this.animState - 19);
                this.looping = true;
            }
        }
    }

    /**
     * Order matters: movement may change animState before advanceFrame reads it, and the bubble is
     * positioned from the position just updated.
     */
    final void tick() {
        this.updateState();
        this.advanceFrame();
        this.updateBubble();
        // Runs only while states[6] is 1; when states[9] reaches 0, states[1] is set back to 1,
        // which lets patrol and encounter logic run again.
        if (this.states[6] == 1 && this.states[9] != 0) {
            --this.states[9];
            if (this.states[9] <= 0) {
                this.states[1] = 1;
            }
        }

    }

    /**
     * Side 0 patrols horizontally and side 1 vertically; any other side only sets the mode and
     * timer. Only the velocity on the patrol axis is set.
     */
    public final void startPatrol(int side, int span) {
        this.states[0] = 3;
        this.stateTimer = Data.randomBetween(30, 60);
        if (side == 0) {
            this.velX = 6;
            // The range spans span * 6 either side of the start, e.g. posX 100 and span 4 give 76
            // to 124.
            this.rangeMin = (short)(this.posX - span * 6);
            this.rangeMax = (short)(this.posX + span * 6);
            this.animState = 5;
        } else if (side == 1) {
            this.velY = 6;
            this.rangeMin = (short)(this.posY - span * 6);
            this.rangeMax = (short)(this.posY + span * 6);
            this.animState = 6;
        }

    }

    /**
     * Each axis moves by its velocity but is clamped at the target, e.g. posX 10, velX 6 and
     * targetX 14 stop at 14. The clamp side follows the velocity's sign, so a velocity pointing
     * away from the target jumps straight to it, and a zero velocity below the target doesn't
     * move.
     */
    private void moveTowardTarget() {
        if (this.velX >= 0) {
            this.posX = (short)Math.min(this.targetX, this.posX + this.velX);
        } else {
            this.posX = (short)Math.max(this.targetX, this.posX + this.velX);
        }

        if (this.velY >= 0) {
            this.posY = (short)Math.min(this.targetY, this.posY + this.velY);
        } else {
            this.posY = (short)Math.max(this.targetY, this.posY + this.velY);
        }

    }

    /**
     * Moves one step of distance in direction 0 up, 1 right, 2 down or 3 left, shortening it where
     * the map blocks. It then picks the walk animation and can slide the leftover distance
     * sideways once.
     */
    private void moveWithCollision(int direction, int distance, boolean checkCollision) {
        int remaining = distance;
        int newX = this.posX;
        int newY = this.posY;
        int hitType = 0;
        int probeX = -1;
        int probeY = -1;
        int maxSteps = 0;
        int newAnim = 0;
        // The probe is the leading edge of localBounds pushed out by the full distance; if that
        // point is out of the map the call returns before moving or changing animation.
        switch (direction) {
            case 0 -> {
                maxSteps = Data.divideRoundUp(this.localBounds[3], 16);
                probeX = this.posX + this.localBounds[0];
                probeY = this.posY + this.localBounds[1] - distance;
            }
            case 1 -> {
                maxSteps = Data.divideRoundUp(this.localBounds[2], 16);
                probeX = this.posX + this.localBounds[0] + distance + this.localBounds[2];
                probeY = this.posY + this.localBounds[1];
            }
            case 2 -> {
                maxSteps = Data.divideRoundUp(this.localBounds[3], 16);
                probeX = this.posX + this.localBounds[0];
                probeY = this.posY + this.localBounds[1] + distance + this.localBounds[3];
            }
            case 3 -> {
                maxSteps = Data.divideRoundUp(this.localBounds[2], 16);
                probeX = this.posX + this.localBounds[0] - distance;
                probeY = this.posY + this.localBounds[1];
            }
        }

        if (Data.isOutOfBounds(probeX, probeY)) {
            return;
        }

        int blockDist = Integer.MAX_VALUE;
        // Collision applies only below speed level 10. A non-negative blocking offset takes
        // priority and moves the sprite by that offset instead of sampling the edge.
        if (this.states[5] < 10) {
            if ((blockDist = Data.findBlockingOffset(this.posX + this.localBounds[0], this.posY + this.localBounds[1], this.localBounds[2], this.localBounds[3], direction, distance)) >= 0) {
                hitType = 2;
            } else {
                // Samples the leading edge every 16 pixels, clamped to its last pixel, e.g. with
                // maxSteps 3 and a box height of 20 a rightward move checks y offsets 0, 16, 19
                // and 19.
                for (int step = 0; step <= maxSteps; ++step) {
                    int hit;
                    switch (direction) {
                        case 0 -> {
                            // A hit counts only if it is under 6 and shorter than the distance
                            // left so far, so the nearest close obstacle wins over the samples.
                            if ((hit = Data.calcEdgeOffset(this.posX + Math.min(step * 16, this.localBounds[2] - 1) + this.localBounds[0], this.posY + this.localBounds[1], direction, distance)) < 6 && hit < remaining) {
                                hitType = 1;
                                remaining = hit;
                            }

                            newY = this.posY - remaining;
                        }
                        case 1 -> {
                            if ((hit = Data.calcEdgeOffset(this.posX + this.localBounds[0] + this.localBounds[2], this.posY + Math.min(step * 16, this.localBounds[3] - 1) + this.localBounds[1], direction, distance)) < 6 && hit < remaining) {
                                hitType = 1;
                                remaining = hit;
                            }

                            newX = this.posX + remaining;
                        }
                        case 2 -> {
                            if ((hit = Data.calcEdgeOffset(this.posX + Math.min(step * 16, this.localBounds[2] - 1) + this.localBounds[0], this.posY + this.localBounds[1] + this.localBounds[3], direction, distance)) < 6 && hit < remaining) {
                                hitType = 1;
                                remaining = hit;
                            }

                            newY = this.posY + remaining;
                        }
                        case 3 -> {
                            if ((hit = Data.calcEdgeOffset(this.posX + this.localBounds[0], this.posY + Math.min(step * 16, this.localBounds[3] - 1) + this.localBounds[1], direction, distance)) < 6 && hit < remaining) {
                                hitType = 1;
                                remaining = hit;
                            }

                            newX = this.posX - remaining;
                        }
                    }
                }
            }
        } else {
            // At speed level 10 or more the full distance is applied with no map test.
            switch (direction) {
                case 0 -> {
                    newY = this.posY - distance;
                }
                case 1 -> {
                    newX = this.posX + distance;
                }
                case 2 -> {
                    newY = this.posY + distance;
                }
                case 3 -> {
                    newX = this.posX - distance;
                }
            }
        }

        // Cases 0 and 1 take the computed position; case 2 moves by blockDist from the current
        // position, leaving remaining unchanged, so no slide follows.
        switch (hitType) {
            case 0, 1 -> {
                this.posX = (short)newX;
                this.posY = (short)newY;
            }
            case 2 -> {
                switch (direction) {
                    case 0 -> {
                        this.posY -= blockDist;
                    }
                    case 1 -> {
                        this.posX += blockDist;
                    }
                    case 2 -> {
                        this.posY += blockDist;
                    }
                    case 3 -> {
                        this.posX -= blockDist;
                    }
                }
            }
        }

        // Walk animations are 4 up, 5 right, 6 down and 7 left, and the speed level at 10 or more
        // shifts them to 8–11.
        switch (direction) {
            case 0 -> {
                newAnim = 4;
            }
            case 1 -> {
                newAnim = 5;
            }
            case 2 -> {
                newAnim = 6;
            }
            case 3 -> {
                newAnim = 7;
            }
        }

        if (this.states[5] >= 10) {
            newAnim += 4;
        }

        // Restarting only on a change of animation keeps the current frame from resetting every
        // tick, and passing frameIndex keeps the cycle's phase.
        if (newAnim != this.prevAnimState) {
            this.restartAnim(newAnim, this.frameIndex);
            this.prevAnimState = newAnim;
        }

        // If a hit shortened the move, the rest goes in the direction Data.nextDirection picks.
        // checkCollision is false there, so this recursion is at most one level deep.
        if (remaining != distance && checkCollision) {
            this.moveWithCollision(Data.nextDirection(this.posX + this.localBounds[0], this.posY + this.localBounds[1], this.localBounds[2], this.localBounds[3], direction), distance - remaining, false);
        }

    }

    /**
     * Each case is one movement mode chosen by states[0]; modes 1 and 2 fall back to mode 0 with
     * zero velocity once they arrive.
     */
    private void updateState() {
        switch (this.states[0]) {
            case 0 -> {
                // Position is advanced with the old velocity before acceleration is added.
                this.posX = (short)(this.posX + this.velX);
                this.posY = (short)(this.posY + this.velY);
                this.velX = (short)(this.velX + this.accX);
                this.velY = (short)(this.velY + this.accY);
            }
            // When the last waypoint is reached the path is cleared and motion stopped so the
            // sprite rests in mode 0.
            case 1 -> {
                if (this.followPath()) {
                    this.pathDone = true;
                    this.states[0] = 0;
                    this.waypointCount = 0;
                    this.waypointIndex = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accX = 0;
                    this.accY = 0;
                }
            }
            case 2 -> {
                if (this.velX >= 0) {
                    this.posX = (short)Math.min(this.targetX, this.posX + this.velX);
                } else {
                    this.posX = (short)Math.max(this.targetX, this.posX + this.velX);
                }

                if (this.velY >= 0) {
                    this.posY = (short)Math.min(this.targetY, this.posY + this.velY);
                } else {
                    this.posY = (short)Math.max(this.targetY, this.posY + this.velY);
                }

                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.states[0] = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accX = 0;
                    this.accY = 0;
                    // For types 0–5, arriving turns a walk animation into idle: 2 + (animState -
                    // 6) equals animState - 4 for 4–7, and 8–11 map to 0–3.
                    if (this.typeId >= 0 && this.typeId <= 5) {
                        if (this.animState >= 4 && this.animState <= 7) {
                            this.playState(2 + (this.animState - 6));
                        } else if (this.animState >= 8 && this.animState <= 11) {
                            this.playState(this.animState - 8);
                        }
                    }
                }
            }
            case 3 -> {
                // Patrolling stops entirely while states[1] isn't 1 or while Data.mode is 1.
                if (this.states[1] != 1 || Data.mode == 1) {
                    return;
                }

                int newX = this.posX;
                int newY = this.posY;
                if (!this.blocked) {
                    if (this.stateTimer > 0) {
                        // animState is used as the heading: 4 up, 5 right, 6 down, 7 left.
                        // Reaching a range end only flips the heading that tick, and the flip
                        // writes animState without calling playState, so the frame data isn't
                        // reloaded.
                        switch (this.animState) {
                            case 4 -> {
                                if (this.posY > this.rangeMin) {
                                    newY -= this.velY;
                                } else {
                                    this.animState = 6;
                                }
                            }
                            case 5 -> {
                                if (this.posX < this.rangeMax) {
                                    newX += this.velX;
                                } else {
                                    this.animState = 7;
                                }
                            }
                            case 6 -> {
                                if (this.posY < this.rangeMax) {
                                    newY += this.velY;
                                } else {
                                    this.animState = 4;
                                }
                            }
                            case 7 -> {
                                if (this.posX > this.rangeMin) {
                                    newX -= this.velX;
                                } else {
                                    this.animState = 5;
                                }
                            }
                        }

                        --this.stateTimer;
                    } else if (this.stateTimer > -10) {
                        if (this.stateTimer == 0 && this.animState >= 4) {
                            this.animState -= 4;
                        }

                        --this.stateTimer;
                    } else {
                        if (this.animState < 4) {
                            this.animState += 4;
                        }

                        this.stateTimer = Data.randomBetween(30, 60);
                    }
                }

                // The candidate position is tested against Data.mapSprites[0]'s box; on overlap
                // the sprite stays put and blocked is set, so next tick only rechecks until the
                // way is clear.
                if (Data.rectsOverlap(newX + this.localBounds[0], newY + this.localBounds[1], this.localBounds[2], this.localBounds[3], Data.mapSprites[0].posX + Data.mapSprites[0].localBounds[0], Data.mapSprites[0].posY + Data.mapSprites[0].localBounds[1], Data.mapSprites[0].localBounds[2], Data.mapSprites[0].localBounds[3])) {
                    this.blocked = true;
                } else {
                    this.blocked = false;
                    this.posX = (short)newX;
                    this.posY = (short)newY;
                }
            }
            case 4 -> {
                // The sprite wanders unless a hero exists below speed level 10 and lies strictly
                // within 50 pixels on both axes of the sprite.
                if (Data.hero == null || Data.hero.states[5] >= 10 || Data.hero.posX <= this.posX - 50 || Data.hero.posX >= this.posX + 50 || Data.hero.posY <= this.posY - 50 || Data.hero.posY >= this.posY + 50) {
                    this.moveTowardTarget();
                    if (this.posX == this.targetX && this.posY == this.targetY) {
                        do {
                            // Retries until the new point lies within 16 pixels, squared distance
                            // below 256, of the current position or of home, both picked within 32
                            // of home.
                            int nx = this.homeX + Data.randomBetween(-32, 32);
                            int ny = this.homeY + Data.randomBetween(-32, 32);
                            int dist = Data.squaredDistance(nx, ny, this.posX, this.posY);
                            int homeDist = Data.squaredDistance(nx, ny, this.homeX, this.homeY);
                            if (dist < 256 || homeDist < 256) {
                                int steps = Data.randomBetween(4, 8);
                                this.targetX = nx;
                                this.targetY = ny;
                                // The step is split into 4 to 8 parts, e.g. a target 20 pixels
                                // right with 5 steps gives velX 4.
                                this.velX = (short)Data.divideRoundUp(this.targetX - this.posX, steps);
                                this.velY = (short)Data.divideRoundUp(this.targetY - this.posY, steps);
                                this.accX = 0;
                                this.accY = 0;
                                return;
                            }
                        } while(true);
                    }
                } else {
                    // Chasing moves 2 pixels per axis per tick toward the hero.
                    if (this.posX != Data.hero.posX) {
                        this.posX = (short)(this.posX + (Data.hero.posX - this.posX > 0 ? 2 : -2));
                    }

                    if (this.posY != Data.hero.posY) {
                        this.posY = (short)(this.posY + (Data.hero.posY - this.posY > 0 ? 2 : -2));
                    }

                    // An encounter needs states[1] at 1 and overlapping boxes; at least one pair
                    // must have been added with addPatrolPoint, since chosen starts at patrolCount
                    // - 1.
                    if (this.states[1] == 1 && Data.hero.states[5] < 10 && Data.rectsOverlap(this.posX + this.localBounds[0], this.posY + this.localBounds[1], this.localBounds[2], this.localBounds[3], Data.hero.posX + Data.hero.localBounds[0], Data.hero.posY + Data.hero.localBounds[1], Data.hero.localBounds[2], Data.hero.localBounds[3])) {
                        int total = 0;

                        // Weighted pick over the pairs' second values, e.g. weights 3 and 5 give
                        // total 8; a pick of 4 leaves 1 after the first and -4 after the second,
                        // so index 1 is chosen.
                        for(int k = 0; k < this.patrolCount; ++k) {
                            total += this.patrolPoints[k * 2 + 1];
                        }

                        int pick = Data.randomBetween(0, total);
                        int chosen = this.patrolCount - 1;

                        for(int j = 0; j < this.patrolCount; ++j) {
                            if ((pick -= this.patrolPoints[j * 2 + 1]) <= 0) {
                                chosen = j;
                                break;
                            }
                        }

                        // Only the first overlap before a battle is pending records the encounter
                        // value and disables this sprite, arming the states[9] countdown from
                        // states[8].
                        if (!Data.battlePending) {
                            Data.lastEncounter = this.patrolPoints[chosen * 2];
                            this.states[1] = 0;
                            this.states[9] = this.states[8];
                        }

                        Data.battlePending = true;
                    }
                }
            }
            // Moves toward the target with the clamped step of moveTowardTarget.
            case 5 -> {
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    Data.randomBetween(0, 2);
                }

                this.moveTowardTarget();
            }
        }

    }

    /**
     * While states[10] is positive the bubble follows 32 pixels above the sprite and animates; the
     * counter drops by one per tick, so it sets how many ticks it shows.
     */
    private void updateBubble() {
        if (this.states[10] > 0 && null != this.bubble) {
            this.bubble.setPosition(this.posX, this.posY - 32);
            this.bubble.tick();
            --this.states[10];
        }

    }

    /**
     * Uses the same condition as updateBubble, so the bubble is drawn only while it is still
     * counting down.
     */
    final void drawBubble(Graphics graphics, int cameraX, int cameraY) {
        if (this.states[10] > 0 && null != this.bubble) {
            this.bubble.drawAt(graphics, cameraX, cameraY);
        }

    }

    /**
     * A finished or typeless sprite keeps its frame; otherwise frameTicks counts down and the step
     * advances when it reaches 0.
     */
    final void advanceFrame() {
        if (this.typeId != -1 && !this.animDone) {
            --this.frameTicks;
            if (this.frameTicks > 0) {
                return;
            }

            ++this.frameIndex;
            short animBase = animStart[this.typeId][this.animState];
            int frameCount = animStart[this.typeId][this.animState + 1] - animBase;
            // Past the last step a looping animation wraps to 0, while a one-shot one sets
            // animDone and keeps showing its last frame, with frameIndex left at the step count.
            if (this.frameIndex >= frameCount) {
                if (!this.looping) {
                    this.animDone = true;
                    return;
                }

                this.frameIndex = 0;
            }

            // Same table reads as startAnim, so a step's frame, duration and offset always come
            // from one index.
            this.frameId = frameIds[this.typeId][animBase + this.frameIndex] & 0xFF;
            this.frameTicks = frameTimes[this.typeId][animBase + this.frameIndex] & 0xFF;
            this.offsetX = frameOffsets[this.typeId][animBase + this.frameIndex << 1];
            this.offsetY = frameOffsets[this.typeId][(animBase + this.frameIndex << 1) + 1];
        }

    }

    /**
     * Each part takes four bytes, so the count is the group's byte span shifted right by 2.
     */
    private int getPartCount(int group) {
        short start = partStart[this.typeId][group];
        return partStart[this.typeId][group + 1] - start >> 2;
    }

    /**
     * Does nothing in drawMode 0. In mode 1 the source region is trimmed to the cached image size
     * before drawRegion, since drawRegion rejects regions that extend past the image.
     */
    final void drawFrame(Graphics graphics, int frame, int baseX, int baseY, int transform) {
        switch (this.drawMode) {
            case 0:
                return;
            case 1:
                byte[] regionBytes = frameRegions[this.typeId];
                int regionOffset = frame << 2;
                int srcX = regionBytes[regionOffset + 1] & 255;
                int srcY = regionBytes[regionOffset] & 255;
                int srcW = regionBytes[regionOffset + 2] & 255;
                int srcH = regionBytes[regionOffset + 3] & 255;
                // E.g. an image 100 wide with srcX 90 and srcW 20 trims srcW to 10; a region fully
                // outside gives a width of 0 or less and is skipped.
                if (srcX + srcW > this.imageWidth) {
                    srcW = this.imageWidth - srcX;
                }

                if (srcY + srcH > this.imageHeight) {
                    srcH = this.imageHeight - srcY;
                }

                if (srcW > 0 && srcH > 0) {
                    graphics.drawRegion(this.image, srcX, srcY, srcW, srcH, transform, baseX, baseY, Graphics.TOP | Graphics.LEFT);
                }

                // Restores the full 176 by 220 clip after every region.
                graphics.setClip(0, 0, 176, 220);
            default:
        }
    }

    /**
     * Writes the part's x offset and y offset, both signed, into dest[0] and dest[1], then the
     * width and height of the part's frame region into dest[2] and dest[3].
     */
    private void fillPartRect(short[] dest, int partIndex, int group) {
        byte[] partBytes = partOffsets[this.typeId];
        int offset = partStart[this.typeId][group] + partIndex * 4;
        byte frameByte = partBytes[offset];
        byte[] regionBytes = frameRegions[this.typeId];
        dest[0] = partBytes[offset + 2];
        dest[1] = partBytes[offset + 1];
        int regionOffset = frameByte * 4;
        dest[2] = regionBytes[regionOffset + 2];
        dest[3] = regionBytes[regionOffset + 3];
    }

    /**
     * Unions the boxes of all parts in a group and turns the result into world coordinates,
     * mirrored by flags bit 1 and bit 2; an empty group leaves all four values at 0.
     */
    private void computeBounds(int group, int baseX, int baseY, int flags) {
        int partCount = this.getPartCount(group);
        this.worldBounds[3] = 0;
        this.worldBounds[2] = 0;
        this.worldBounds[1] = 0;
        this.worldBounds[0] = 0;
        if (partCount <= 0) {
            return;
        }

        // The union starts at a zero-size box at the origin, so the origin is always inside. E.g.
        // parts (-8,-16,16,16) and (4,-4,8,8) give min (-8,-16) and size 20 by 20.
        int minX = 0;
        int minY = 0;
        int width = 0;
        int height = 0;

        for(int partIndex = 0; partIndex < partCount; ++partIndex) {
            this.fillPartRect(this.worldBounds, partIndex, group);
            int newMinX = Math.min(minX, this.worldBounds[0]);
            int newMinY = Math.min(minY, this.worldBounds[1]);
            int newWidth = Math.max(minX + width, this.worldBounds[0] + this.worldBounds[2]) - newMinX;
            int newHeight = Math.max(minY + height, this.worldBounds[1] + this.worldBounds[3]) - newMinY;
            minX = newMinX;
            minY = newMinY;
            width = newWidth;
            height = newHeight;
        }

        // Mirroring measures from the far edge, e.g. minX -8 and width 20 mirrored at baseX place
        // the box at baseX - 12.
        int originX = (flags & 1) != 0 ? baseX - (minX + width) : baseX + minX;
        int originY = (flags & 2) != 0 ? baseY - (minY + height) : baseY + minY;
        this.worldBounds[0] = (short)originX;
        this.worldBounds[1] = (short)originY;
        this.worldBounds[2] = (short)width;
        this.worldBounds[3] = (short)height;
    }

    /**
     * Draws a part group at a given screen position with flipFlags applied; unlike drawAt it takes
     * no camera and makes no bit 4 adjustment.
     */
    final void drawParts(Graphics graphics, int baseX, int baseY, int group) {
        byte[] partBytes = partOffsets[this.typeId];
        short start = partStart[this.typeId][group];
        short end = partStart[this.typeId][group + 1];

        for(int offset = start; offset < end; offset += 4) {
            int frameNo = partBytes[offset] & 255;
            int flip = partBytes[offset + 3] & 255;
            int x0 = baseX + this.offsetX;
            int y0 = baseY + this.offsetY;
            int px;
            // Mirroring negates the part's offset and toggles its flip bit, so mirroring an
            // already mirrored part draws it unmirrored.
            if ((this.flipFlags & 1) != 0) {
                px = x0 - partBytes[offset + 2];
                flip ^= 1;
            } else {
                px = x0 + partBytes[offset + 2];
            }

            int py;
            if ((this.flipFlags & 2) != 0) {
                py = y0 - partBytes[offset + 1];
                flip ^= 2;
            } else {
                py = y0 + partBytes[offset + 1];
            }

            // Bit 1 maps to a horizontal mirror, bit 2 to a vertical flip, which
            // TRANS_MIRROR_ROT180 produces, and both to a 180 degree turn; any other value draws
            // untransformed.
            int transform;
            switch (flip) {
                case 1:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                    break;
                case 2:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 3:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                    break;
                default:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
            }

            if (this.drawMode != 0) {
                this.drawFrame(graphics, frameNo, px, py, transform);
            }
        }

        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Draws the current frame's parts relative to the camera; hiddenFlags bit 1 or a drawMode
     * other than 1 skips drawing.
     */
    final void drawAt(Graphics graphics, int cameraX, int cameraY) {
        if ((this.hiddenFlags & 1) != 0) {
            return;
        }

        int localX = this.posX - cameraX;
        int localY = this.posY - cameraY;
        Image img = null;
        switch (this.drawMode) {
            case 1:
                img = this.image;
                break;
            default:
        }

        if (img == null) {
            return;
        }
        // The image size is refreshed on every draw, so clipping follows a replaced image even if
        // setImage wasn't used.
        this.imageWidth = img.getWidth();
        this.imageHeight = img.getHeight();
        int srcX = 0;
        int srcY = 0;
        int regionW = 0;
        int regionH = 0;
        byte[] partBytes = partOffsets[this.typeId];
        short start = partStart[this.typeId][this.frameId];
        short end = partStart[this.typeId][this.frameId + 1];
        byte[] regionBytes = frameRegions[this.typeId];

        for(int offset = start; offset < end; offset += 4) {
            int frameNo = partBytes[offset] & 255;
            int flip = partBytes[offset + 3] & 255;
            int regionOffset;
            switch (this.drawMode) {
                case 1:
                    regionOffset = frameNo << 2;
                    srcY = regionBytes[regionOffset] & 255;
                    srcX = regionBytes[regionOffset + 1] & 255;
                    regionW = regionBytes[regionOffset + 2] & 255;
                    regionH = regionBytes[regionOffset + 3] & 255;
                    break;
                default:
            }

            int baseX = localX + this.offsetX;
            int baseY = localY + this.offsetY;
            // Here py carries the x coordinate and px the y coordinate, and they are passed in
            // that order as drawFrame's baseX and baseY.
            int py;
            if ((this.flipFlags & 1) != 0) {
                py = baseX - partBytes[offset + 2];
                flip ^= 1;
            } else {
                py = baseX + partBytes[offset + 2];
            }

            int px;
            if ((this.flipFlags & 2) != 0) {
                px = baseY - partBytes[offset + 1];
                flip ^= 2;
            } else {
                px = baseY + partBytes[offset + 1];
            }

            // With flip bit 4 set, x moves left by the region height unless mirrored, and y moves
            // up by the region width when bit 2 is set; the transform switch below draws such
            // values untransformed.
            if ((flip & 4) != 0) {
                if ((flip & 1) == 0) {
                    py -= regionH;
                }

                if ((flip & 2) != 0) {
                    px -= regionW;
                }
            }

            int transform;
            switch (flip) {
                case 1:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                    break;
                case 2:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 3:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                    break;
                default:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
            }

            // These trimmed sizes only decide whether to draw, since drawFrame reads the region
            // bytes again and trims them itself.
            switch (this.drawMode) {
                case 1:
                    if (srcX + regionW > this.imageWidth) {
                        regionW = this.imageWidth - srcX;
                    }

                    if (srcY + regionH > this.imageHeight) {
                        regionH = this.imageHeight - srcY;
                    }

                    if (regionW > 0 && regionH > 0) {
                        this.drawFrame(graphics, frameNo, py, px, transform);
                    }
                    break;
                default:
            }
        }

    }

    /**
     * Looks for the key, then follows each item's link in column 9 of Data.itemTable until a
     * negative value, e.g. 5 links to 7, and 7 with -1 ends the search. The chain must reach a
     * negative entry or the loop never ends.
     */
    final boolean hasItem(int index) {
        if (this.bag.findByKey(index) == null) {
            while(Data.itemTable[index][9] >= 0) {
                index = Data.itemTable[index][9];
                if (this.bag.findByKey(index) != null) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Each waypoint is relative to the previous one, or to the current position for the first,
     * e.g. from (100,50) adding right 30 then down 10 gives (130,50) and (130,60).
     */
    final void addWaypoint(byte direction, short distance) {
        short wx;
        short wy;
        if (this.waypointCount == 0) {
            wx = this.posX;
            wy = this.posY;
        } else {
            wx = this.waypoints[(this.waypointCount - 1) * 2];
            wy = this.waypoints[(this.waypointCount - 1) * 2 + 1];
        }

        // Points past the 32nd are dropped silently, and a direction outside 0–3 stores a copy of
        // the previous point.
        if (this.waypointCount < 32) {
            switch (direction) {
                case 0:
                    wy -= distance;
                    break;
                case 1:
                    wx += distance;
                    break;
                case 2:
                    wy += distance;
                    break;
                case 3:
                    wx -= distance;
            }

            this.waypoints[this.waypointCount * 2] = wx;
            this.waypoints[this.waypointCount * 2 + 1] = wy;
            ++this.waypointCount;
        }

    }

    /**
     * Returns true once the sprite stands on the last waypoint; otherwise it steps 6 pixels per
     * axis toward the current one and keeps the walk animation facing it.
     */
    private boolean followPath() {
        if (this.pathDone) {
            return true;
        } else {
            short wx = this.waypoints[this.waypointIndex * 2];
            short wy = this.waypoints[this.waypointIndex * 2 + 1];
            this.targetX = wx;
            this.targetY = wy;
            // A velocity of 6 on an already aligned axis is harmless, because the clamp in
            // moveTowardTarget holds the coordinate at the target.
            if (wx >= this.posX) {
                this.velX = 6;
            } else {
                this.velX = -6;
            }

            if (wy >= this.posY) {
                this.velY = 6;
            } else {
                this.velY = -6;
            }

            this.moveTowardTarget();
            // On the final waypoint a walk animation 4–7 becomes idle 0–3 before returning, so the
            // sprite stops facing the way it walked.
            if (this.posX == wx && this.posY == wy) {
                ++this.waypointIndex;
                if (this.waypointIndex >= this.waypointCount) {
                    if (this.animState >= 4 && this.animState <= 7) {
                        int startDir = this.animState - 4;
                        this.playState(startDir);
                        this.prevAnimState = startDir;
                    }

                    return true;
                }
            }

            // The heading becomes a walk animation 4–7, or 8–11 at speed level 10 or more. Only
            // 4–7 keep their frame phase on turning; any other animation restarts from step 0.
            int heading = Data.directionTo(this.posX, this.posY, wx, wy);
            heading += 4;
            if (this.states[5] >= 10) {
                heading += 4;
            }

            if (this.animState != heading) {
                if (this.animState >= 4 && this.animState <= 7) {
                    this.restartAnim(heading, this.frameIndex);
                } else {
                    this.playState(heading);
                }
            }

            return false;
        }
    }

    /**
     * Pairs are appended in call order; the chase code in updateState reads each pair's first
     * value as an encounter value and its second as a weight.
     */
    final void addPatrolPoint(int pointX, int pointY) {
        if (null == this.patrolPoints) {
            this.patrolPoints = new int[6];
        }

        // Storage starts at three pairs and grows by two whenever full, e.g. the fourth pair finds
        // length 6 and grows it to 10.
        if (this.patrolPoints.length <= this.patrolCount * 2) {
            int[] grown = new int[this.patrolPoints.length + 4];

            for(int k = 0; k < this.patrolPoints.length; ++k) {
                grown[k] = this.patrolPoints[k];
            }

            this.patrolPoints = grown;
        }

        this.patrolPoints[this.patrolCount * 2] = pointX;
        this.patrolPoints[this.patrolCount * 2 + 1] = pointY;
        ++this.patrolCount;
    }

    /**
     * Rebuilds the derived effect values 2–25 from the active sources 26–43, then turns 9–16 into
     * percentages of levelStats.
     */
    final void applyEffects() {
        int result = -1;

        int effectId;
        // Clearing first means a derived value lasts only while some active source still writes
        // it.
        for(effectId = 2; effectId <= 25; ++effectId) {
            this.effects[effectId] = 0;
        }

        // Each positive source writes up to four (target, value) pairs from Data.effectTable; a
        // later source overwrites an earlier one aimed at the same target.
        for(effectId = 26; effectId <= 43; ++effectId) {
            if (this.effects[effectId] > 0) {
                for(int slot = 0; slot <= 6; slot += 2) {
                    int targetId;
                    if ((targetId = Data.effectTable[effectId][slot]) > 0) {
                        this.effects[targetId] = Data.effectTable[effectId][slot + 1];
                    }
                }
            }
        }

        // Each percentage uses integer division, e.g. levelStats[3] of 200 and effects[9] of 15
        // give 30; case 20 instead sets bit 2 of levelStats[27], and 17–19 keep their raw value.
        for(effectId = 9; effectId <= 20; ++effectId) {
            if (this.effects[effectId] != 0) {
                switch (effectId) {
                    case 9:
                        result = this.levelStats[3] * this.effects[effectId] / 100;
                        break;
                    case 10:
                        result = this.levelStats[3] * this.effects[effectId] / 100;
                        break;
                    case 11:
                        result = this.levelStats[5] * this.effects[effectId] / 100;
                        break;
                    case 12:
                        result = this.levelStats[9] * this.effects[effectId] / 100;
                        break;
                    case 13:
                        result = this.levelStats[10] * this.effects[effectId] / 100;
                        break;
                    case 14:
                        result = this.levelStats[7] * this.effects[effectId] / 100;
                        break;
                    case 15:
                        result = this.levelStats[11] * this.effects[effectId] / 100;
                        break;
                    case 16:
                        result = this.levelStats[8] * this.effects[effectId] / 100;
                        break;
                    case 20:
                        this.levelStats[27] |= 2;
                        break;
                    default:
                        result = this.effects[effectId];
                }

                this.effects[effectId] = result;
            }
        }

    }

    /**
     * Each positive source counts down one per call, so a source set to n stays active for n
     * calls, and the derived values are rebuilt right after.
     */
    final void decayEffects() {
        for(int effectId = 26; effectId <= 43; ++effectId) {
            if (this.effects[effectId] > 0) {
                --this.effects[effectId];
            }
        }

        this.applyEffects();
    }
}
