import javax.microedition.lcdui.Graphics;

/**
 * One of the four players. Units 0 and 1 are team 0 on the x < 0 half, units 2 and 3 team 1 on
 * the x > 0 half; unit 0 is the human player.
 *
 * States: 0 idle, 1 walking, 2 and 3 ready to serve (idle, walking), 4 serve, 5 jump serve,
 * 6 pass, 7 set, 8 spike jump, 9 dive, 10 block, 11 the serve follow-through (GameCanvas checks it
 * like a big block), 12 celebrate, 13 dejected.
 *
 * A touch works like this: tryAction(a) checks that the unit can reach the falling ball in time,
 * walks it there and starts the ball timer of that action with the ticks left until contact
 * (passTimer for a pass, setShotTimer for a set, attackTimer for a spike). GameCanvas counts the
 * timer down and cues the unit through cue: 0, 2 and 3 a few ticks before contact (wind-up),
 * 4, 6 and 7 at contact, when the unit hits the ball.
 */
class Actor extends Marker {
    /** Set once the loader has loaded the per-unit sheets; nothing is drawn before. */
    static boolean ready;

    /** Pending touch: 0 none, 1 pass, 3 spike, 6 ball over the net, 7 set. */
    static final int PASS = 1;
    static final int SPIKE = 3;
    static final int OVER = 6;
    static final int SET = 7;

    /** Contact heights of a pass, a set or ball over, and a spike (hands above the net top). */
    static final int PASS_Y = 4096;
    static final int SET_Y = 6144;
    static final int SPIKE_Y = 8960;

    /** How far one tick of a direction key moves the serve aim; a plain value. */
    static final int AIM_STEP = 384;

    /** Reach added to the walking distance, for inRange(0..3). */
    static final int[] RANGE = {2048, 1536, 2560, 3072};

    /** Formation spots (takePosition): column p / 3 gives |x|, row p % 3 gives z. */
    static final int[] SPOT_X = {3840, 9536, 15892};
    static final int[] SPOT_Z = {9449, 6592, 3733};

    /**
     * Animation of each state in sheet 0. The sheet layout is not in the code; this uses the
     * state number, except the airborne states, which use 15 to 18, the animations GameCanvas
     * gives the jump shadows.
     */
    static final int[] STATE_ANIM = {0, 1, 2, 3, 4, 17, 6, 7, 15, 18, 16, 11, 12, 13};
    /** Looping states; the others play once and then report animationDone. */
    static final boolean[] STATE_LOOPS = {true, true, true, true, false, false, false, false, false, false, false, false, true, true};
    /**
     * Frames GameCanvas keys on in each state (serve release on frame 8 or 13, the server moves
     * up to frame 15, the block checks frames 2 to 5). A sheet with fewer frames still runs that
     * long, drawing its last frame.
     */
    static final int[] STATE_MIN_FRAMES = {1, 1, 1, 1, 10, 16, 4, 4, 7, 5, 7, 7, 1, 1};

    int state;
    int action;
    int team;

    int strength;
    int timing;
    int reach;
    int guard;
    int skill;
    int accuracy = 60;
    /** Attack chance in percent from zone 0 to 2, and [3] on a fast break. */
    int[] chances = new int[4];
    /** Percent chances of aiming at the lines (column 0) and next to them (column 1). */
    int[] spikeCols = {30, 30};
    /** Percent chances: block at all, block early, block late. */
    int[] blockChances = {60, 20, 20};
    /** Percent chances: aim away from a blocker, and the free-column rolls. */
    int[] aimRollChances = {50, 30, 30, 40};

    int characterIndex;
    int energy;
    boolean specialUsed;
    boolean perfectHit;

    int[] target;
    boolean moved;
    int direction;
    int facingMode;
    int zoneMode;

    int aim = -1;
    boolean aimSet;
    boolean committed;
    int aiDecision;
    int callForBall;
    int holdTicks;
    boolean blockDone;

    int dashX;
    int dashZ;
    int diveKind;
    int shotKind;
    int extraFrames;
    boolean lifted;
    boolean diveFinished;
    int lastShot;

    /** Written by the loader from the character's part table row. */
    int frameX;
    int frameY;
    int frameW;
    int frameH;
    int frameStart;
    int frameEnd;
    int characterPalette;
    int phase;
    int tagA;
    int tagB;
    int tagC;
    /** Written by the stage and round set-up code. */
    boolean controlled;
    int kickPower;
    int speed;
    int stun;
    int timer;
    int power;
    boolean powered;

