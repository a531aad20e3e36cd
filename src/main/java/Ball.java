/**
 * The ball. GameCanvas moves it by its velocity every tick, takes gravity off velY, and handles
 * the net and the floor. The ball keeps its own predictions of where it is going, its shadows,
 * and the timers that cue the players' touches.
 *
 * Court geometry used here (from the match code): the net is the plane x = 0, the court lines
 * are |x| 19072 and z 2304 to 10880, the floor is at ball y 512.
 */
class Ball extends Marker {
    /** Half the court length and the depth lines. */
    static final int COURT_X = 19072;
    static final int COURT_NEAR_Z = 2304;
    static final int COURT_FAR_Z = 10880;
    /** The ball rests on the floor at this y. */
    static final int FLOOR_Y = 512;
    /**
     * Height at which a player plays a falling ball; predictions[3] is where the ball comes down
     * through it. The code only says touches start above courtHeights[2] (2816), so a plain value a
     * little above that is used.
     */
    static final int CONTACT_Y = 4096;

    int velX;
    int velY;
    int velZ;
    /** Subtracted from velY every tick. 206 is the value every round set-up gives it. */
    int gravity = 206;
    /** Added to velZ every tick while the ball spins sideways (see setSpin(int,int)). */
    int drift;

    /** Position and screen point at the start of the tick; GameCanvas fills them. */
    int[] prevPos = new int[3];
    int[] prevScreen = new int[2];

    /**
     * Points on the floor as {x, z}: [0] the attack aim point on the far side of the net, [1] and
     * [2] the set spots near the net on the x < 0 and x > 0 sides, [3] where the ball comes down
     * through CONTACT_Y (where players walk to), [4] where it lands.
     */
    int[][] predictions = new int[5][2];
    /** Ticks from now until the ball comes down through CONTACT_Y, -1 if it will not. */
    int contactTicks = -1;

    /** Shadow y of the ball and of the two ghosts (slots 4, 5, 6). */
    int[] shadowYs = new int[3];

    /** Countdowns to the touches the players have started (see Actor.tryAction). */
    int attackTimer;
    int spikeTimer;
    int setShotTimer;
    int passTimer;
    int blinkTimer;

    /** The ball is in play: set when it is hit, cleared after its first floor contact. */
    boolean live;
    boolean bounced;
    /** The ball is on the x > 0 half, drawn under the net layer. */
    boolean farSide;
    /** The floor is not checked while the ball is parked off the court. */
    boolean ignoreGround;
    boolean airborne;
    int lastX;
    int touchCount;
    int bounceCount;

    private int predictedTick = -1;
    private int predVelX;
    private int predVelY;
    private int predVelZ;

    Ball(int index, int sheetIndex) {
        super(index, sheetIndex);
        setAnimation(0, 0);
    }

    void setVelocity(int vx, int vy, int vz) {
        velX = vx;
        velY = vy;
        velZ = vz;
        // A new flight cancels the touches timed for the old one.
        attackTimer = 0;
        setShotTimer = 0;
        passTimer = 0;
        bounced = false;
        live = vx != 0 || vy != 0 || vz != 0;
        predict();
    }

    void setPosition(int x, int y, int z) {
        super.setPosition(x, y, z);
        ignoreGround = Math.abs(x) > 28160 - 1;
        predict();
    }

    /** Starts (true) or ends (false) the special spinning ball, animation 6. */
    void setSpin(boolean on) {
        if (on) {
            spin = 1;
            setAnimation(6, 0);
        } else {
            spin = 0;
            drift = 0;
            if (animation == 6) {
                setAnimation(0, 0);
            }
        }
    }

    /** Sets the spin and the sideways drift per tick; (0, 0) stops both. */
    void setSpin(int spin, int drift) {
        setSpin(spin != 0);
        this.spin = spin;
        this.drift = drift;
    }

    /** Plays impact animation `kind` once at (x, y, z) on the spare marker slot 7. */
    void addImpact(int x, int y, int z, int kind) {
        bounceCount++;
        if (GameCanvas.actorSlots == null || GameCanvas.actorSlots[7] == null) {
            return;
        }
        Marker mark = GameCanvas.actorSlots[7];
        mark.setPosition(x, y, z);
        mark.setAnimation(kind, -1);
        mark.hideWhenDone = true;
    }

    void update() {
        project();
        shadowYs[0] = shadowY;
        if (GameCanvas.actorSlots != null) {
            for (int i = 1; i < 3; i++) {
                if (GameCanvas.actorSlots[4 + i] != null) {
                    shadowYs[i] = GameCanvas.actorSlots[4 + i].shadowY;
                }
            }
        }
        farSide = x > 0;
        airborne = y > FLOOR_Y;
        if (bounced) {
            live = false;
        }
        // A dead ball lying below the floor (it is parked at y 0 before a serve) is put on it.
        if (!live && y < FLOOR_Y) {
            y = FLOOR_Y;
            if (velY < 0) {
                velY = 0;
            }
        }
        // Once per tick: the sideways drift, and fresh predictions if something (the net, a
        // block, a bounce) changed the velocity.
        if (predictedTick != GameCanvas.frameCounter) {
            predictedTick = GameCanvas.frameCounter;
            if (drift != 0 && live) {
                velZ += drift;
            }
            if (velX != predVelX || velZ != predVelZ || velY != predVelY - gravity) {
                predict();
            }
            predVelX = velX;
            predVelY = velY;
            predVelZ = velZ;
        }
    }

