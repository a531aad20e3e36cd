import javax.microedition.lcdui.Graphics;

/**
 * Something drawn on the court: a player, the ball, the two ball ghosts, the impact mark, the
 * sparks and the message sprite. It holds a world position (x across the court with the net at
 * x = 0, y the height, z the depth, all in 1/128 pixel), the screen point projected from it, and
 * the animation it plays from sheet GameCanvas.actorSheets[sheetIndex].
 */
class Marker {
    /**
     * The Graphics of the last draw call. drawActor gets no Graphics of its own (the replay calls
     * it with the part and frame only), so it draws on this one.
     */
    static Graphics lastGraphics;

    /** The slot in actorSlots: 0 to 3 for the players, 4 the ball, 5 to 7 the markers, -1 none. */
    int index;
    /** Index into GameCanvas.actorSheets; negative means the marker is never drawn. */
    int sheetIndex;

    int x;
    int y;
    int z;

    /** Screen point of (x, y, z), refreshed by update() and setPosition(). */
    int[] screenPos = new int[2];
    /** Screen y of the point under the marker on the floor (y 0). */
    int shadowY;

    /** The animation (a region of the sheet) being played; -1 hides the marker. */
    int animation = -1;
    /** Frame within the animation and the ticks already spent on it. */
    int frame;
    int frameTick;
    /** Frame to loop back to at the end; negative plays once and holds the last frame. */
    int loopFrame;
    /** True once a play-once animation has shown its last frame. */
    boolean animationDone;
    /** When set, a finished play-once animation hides the marker instead of holding. */
    boolean hideWhenDone;

    /** 1 draws the sprite mirrored. */
    int facing;
    int palette;
    /** Set by the tutorial: the match update skips control and physics of a frozen marker. */
    boolean frozen;
    /** A highlighted marker blinks: it is drawn on even frames only. */
    boolean highlighted;
    int spin;

    private static final int[] point = new int[2];

    Marker(int index, int sheetIndex) {
        this.index = index;
        this.sheetIndex = sheetIndex;
    }

    /**
     * The sheet this marker draws from, or null when there is none (sheet 6 is left null by the
     * loader).
     */
    final Sprite sheet() {
        if (sheetIndex < 0 || GameCanvas.actorSheets == null || sheetIndex >= GameCanvas.actorSheets.length) {
            return null;
        }
        return GameCanvas.actorSheets[sheetIndex];
    }

    void setPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        project();
    }

    /**
     * Projects the world position to screenPos and the floor point below it to shadowY, through
     * the camera.
     */
    final void project() {
        GameCanvas.projectPoint(screenPos, x, y, z);
        GameCanvas.offsetByCamera(screenPos);
        GameCanvas.projectPoint(point, x, 0, z);
        GameCanvas.offsetByCamera(point);
        shadowY = point[1];
    }

    /**
     * Called every tick (the ball up to three times), so it only refreshes the screen point.
     * Plain markers step their animation when drawn.
     */
    void update() {
        project();
    }

    /** Shows animation anim, looping from frame 0, unless it is already playing; -1 hides. */
    void playAnimation(int anim) {
        if (anim != animation || anim < 0) {
            setAnimation(anim, 0);
        }
    }

    /**
     * Starts animation anim from its first frame. loopFrame >= 0 loops back to that frame at the
     * end; a negative loopFrame plays once, holds the last frame and sets animationDone.
     */
    void setAnimation(int anim, int loopFrame) {
        animation = anim;
        this.loopFrame = loopFrame;
        frame = 0;
        frameTick = 0;
        animationDone = anim < 0;
        hideWhenDone = false;
    }

    /** Number of frames the animation plays; subclasses may run longer than the sheet. */
    int frameCount() {
        return sheetFrames();
    }

    /** Number of frames of the current animation in the sheet, at least 1. */
    final int sheetFrames() {
        Sprite s = sheet();
        if (s == null || animation < 0) {
            return 1;
        }
        try {
            int n = s.getRegionFrameCount(animation);
            return n > 0 ? n : 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** Ticks the current frame lasts; 0 and 1 both mean one tick, as in Sprite. */
    int frameDuration() {
        Sprite s = sheet();
        if (s == null || animation < 0 || frame >= sheetFrames()) {
            return 1;
        }
        try {
            return s.getFrameDuration(animation, frame);
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** Plays one tick of the animation. */
    void advance() {
        if (animation < 0 || animationDone) {
            return;
        }
        if (++frameTick >= frameDuration()) {
            frameTick = 0;
            frame++;
        }
        int count = frameCount();
        if (frame >= count) {
            frameTick = 0;
            if (loopFrame < 0) {
                frame = count - 1;
                animationDone = true;
                if (hideWhenDone) {
                    animation = -1;
                }
            } else {
                frame = loopFrame < count ? loopFrame : 0;
            }
        }
    }

    /** Draws the current frame at screenPos, then steps the animation. */
    void draw(Graphics g) {
        lastGraphics = g;
        if (animation >= 0 && !(highlighted && (GameCanvas.frameCounter & 1) != 0)) {
            Sprite s = sheet();
            if (s != null) {
                s.setPalette(palette);
                drawPart(g, s, animation, frame, screenPos[0], screenPos[1], facing);
            }
        }
        advance();
    }

    /**
     * Draws frame `frame` of region `region` of the sheet, the same way Sprite.drawPart does, but
     * through drawSprite so the Graphics passed here is the one used. Frames past the end of the
     * region draw its last frame.
     */
    static void drawPart(Graphics g, Sprite s, int region, int frame, int x, int y, int flags) {
        if (g == null || s == null || s.regionStart == null || region < 0 || region >= s.regionStart.length) {
            return;
        }
        int count = s.getRegionFrameCount(region);
        if (count <= 0) {
            return;
        }
        if (frame >= count) {
            frame = count - 1;
        }
        int part = s.regionStart[region] + frame;
        int dx = (flags & 1) != 0 ? x - s.partOffsetX[part] : x + s.partOffsetX[part];
        int dy = (flags & 2) != 0 ? y - s.partOffsetY[part] : y + s.partOffsetY[part];
        s.drawSprite(g, s.partIndex[part] & 255, dx, dy, flags ^ s.partFlags[part] & 15);
    }
}