    private final int[] spot = new int[2];

    Actor(int index, int sheetIndex) {
        super(index, sheetIndex);
        team = index < 2 ? 0 : 1;
        setStats(40, 40, 40, 40);
        setState(0);
    }

    /** +1 on team 1's half (x > 0), -1 on team 0's. */
    final int side() {
        return team == 0 ? -1 : 1;
    }

    final Actor partner() {
        return GameCanvas.units[(team << 1) + (index + 1) % 2];
    }

    /** Walking speed per tick, from reach. */
    final int walkSpeed() {
        return 384 + (reach << 2);
    }

    void setStats(int strength, int timing, int reach, int guard) {
        this.strength = strength;
        this.timing = timing;
        this.reach = reach;
        this.guard = guard;
        applyStats();
    }

    /** Derives skill, accuracy and the attack chances from timing (and strength). */
    void applyStats() {
        skill = clamp(timing, 0, 100);
        accuracy = clamp(40 + timing / 2, 0, 100);
        chances[0] = clamp(30 + timing / 2, 0, 100);
        chances[1] = clamp(10 + timing / 3, 0, 100);
        chances[2] = clamp(timing / 5, 0, 100);
        chances[3] = clamp(strength / 2, 0, 100);
    }

    /** Puts the unit on the court for a round or a point. */
    void place(int x, int z, int state, int team, int zoneMode) {
        this.team = team;
        this.zoneMode = zoneMode;
        setPosition(x, 0, z);
        target = null;
        moved = false;
        release();
        aim = -1;
        aiDecision = 0;
        callForBall = 0;
        holdTicks = 0;
        blockDone = false;
        dashX = 0;
        dashZ = 0;
        extraFrames = 0;
        lifted = false;
        specialUsed = false;
        perfectHit = false;
        diveFinished = false;
        direction = x < 0 ? 0 : 1;
        facing = direction;
        setState(state);
    }

    /** Switches state and starts that state's animation. */
    void setState(int s) {
        // The computer server's script sets its serve state every tick of serveState 4; a state
        // that is still playing is not restarted.
        if (s == state && !animationDone && animation >= 0) {
            return;
        }
        state = s;
        int anim = s >= 0 && s < STATE_ANIM.length ? STATE_ANIM[s] : 0;
        boolean loops = s < 0 || s >= STATE_LOOPS.length || STATE_LOOPS[s];
        setAnimation(anim, loops ? 0 : -1);
        if (s == 10 || s == 11) {
            blockDone = false;
        }
    }

    int frameCount() {
        int n = super.frameCount();
        if (state >= 0 && state < STATE_MIN_FRAMES.length && n < STATE_MIN_FRAMES[state]) {
            n = STATE_MIN_FRAMES[state];
        }
        return n;
    }

    void moveTo(int x, int z) {
        if (target == null) {
            target = new int[2];
        }
        target[0] = x;
        target[1] = z;
    }

    /**
     * One walking step in the sign of dx and dz, not past the target. step(0, 0) only keeps the
     * unit inside the court area and on its own side of the net.
     */
    void step(int dx, int dz) {
        int sp = walkSpeed();
        if (dx != 0 && dz != 0) {
            sp = sp * 90 >> 7;
        }
        if (dx != 0 || dz != 0) {
            int nx = x + dx * sp;
            int nz = z + dz * sp;
            if (target != null) {
                if (dx > 0 && nx > target[0] || dx < 0 && nx < target[0]) {
                    nx = target[0];
                }
                if (dz > 0 && nz > target[1] || dz < 0 && nz < target[1]) {
                    nz = target[1];
                }
            }
            x = nx;
            z = nz;
            moved = true;
            if (dx != 0) {
                direction = dx > 0 ? 0 : 1;
            }
            if (state == 0) {
                setState(1);
            } else if (state == 2) {
                setState(3);
            }
        }
        x = clamp(x, -28160, 28160);
        z = clamp(z, 0, 12160);
        if (x * side() < GameCanvas.lockZone) {
            x = side() * GameCanvas.lockZone;
        }
    }