    /**
     * Runs the flight forward the way the match update moves the ball (position += velocity,
     * then velY -= gravity) and fills predictions and contactTicks.
     */
    void predict() {
        int px = x, py = y, pz = z;
        int vx = velX, vy = velY, vz = velZ;
        int[] from = new int[3];
        int[] to = new int[3];
        int[] cut = new int[3];
        contactTicks = -1;
        boolean contactFound = false;
        int t = 0;
        // 400 ticks is far longer than any flight; a resting ball just stays where it is.
        while (t < 400 && (vx != 0 || vy != 0 || vz != 0)) {
            from[0] = px;
            from[1] = py;
            from[2] = pz;
            px += vx;
            py += vy;
            pz += vz;
            if (pz > 12160) {
                pz = 12160;
            }
            vy -= gravity;
            vz += live ? drift : 0;
            t++;
            to[0] = px;
            to[1] = py;
            to[2] = pz;
            if (!contactFound && py <= CONTACT_Y && from[1] > CONTACT_Y) {
                crossAtY(cut, from, to, CONTACT_Y);
                predictions[3][0] = cut[0];
                predictions[3][1] = cut[2];
                contactTicks = t;
                contactFound = true;
            }
            if (py <= FLOOR_Y) {
                crossAtY(cut, from, to, FLOOR_Y);
                px = cut[0];
                pz = cut[2];
                break;
            }
        }
        predictions[4][0] = px;
        predictions[4][1] = pz;
        if (!contactFound) {
            predictions[3][0] = px;
            predictions[3][1] = pz;
        }
        int landZ = clamp(pz, COURT_NEAR_Z + 1024, COURT_FAR_Z - 1024);
        // Set spots: 3840 from the net on each side, level with the landing.
        predictions[1][0] = -3840;
        predictions[1][1] = landZ;
        predictions[2][0] = 3840;
        predictions[2][1] = landZ;
        // Aim point: deep in the middle of the half opposite the landing, until a hitter aims.
        predictions[0][0] = px > 0 ? -12800 : 12800;
        predictions[0][1] = 6592;
    }

    /**
     * Ticks until the falling ball comes down through height h, following the same flight as
     * predict(); -1 when it never does. The point is written to out {x, z}.
     */
    int ticksToHeight(int h, int[] out) {
        int px = x, py = y, pz = z;
        int vy = velY;
        for (int t = 1; t < 400; t++) {
            int oy = py;
            px += velX;
            py += vy;
            pz += velZ;
            vy -= gravity;
            if (py <= h && oy > h && py < oy) {
                out[0] = px;
                out[1] = pz > 12160 ? 12160 : pz;
                return t;
            }
            if (py <= FLOOR_Y) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Sends the ball from where it is to land on (tx, ty, tz) after `ticks` ticks of the match
     * update's motion: after n ticks y has moved n * velY - gravity * n * (n - 1) / 2.
     */
    void launch(int tx, int ty, int tz, int ticks) {
        if (ticks < 1) {
            ticks = 1;
        }
        int vx = (tx - x) / ticks;
        int vz = (tz - z) / ticks;
        int vy = (ty - y + gravity * ticks * (ticks - 1) / 2) / ticks;
        setVelocity(vx, vy, vz);
        live = true;
    }

    /**
     * The point where the segment from..to meets the plane x = plane, written to out. A segment
     * that does not move in x gives its end point.
     */
    static void crossAtX(int[] out, int[] from, int[] to, int plane) {
        cross(out, from, to, plane, 0);
    }

    /** As crossAtX, for the plane y = plane. */
    static void crossAtY(int[] out, int[] from, int[] to, int plane) {
        cross(out, from, to, plane, 1);
    }

    private static void cross(int[] out, int[] from, int[] to, int plane, int axis) {
        long span = to[axis] - from[axis];
        if (span == 0) {
            out[0] = to[0];
            out[1] = to[1];
            out[2] = to[2];
            return;
        }
        long part = plane - from[axis];
        for (int k = 0; k < 3; k++) {
            out[k] = (int) (from[k] + (to[k] - from[k]) * part / span);
        }
        out[axis] = plane;
    }

    /** Inside the court lines, |x| <= 19072 and z 2304 to 10880, lines counting as in. */
    static boolean isInCourt(int x, int z) {
        return Math.abs(x) <= COURT_X && z >= COURT_NEAR_Z && z <= COURT_FAR_Z;
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