    /**
     * Player input: 3 to 10 walk (3/5 -x/+x, 4/6 +z/-z, 7 to 10 the diagonals), 1 the action
     * key, 2 the second key.
     */
    void command(int code) {
        switch (code) {
            case 1:
                if ((action == SPIKE || action == 4) && !aimSet) {
                    // Locks the aim GameCanvas has been moving with the attack timer.
                    aimSet = true;
                    if (aim < 0) {
                        aim = 3;
                    }
                    aimBall();
                } else if (committed && action == OVER && GameCanvas.touchStage == 2) {
                    // On the third touch the action key turns the ball over into a spike; its aim
                    // then sweeps with the attack timer until the key is pressed again.
                    tryAction(SPIKE);
                } else if (GameCanvas.subState == 0 && isServer()) {
                    // The serve steps (aim, meter, timing) are GameCanvas.advanceServe's, one
                    // per press; its last step starts serve state 4 or 5.
                    if (GameCanvas.serveState == 2 || GameCanvas.serveState == 3 || GameCanvas.serveState == 4
                            || GameCanvas.serveState == 6) {
                        target = null;
                        shotKind = energy >= 100 ? 2 : 0;
                        GameCanvas.advanceServe();
                    }
                } else if ((state == 0 || state == 1) && !committed && GameCanvas.subState == 1
                        && Math.abs(x) < 5120 && (GameCanvas.ball.x > 0 ? 1 : -1) != side()) {
                    target = null;
                    setState(10);
                }
                break;
            case 2:
                dive();
                break;
            case 3: walk(-1, 0); break;
            case 4: walk(0, 1); break;
            case 5: walk(1, 0); break;
            case 6: walk(0, -1); break;
            case 7: walk(-1, 1); break;
            case 8: walk(1, 1); break;
            case 9: walk(-1, -1); break;
            case 10: walk(1, -1); break;
            default:
                break;
        }
    }

    /** Is this the unit serving the coming point? */
    final boolean isServer() {
        return GameCanvas.sideServers != null && GameCanvas.sideServers[GameCanvas.servingSide] == index;
    }

    private void walk(int dx, int dz) {
        if (GameCanvas.subState == 0 && isServer() && GameCanvas.serveState >= 3) {
            // Serve step 3 moves the aim point (serveAimX, serveAimZ) on the other half instead; the
            // steps after it hold the server still.
            if (GameCanvas.serveState == 3) {
                GameCanvas.serveAimX = clamp(GameCanvas.serveAimX + dx * AIM_STEP, -28160, 28160);
                GameCanvas.serveAimZ = clamp(GameCanvas.serveAimZ + dz * AIM_STEP, 0, 12160);
            }
            return;
        }
        if (state <= 3) {
            target = null;
            step(dx, dz);
        }
    }

    /** A dash toward where the ball comes down, if it is on this side and the unit is free. */
    private void dive() {
        Ball b = GameCanvas.ball;
        if ((state != 0 && state != 1) || GameCanvas.subState != 1 || (b.predictions[3][0] > 0 ? 1 : -1) != side()) {
            return;
        }
        int dx = b.predictions[3][0] - x;
        int dz = b.predictions[3][1] - z;
        int far = Math.max(Math.abs(dx), Math.abs(dz));
        // diveKind 4 is the short dive, whose dash ends a frame earlier.
        diveKind = far < 4096 ? 4 : 0;
        int len = diveKind == 4 ? 3 : 4;
        dashX = dx / len;
        dashZ = dz / len;
        int max = walkSpeed() << 1;
        dashX = clamp(dashX, -max, max);
        dashZ = clamp(dashZ, -max, max);
        target = null;
        direction = dx > 0 ? 0 : dx < 0 ? 1 : direction;
        facing = direction;
        setState(9);
    }

    /**
     * Is the point where the ball comes down within reach of where the unit stands now? Range 0
     * to 3 picks the reach. The unit has to walk there first (the computer players walk to
     * predictions[3] when they decide to go); one that is too far when the ball drops below
     * courtHeights[2] does not touch it.
     */
    boolean inRange(int range) {
        Ball b = GameCanvas.ball;
        if (b.ticksToHeight(PASS_Y, spot) < 0) {
            return false;
        }
        int r = RANGE[range & 3];
        return Math.abs(spot[0] - x) <= r && Math.abs(spot[1] - z) <= r;
    }

    /**
     * Is (px, pz) this unit's ball? The predicted landing must be on the unit's side of the net
     * and inside the lines (Ball.isInCourt); which of the two players goes is decided by the caller.
     */
    boolean isInZone(int px, int pz) {
        return (px > 0 ? 1 : -1) == side() && Ball.isInCourt(px, pz);
    }

    /** Distance band from the net: 0 front, 1 middle, 2 back, 3 behind the court. */
    int zone() {
        int d = Math.abs(x);
        return d < 6400 ? 0 : d < 12800 ? 1 : d <= Ball.COURT_X ? 2 : 3;
    }

    /** An aim lane 0 to 7 (across the depth of the other half) for a computer attack. */
    int pickAim() {
        int roll = GameCanvas.randomRange(0, 99);
        int blockerZ = -1;
        for (int i = 0; i < 4; i++) {
            Actor u = GameCanvas.units[i];
            if (u.team != team && u.state == 10) {
                blockerZ = u.z;
            }
        }
        if (blockerZ >= 0 && roll < aimRollChances[0]) {
            // Away from the blocker: the far lanes when it stands low in z, the near ones otherwise.
            return blockerZ < 6592 ? GameCanvas.randomRange(5, 7) : GameCanvas.randomRange(0, 2);
        }
        roll = GameCanvas.randomRange(0, 99);
        if (roll < spikeCols[0]) {
            return GameCanvas.randomRange(0, 1) == 0 ? 0 : 7;
        }
        if (roll < spikeCols[0] + spikeCols[1]) {
            return GameCanvas.randomRange(0, 1) == 0 ? 1 : 6;
        }
        return GameCanvas.randomRange(2, 5);
    }

    /**
     * Starts touch a (1 pass, 3 spike, 6 ball over, 7 set) on the falling ball if the unit can get
     * there in time. A started spike without a locked aim may still be changed into another touch.
     */
    boolean tryAction(int a) {
        Ball b = GameCanvas.ball;
        boolean switching = committed && (action == SPIKE || action == 4) && !aimSet && a != SPIKE;
        if (!switching && state != 0 && state != 1) {
            return false;
        }
        int h = a == SPIKE ? SPIKE_Y : a == PASS ? PASS_Y : SET_Y;
        int ticks = b.ticksToHeight(h, spot);
        if (ticks < 0 && switching) {
            // Too late to come down to a lower contact: play it where the ball is now.
            ticks = 1;
            spot[0] = b.x;
            spot[1] = b.z;
        }
        if (ticks < 0 || (spot[0] > 0 ? 1 : -1) != side()) {
            return false;
        }
        int reachable = RANGE[3] + walkSpeed() * ticks;
        if (Math.abs(spot[0] - x) > reachable || Math.abs(spot[1] - z) > reachable) {
            return false;
        }
        if (switching) {
            b.attackTimer = 0;
            if (state == 8) {
                setState(0);
            }
        }
        action = a;
        aimSet = false;
        // GameCanvas takes the first tick off the timer in this same tick, after the ball has
        // already moved, so contact comes when the timer reaches 0 one tick after `ticks` moves.
        ticks++;
        if (a == SPIKE) {
            aim = -1;
            b.attackTimer = ticks;
        } else if (a == PASS) {
            b.passTimer = ticks;
        } else {
            b.setShotTimer = ticks;
        }
        // Stand a little behind the contact point, on the unit's own side.
        moveTo(spot[0] + side() * 512, clamp(spot[1], 0, 12160));
        return true;
    }

    /** Faces the ball and, once the touch is at most `lead` ticks away, gets into the stance. */
    void prepareHit(int lead) {
        Ball b = GameCanvas.ball;
        direction = x > b.x ? 1 : 0;
        int left = action == SPIKE || action == 4 ? b.attackTimer : action == PASS ? b.passTimer : b.setShotTimer;
        if (action != 0 && left > 0 && left <= lead && state == 0) {
            windUp(action == PASS ? 0 : action == SPIKE || action == 4 ? 3 : 2);
        }
    }

    /** Walks back to the formation spot of the unit's depth row. */
    void retreat() {
        if (committed || state > 3) {
            return;
        }
        takePosition(3 + (z > 8000 ? 0 : z < 5200 ? 2 : 1));
    }

    /** Walks to formation spot p (3, 5, 6, 8 ...) of the unit's own half. */
    void takePosition(int p) {
        int col = clamp(p / 3, 0, 2);
        int row = p % 3;
        int tx = side() * SPOT_X[col];
        int tz = SPOT_Z[row];
        if (x != tx || z != tz) {
            moveTo(tx, tz);
        }
    }

    /** Ends the unit's part in the current touch. */
    void release() {
        committed = false;
        action = 0;
        aimSet = false;
    }

    /**
     * Cues from the ball timers. 0, 2, 3: wind-up of a pass, set or spike; 4, 6, 7: contact;
     * 1 and 5: blink on and off; 9: jump to block if at the net; 8: follow the ball along the
     * net; 10: the block is over.
     */
    void cue(int e) {
        Ball b = GameCanvas.ball;
        switch (e) {
            case 0:
            case 2:
            case 3:
                windUp(e);
                break;
            case 4:
                if (action == PASS) {
                    hit(PASS, false);
                }
                break;
            case 6:
                if (action == SET || action == OVER) {
                    hit(action, false);
                }
                break;
            case 7:
                if (action == SPIKE || action == 4) {
                    hit(SPIKE, energy >= 100 && !specialUsed);
                }
                break;
            case 1:
                highlighted = true;
                break;
            case 5:
                highlighted = false;
                break;
            case 8:
                if (!committed && (state == 0 || state == 1) && Math.abs(x) < 6400) {
                    moveTo(x, clamp(b.z, 1024, 12160));
                }
                break;
            case 9:
                if (index != 0 && !committed && (state == 0 || state == 1) && Math.abs(x) < 5120
                        && (b.x > 0 ? 1 : -1) != side() && GameCanvas.randomRange(0, 99) < blockChances[0]) {
                    target = null;
                    setState(10);
                }
                break;
            case 10:
                if (state == 10) {
                    setState(0);
                }
                break;
            default:
                break;
        }
    }

    /** The same cue outside the match screen, turned toward ball b. */
    void cueFacingBall(int e, Ball b) {
        direction = x > b.x ? 1 : 0;
        facing = direction;
        cue(e);
    }

    private void windUp(int e) {
        if (!committed) {
            return;
        }
        if (e == 0 && action == PASS && state <= 1) {
            setState(6);
        } else if (e == 2 && (action == SET || action == OVER) && state <= 1) {
            setState(7);
        } else if (e == 3 && (action == SPIKE || action == 4) && state <= 1) {
            target = null;
            // Stronger players hang longer in the air.
            extraFrames = strength / 25;
            lifted = false;
            setState(8);
        }
    }

    /** The serve: hits the ball from the server's hand with shot 11 (serve) or 12 (jump serve). */
    void serve(int shot, boolean special) {
        Ball b = GameCanvas.ball;
        b.setPosition(x - side() * 640, y + 7680, z);
        hit(shot, special || shotKind == 2);
        shotKind = 0;
    }

    /** Points the attack aim marker (ball.predictions[0]) at the chosen lane. */
    private void aimBall() {
        int lane = clamp(aim, 0, 7);
        Ball b = GameCanvas.ball;
        b.predictions[0][0] = -side() * 12800;
        b.predictions[0][1] = Ball.COURT_NEAR_Z + 512 + lane * (Ball.COURT_FAR_Z - Ball.COURT_NEAR_Z - 1024) / 7;
    }

    /**
     * Hits the ball now. A pass goes up to the set spot on this side, a set up near the net for
     * the partner, a spike, a ball over or a serve to the other half. Updates who touched the ball
     * last, which touch of the side this was, who plays next, and the ball's side.
     */
    void hit(int shot, boolean special) {
        Ball b = GameCanvas.ball;
        int own = side();
        Actor mate = partner();
        boolean over = shot == SPIKE || shot == OVER || shot >= 11 || GameCanvas.touchStage >= 2;
        int tx, ty, tz, ticks;
        if (!over && shot == PASS) {
            tx = own * 3840;
            ty = SET_Y;
            tz = Ball.clamp(b.z, 3733, 9449);
            ticks = 22;
        } else if (!over) {
            tx = own * 2560;
            ty = SPIKE_Y;
            tz = Ball.clamp(mate.z, 3733, 9449);
            ticks = 18;
        } else if (shot == SPIKE) {
            if (aim < 0) {
                aim = pickAim();
            }
            aimBall();
            tx = b.predictions[0][0];
            tz = b.predictions[0][1];
            ty = Ball.FLOOR_Y;
            // Harder hitters and specials come down faster.
            ticks = 14 - strength / 20 - (special ? 3 : 0);
        } else if (shot >= 11 && index == 0) {
            // The human serve goes to the aim point of serve step 3; a meter (serveMeter 1 to 10)
            // short of full scatters it by up to 384 per missing step.
            int miss = (10 - GameCanvas.serveMeter) * 384;
            tx = GameCanvas.serveAimX + GameCanvas.randomRange(-miss, miss);
            tz = GameCanvas.serveAimZ + GameCanvas.randomRange(-miss, miss);
            ty = Ball.FLOOR_Y;
            ticks = (shot == 12 ? 20 : 30) - GameCanvas.serveMeter / 2;
        } else {
            tx = -own * GameCanvas.randomRange(6400, 16000);
            tz = GameCanvas.randomRange(3200, 10000);
            ty = Ball.FLOOR_Y;
            ticks = shot == 12 ? 20 : shot == 11 ? 30 : 24;
        }
        if (index != 0) {
            // Computer players miss their mark by up to (100 - accuracy) * 32.
            int miss = (100 - accuracy) << 5;
            tx += GameCanvas.randomRange(-miss, miss);
            tz += GameCanvas.randomRange(-miss, miss);
        }
        perfectHit = Math.abs(b.x - x) < 1024 && Math.abs(b.z - z) < 1024 && (index != 0 || aimSet || shot != SPIKE);
        b.launch(tx, ty, tz, ticks < 6 ? 6 : ticks);
        if (shot == SPIKE) {
            // launch() re-predicts the flight, which resets the aim point.
            aimBall();
        }
        if (special) {
            b.setSpin(true);
            b.blinkTimer = 3;
            GameCanvas.ghostTrailActive = true;
            GameCanvas.ghostPattern = GameCanvas.randomRange(0, 2);
            GameCanvas.ghostSpacing = 0;
            GameCanvas.ghostTimer = 0;
            specialUsed = true;
            energy = 0;
        } else {
            energy = energy + 10 > 100 ? 100 : energy + 10;
        }
        b.touchCount++;
        lastShot = shot;
        GameCanvas.ballHigh = true;
        GameCanvas.lastHitter = index;
        // The shot kind GameCanvas keys on: 1 pass, 7 set, 3 spike, 4 special spike, 6 ball
        // over, 11 and 12 the serves.
        GameCanvas.lastShotKind = shot == PASS && over ? OVER : shot == SPIKE && special ? 4 : shot;
        GameCanvas.ballSide = b.predictions[4][0] > 0 ? 1 : 0;
        if (over) {
            // The other side plays the next ball; whoever reaches it first.
            GameCanvas.designatedPlayer = -1;
        } else {
            GameCanvas.touchStage++;
            GameCanvas.designatedPlayer = mate.index;
        }
        for (int i = 0; i < 4; i++) {
            Actor u = GameCanvas.units[i];
            u.aiDecision = 0;
            u.callForBall = 0;
            if (u != this) {
                u.release();
            }
        }
        release();
        aim = -1;
        GameCanvas.activeHitter = -1;
    }

    void update() {
        advance();
        if (state == 9 && animationDone) {
            diveFinished = true;
        }
        Ball b = GameCanvas.ball;
        if (b != null) {
            // Face the landing point while the ball is in play on this side, else the net.
            facingMode = GameCanvas.subState == 1 && GameCanvas.ballSide == (team == 0 ? 0 : 1) ? 0 : 1;
            // The server holds the ball in front of itself until the serve releases it.
            if (GameCanvas.subState == 0 && state >= 2 && state <= 5 && !b.frozen) {
                b.setPosition(x - side() * 640, y + 5120, z - 128);
                b.setVelocity(0, 0, 0);
            }
        }
        if (committed && (action == SPIKE || action == 4) && aim >= 0 && b != null) {
            // Keeps the aim marker on the lane GameCanvas moves with the attack timer.
            aimBall();
        }
        palette = characterPalette;
        project();
    }

    void draw(Graphics g) {
        lastGraphics = g;
        if (!ready || animation < 0 || (highlighted && (GameCanvas.frameCounter & 1) != 0)) {
            return;
        }
        Sprite s = sheet();
        if (s != null) {
            s.setPalette(palette);
        }
        drawActor(animation, frame, screenPos[0], screenPos[1], facing);
    }

    /** Draws frame `frame` of animation `part` from sheet 0 at (x, y), mirrored by flip. */
    void drawActor(int part, int frame, int x, int y, int flip) {
        Marker.drawPart(lastGraphics, sheet(), part, frame, x, y, flip);
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
