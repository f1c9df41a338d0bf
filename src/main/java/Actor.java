/*
 * Runs every chapter object through one class, where the integer type picks the behaviour.
 * Instances come from a reused pool through spawn and are registered with MainGameCanvas. Each
 * frame they get preUpdate to remember the last position, then update for type-specific logic
 * (walkers also move and pose), then draw. Team members read keys or follow and cover, enemies
 * wait, walk and shoot, and pickups, triggers, switches and doors react when the focus actor comes
 * near. Shots, damage and collision go through fire, hurt, near and solid, which read
 * MainGameCanvas's shared actors list and tile map, and an actor with a parent is positioned
 * relative to it.
 */
import javax.microedition.lcdui.Graphics;

// Every thing in a chapter: the camera, the agent and the partner, enemies, doors, triggers, pickups.
// Positions are world units << 8 (a world unit is two screen pixels); a walker's position is its feet.
public class Actor {
    /**
     * Type codes are compared exactly. Bit 0x10000 of a type marks an enemy for spawn, fire and
     * followAndCover, and types whose 0x30000 bits equal 0x20000 are closed doors that block
     * movement and shots.
     */
    static final int soldierType = 0x70002;
    static final int hunterType = 0x270004;
    static final int bossType = 0x230019;
    /**
     * Set in flags while the actor faces left; render turns it into the sprite's mirror flag.
     */
    static final int facingLeftFlag = 0x1000000;
    /**
     * Horizontal speed in position units a frame: 512 is two world units, four screen pixels.
     */
    static final int walkSpeed = 512;
    /**
     * Scratch parameters the caller fills before each spawn; the first 13 entries become the new
     * actor's vars and entry 1 its groupId.
     */
    static int[] spawnParams = new int[16];
    /**
     * Actor objects stay here and are reused across spawns; freePool marks which slots spawn may
     * take.
     */
    static Actor[] pool = new Actor[128];
    static boolean[] freePool = new boolean[128];
    static boolean lockActive;
    static boolean levelFlag;
    static int doorValue;
    int type;
    int spriteId;
    Sprite sprite;
    Actor parent;
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * For walkers, the pose that pose picks: 0 idle, 1 walk, 2 crouch, 4 shooting, 5 airborne, 6
     * dead. States 3 and 16 are held states set through setState. For switches and doors it is the
     * open or closed value.
     */
    int state;
    /**
     * Script-set mode: for bosses the current move, for bystanders 2 means run off, for trigger
     * 0x10000E a value of 1 fires on contact, and in state 16 it is the pause length.
     */
    int action;
    int flags;
    /**
     * Bit 1 keeps an enemy waiting unseen and keeps a focused team member off the keys; bit 4 lets
     * an enemy walk toward the focus.
     */
    int controlFlags;
    int health;
    /**
     * Per-type parameters copied from spawnParams; several types also use entries as run-time
     * counters.
     */
    int[] vars = new int[13];
    int groupId;
    boolean triggered;
    int dirty;
    int slot;
    int poolIndex;
    int layer;
    /**
     * Position before this frame's move, saved by preUpdate; move puts it back when a wall or
     * ceiling blocks.
     */
    private int lastX;
    private int lastY;
    /**
     * For walkers, a count-down of shooting-pose frames; for other types, the sprite frame drawn.
     */
    private int frame;
    /**
     * Draw counter driving the walk cycle; setState restarts it.
     */
    private int anim;
    /**
     * Frames left of the hurt flash; while it is positive, hurt ignores damage.
     */
    private int blink;
    private int timer;
    /**
     * Enemy palette, taken from spawn vars[6] before that entry is reused.
     */
    private int look;
    private boolean grounded;

    static {
        for (int i = 0; i < 128; i++) {
            freePool[i] = true;
        }
    }

    /**
     * The camera is a plain Actor outside the pool, so resetAll never frees it.
     */
    static Actor createCamera() {
        return new Actor();
    }

    /**
     * Takes the first free pool slot, creates or reuses its Actor and resets it from the arguments
     * and spawnParams. x and y are world units and are shifted into position units here.
     */
    static Actor spawn(int type, int spriteId, Actor parent, int x, int y, int action, int layer) {
        int i = 0;
        while (!freePool[i]) {
            i++;
        }
        if (pool[i] == null) {
            pool[i] = new Actor();
        }
        Actor actor = pool[i];
        freePool[i] = false;
        actor.poolIndex = i;
        actor.type = type;
        actor.spriteId = spriteId;
        actor.sprite = Sprite.get(spriteId);
        actor.parent = parent;
        actor.posX = x << 8;
        actor.posY = y << 8;
        actor.action = action;
        actor.layer = layer;
        actor.flags = 0;
        actor.triggered = false;
        actor.dirty = 0;
        actor.anim = 0;
        actor.timer = 0;
        System.arraycopy(spawnParams, 0, actor.vars, 0, 13);
        actor.groupId = spawnParams[1];
        // heal sets health 5 and state 0 and clears velocity, blink and controlFlags; the lines
        // after override state, health and controlFlags per type.
        actor.heal();
        // a closed door starts closed
        actor.state = actor.frame = (type & 0x30000) == 0x20000 ? 1 : 0;
        // Soldiers take health from vars[2], bosses 150, other enemies 40. Both control values
        // keep bit 1, so every enemy starts waiting to see the focus, and a non-zero vars[4] adds
        // bit 4 for walking.
        if ((type & 0x10000) != 0) {
            actor.health = type == soldierType ? actor.vars[2] : type == bossType ? 150 : 40;
            actor.controlFlags = actor.vars[4] != 0 ? 5 : 1;
            actor.look = actor.vars[6];
            // From here vars[6] is the shot count-down, first loaded as vars[3] doubled: vars[3] =
            // 10 gives a shot every 20 frames.
            actor.vars[6] = actor.vars[3] << 1;
            // Unlock flag 0 lengthens every death throw by 8 frames (see updateEnemy).
            if (MainGameCanvas.unlockFlags[0]) {
                actor.vars[10]++;
            }
        }
        // vars[5] == 1 spawns enemies and bystanders facing left.
        if (actor.vars[5] == 1 && ((type & 0x10000) != 0 || type == 3)) {
            actor.flags = facingLeftFlag;
        }
        MainGameCanvas.addActor(actor);
        return actor;
    }

    /**
     * Frees every slot except the agent's and the partner's; those two stay in the pool and are
     * healed for the restart.
     */
    static void resetAll() {
        for (int i = 0; i < 128; i++) {
            if (pool[i] != MainGameCanvas.playerActor && pool[i] != MainGameCanvas.partnerActor) {
                freePool[i] = true;
            }
        }
        MainGameCanvas.playerActor.heal();
        MainGameCanvas.partnerActor.heal();
    }

    /**
     * Five is also what a type 18 pickup restores.
     */
    private void heal() {
        health = 5;
        state = 0;
        velX = 0;
        velY = 0;
        blink = 0;
        controlFlags = 0;
    }

    /**
     * Restarting anim makes a new walk cycle begin on its first frame.
     */
    void setState(int newState) {
        state = newState;
        anim = 0;
    }

    /**
     * Unlike spawn, takes x and y already in position units (world << 8).
     */
    void setPosition(int x, int y, boolean facingLeft) {
        posX = x;
        posY = y;
        velX = 0;
        velY = 0;
        flags = facingLeft ? flags | facingLeftFlag : flags & ~facingLeftFlag;
    }

    /**
     * Tests the on-screen pixel position, computed as render does. With margin 0 the open box is x
     * from -32 to 288 and y from 0 to 320. An actor with no parent always counts as in range.
     */
    boolean inRange(int margin) {
        if (parent == null) {
            return true;
        }
        int x = 2 * ((posX + parent.posX) >> 8);
        int y = 2 * ((posY + parent.posY) >> 8);
        margin *= 256;
        return x > -32 - margin && x < 288 + margin && y > -margin && y < 320 + margin;
    }

    /**
     * Must run before update each frame, because move puts these back when blocked.
     */
    void preUpdate() {
        lastX = posX;
        lastY = posY;
    }

    /**
     * Dispatches on type. Walkers call move and pose themselves, while fixed objects only compare
     * themselves with the focus actor and set their frame.
     */
    void update() {
        Actor focus = MainGameCanvas.focusActor;
        // blink counts down here for every type, so a flash and its hurt protection last as many
        // updates as hurt set.
        if (blink > 0) {
            blink--;
        }
        switch (type) {
            case 1:
                updateTeamMember(focus);
                return;
            case soldierType:
            case hunterType:
            case bossType:
                updateEnemy(focus);
                return;
            case 3:
                // a bystander: stands, runs off once told to (event 3050)
                velX = action == 2 ? ((flags & facingLeftFlag) != 0 ? -walkSpeed : walkSpeed) : 0;
                move();
                pose(false);
                // Once running, it is removed as soon as it leaves the screen box.
                if (action == 2 && !inRange(0)) {
                    MainGameCanvas.removeActor(this);
                }
                return;
            // Paces vars[3] world units a frame (1 when unset) and turns at a solid cell side * 8
            // units ahead, 4 above its feet. It hurts the focus actor on touch.
            case 6: {
                int step = vars[3] == 0 ? 1 : vars[3];
                int side = (flags & facingLeftFlag) != 0 ? -step : step;
                if (solid((posX >> 8) + side * 8, (posY >> 8) - 4)) {
                    flags ^= facingLeftFlag;
                } else {
                    posX += side << 8;
                }
                if (near(focus, 16, 32)) {
                    // hurt ignores this while the focus still blinks, so touching costs at most
                    // one health every 16 frames.
                    focus.hurt(1);
                }
                return;
            }
            // Pickups vanish on the first touch within a 24 by 32 box: 12 gives weapon vars[0] and
            // adds vars[2] ammo, 18 refills the toucher's health to 5, and 0x100008 runs script
            // event vars[2].
            case 12:
            case 18:
            case 0x100008:
                if (near(focus, 24, 32)) {
                    if (type == 12) {
                        MainGameCanvas.weaponOwned[vars[0]] = true;
                        MainGameCanvas.weaponAmmo[vars[0]] += vars[2];
                    } else if (type == 18) {
                        focus.health = 5;
                    } else {
                        MainGameCanvas.handleScriptEvent(vars[2]);
                    }
                    // hudValid is cleared whenever something the HUD may show changes; shots and
                    // weapon switches in readKeys do the same.
                    MainGameCanvas.hudValid = 0;
                    MainGameCanvas.playSound(1);
                    MainGameCanvas.removeActor(this);
                }
                return;
            // Trigger zone sized vars[3] by vars[4], where 0 means 16 and 32. Action 1 fires on
            // entry; otherwise the focus must press Up inside it. triggered makes it fire only
            // once, and vars[2] below 24 picks a dialogue while larger values are script events.
            case 0x10000E:
                if (!triggered && near(focus, vars[3] == 0 ? 16 : vars[3], vars[4] == 0 ? 32 : vars[4])
                        && (action == 1 || (MainGameCanvas.pressedKeys & MainGameCanvas.keyUp) != 0)) {
                    triggered = true;
                    if (vars[2] < 24) {
                        MainGameCanvas.showDialogue(vars[2]);
                    } else {
                        MainGameCanvas.handleScriptEvent(vars[2]);
                    }
                }
                return;
            case 0x100014:
                // Checkpoint: fires once, storing its own world position and the focus actor's
                // facing.
                if (!triggered && near(focus, 16, 32)) {
                    triggered = true;
                    MainGameCanvas.setCheckpoint(posX >> 8, posY >> 8, (focus.flags & facingLeftFlag) != 0, MainGameCanvas.partnerPresent);
                }
                return;
            case 0x100015:
                // triggered is never set in this method; once it is set, the camera is pinned to
                // this actor every frame.
                if (triggered) {
                    MainGameCanvas.cameraPinned = true;
                    MainGameCanvas.cameraTarget[0] = posX;
                    MainGameCanvas.cameraTarget[1] = posY;
                }
                return;
            case 0x100017:
                // Switch: pressing Up near it turns state 0 to 1 once and runs event vars[2]; the
                // frame always follows state.
                if (state == 0 && near(focus, 24, 32) && (MainGameCanvas.pressedKeys & MainGameCanvas.keyUp) != 0) {
                    state = 1;
                    MainGameCanvas.handleScriptEvent(vars[2]);
                }
                frame = state;
                return;
            case 0x100013:
                // Shows frame 1 when exactly one of triggered and state == 1 holds: state 1
                // untriggered shows 1, and triggering it shows 0.
                frame = triggered != (state == 1) ? 1 : 0;
                return;
            // Short-lived effect that shows frame vars[0] and is removed on the vars[1]-th update,
            // so vars[1] = 3 lasts three frames.
            case 22:
                frame = vars[0];
                if (--vars[1] <= 0) {
                    MainGameCanvas.removeActor(this);
                }
                return;
            default:
                // doors: MainGameCanvas flips type and state and marks them dirty
                if (dirty != 0) {
                    // The frame follows state only after a change, and clearing dirty stops it
                    // being reapplied.
                    frame = state;
                    dirty = 0;
                }
                return;
        }
    }

    /**
     * A dead member (state 6) is frozen. Otherwise one source sets velocity, in priority order:
     * held state 3, scripted pause 16, a push while vars[5] is under 256, computer control at 256
     * and above, and keys only for the focus actor without control bit 1. Then move and pose run.
     */
    private void updateTeamMember(Actor focus) {
        if (this == focus) {
            MainGameCanvas.timerRunning = true;
        }
        if (state == 6) {
            return;
        }
        // On the ground, horizontal speed is cleared every frame, so walking lasts only while a
        // key is held. A jump keeps its sideways speed until landing.
        if (grounded) {
            velX = 0;
        }
        boolean crouch = false;
        if (state == 3) {
            velX = 0;
        } else if (state == 16) {
            // a scripted pause: stands until vars[4] passes action
            velX = 0;
            if (++vars[4] > action) {
                setState(0);
            }
        } else if (vars[5] > 0 && vars[5] < 256) {
            // pushed by events 3610-3613
            vars[5]--;
            // vars[1] and vars[4] are world units a frame. The push lasts vars[5] frames and the
            // lift vars[6] frames.
            velX = vars[1] << 8;
            if (vars[6] > 0) {
                vars[6]--;
                velY = vars[4] << 8;
            }
        } else if (vars[5] >= 256) {
            followAndCover(focus);
        } else if (this == focus && (controlFlags & 1) == 0) {
            crouch = readKeys();
        }
        move();
        // States 3 and 16 keep the state set from outside instead of a computed pose.
        if (state != 3 && state != 16) {
            pose(crouch);
        }
        // State 6 freezes this actor from the next frame on.
        if (health <= 0) {
            setState(6);
            MainGameCanvas.playerDying = true;
        }
    }

    /**
     * Turns the focus actor's keys into facing and velocity, fires and switches weapons, and
     * returns whether to crouch (Down held on the ground).
     */
    private boolean readKeys() {
        int held = MainGameCanvas.heldKeys;
        int pressed = MainGameCanvas.pressedKeys;
        if ((held & MainGameCanvas.keyLeft) != 0) {
            flags |= facingLeftFlag;
            velX = -walkSpeed;
        } else if ((held & MainGameCanvas.keyRight) != 0) {
            flags &= ~facingLeftFlag;
            velX = walkSpeed;
        }
        if (grounded && (pressed & (MainGameCanvas.keyUp | MainGameCanvas.keyUpAlt | MainGameCanvas.keyOne | MainGameCanvas.keyThree)) != 0) {
            // Gravity adds 128 a frame, so the rise lasts 14 frames and climbs 11648 position
            // units, about 45 world units, before the fall.
            velY = -1792;
            // Keys 1 and 3 jump diagonally left and right, overriding the held direction.
            if ((pressed & MainGameCanvas.keyOne) != 0) {
                flags |= facingLeftFlag;
                velX = -walkSpeed;
            } else if ((pressed & MainGameCanvas.keyThree) != 0) {
                flags &= ~facingLeftFlag;
                velX = walkSpeed;
            }
        }
        // Keys 7 and 9 turn left or right and also fire, so a shot can go backward without
        // walking.
        if ((pressed & MainGameCanvas.keySeven) != 0) {
            flags |= facingLeftFlag;
        } else if ((pressed & MainGameCanvas.keyNine) != 0) {
            flags &= ~facingLeftFlag;
        }
        if ((pressed & (MainGameCanvas.keyFire | MainGameCanvas.keySeven | MainGameCanvas.keyNine)) != 0) {
            int weapon = MainGameCanvas.selectedWeapon;
            // Zero ammo blocks firing; negative ammo is never counted down, so that weapon fires
            // without limit.
            if (MainGameCanvas.weaponAmmo[weapon] != 0) {
                if (MainGameCanvas.weaponAmmo[weapon] > 0) {
                    MainGameCanvas.weaponAmmo[weapon]--;
                }
                // levelStats[0] counts every shot fired.
                MainGameCanvas.levelStats[0]++;
                MainGameCanvas.hudValid = 0;
                MainGameCanvas.playSound(7);
                // Damage grows with the weapon: weapon 0 deals 5 and weapon 3 deals 20.
                fire(5 * (weapon + 1));
            }
        }
        if ((pressed & MainGameCanvas.keyZero) != 0) {
            int weapon = MainGameCanvas.selectedWeapon;
            // Steps to the next owned weapon and wraps from 3 to 0; if the current weapon is the
            // only one owned, it is reached again.
            do {
                weapon = (weapon + 1) & 3;
            } while (!MainGameCanvas.weaponOwned[weapon]);
            MainGameCanvas.selectedWeapon = weapon;
            MainGameCanvas.hudValid = 0;
        }
        return grounded && (held & MainGameCanvas.keyDown) != 0;
    }

    // computer-driven: follows the focus actor (bit 0x800) or holds its place, and shoots enemies in line
    private void followAndCover(Actor focus) {
        int dx = (focus.posX - posX) >> 8;
        // Only a follower that is not the focus moves, and only beyond 24 world units, so it stops
        // close behind rather than on top.
        if ((vars[5] & 0x800) != 0 && this != focus && (dx > 24 || dx < -24)) {
            setFacing(dx < 0);
            velX = dx < 0 ? -walkSpeed : walkSpeed;
        }
        // Every 15 frames it shoots the first live enemy, in list order rather than by distance,
        // that is within 100 world units across and 16 up or down.
        if (++timer >= 15) {
            timer = 0;
            for (int i = 0; i < MainGameCanvas.actorCount; i++) {
                Actor enemy = MainGameCanvas.actors[i];
                if (enemy != null && (enemy.type & 0x10000) != 0 && enemy.health > 0 && Math.abs((enemy.posX - posX) >> 8) < 100
                        && Math.abs((enemy.posY - posY) >> 8) < 16) {
                    setFacing(enemy.posX < posX);
                    fire(5);
                    break;
                }
            }
        }
    }

    /**
     * A dying enemy only falls and counts down, and a boss with a scripted action runs that move.
     * Others wait to see the focus, then face it, may walk toward it, and shoot on a count-down.
     */
    private void updateEnemy(Actor focus) {
        if (grounded) {
            velX = 0;
        }
        if (health <= 0) {
            // dying: a short throw and blink, longer by vars[10] (carnage mode and event 3020)
            blink = 2;
            // With vars[10] = 0 the body stays 13 frames; carnage mode's extra 1 makes that 21.
            if (++timer > 12 + 8 * vars[10]) {
                MainGameCanvas.levelStats[1]++;
                // Bosses run no death event, since their vars[0] counts frames between shots.
                if (type != bossType) {
                    MainGameCanvas.handleScriptEvent(vars[0]);
                }
                MainGameCanvas.removeActor(this);
                return;
            }
            move();
            return;
        }
        int dx = (focus.posX - posX) >> 8;
        int dy = (focus.posY - posY) >> 8;
        boolean shoot = false;
        // Actions 0 and 18 leave the boss under the ordinary enemy logic below.
        if (type == bossType && action != 0 && action != 18) {
            if (action == 2) {
                setFacing(dx < 0);
                velX = dx < 0 ? -walkSpeed : walkSpeed;
            } else if (action == 4 && (!grounded || velY < 0)) {
                velX = vars[7] == 1 ? -walkSpeed : walkSpeed;
            } else if (action == 4 || action == 31) {
                action = 0;
            }
            if (action == 32 || action == 33) {
                if (action == 32) {
                    setFacing(dx < 0);
                }
                // Actions 32 and 33 shoot every 20th frame, and 32 also turns to face the focus.
                shoot = ++vars[0] % 20 == 0;
            }
            // vars[2] is a target x in position units. The boss walks toward it until within one
            // frame's walk, then clears both vars[2] and vars[3].
            if (vars[2] != 0) {
                int to = vars[2] - posX;
                velX = to < -walkSpeed ? -walkSpeed : to > walkSpeed ? walkSpeed : 0;
                if (velX == 0) {
                    vars[2] = 0;
                    vars[3] = 0;
                }
            }
            if (vars[4] != 0) {
                // vars[1] >> 6 and vars[4] >> 6 bound velX and override the walks above.
                velX = Math.max(vars[1] >> 6, Math.min(vars[4] >> 6, velX));
            }
        } else if ((controlFlags & 1) != 0) {
            // waits until it sees the focus actor
            if (Math.abs(dx) < 120 && Math.abs(dy) < 64 && (type != hunterType || action != 30)) {
                controlFlags &= ~1;
            }
        } else if (type != hunterType || action != 30) {
            setFacing(dx < 0);
            if ((controlFlags & 4) != 0 && (dx > 40 || dx < -40)) {
                // Walkers close in at half walk speed and stop within 40 world units.
                velX = dx < 0 ? -256 : 256;
            }
            shoot = --vars[6] <= 0;
            if (shoot) {
                vars[6] = vars[3] << 1;
            }
        }
        if (shoot) {
            MainGameCanvas.playSound(8);
            fire(1);
        }
        move();
        pose(false);
    }

    private void setFacing(boolean left) {
        flags = left ? flags | facingLeftFlag : flags & ~facingLeftFlag;
    }

    // walkers keep their frame count-down for the shooting pose
    private void pose(boolean crouch) {
        if (frame > 0) {
            frame--;
        }
        // Priority runs dead, airborne, crouching, walking, then the shooting pose while the
        // count-down runs, else idle. fire sets frame to 4, so the shooting pose lasts about four
        // frames.
        state = health <= 0 ? 6 : !grounded ? 5 : crouch ? 2 : velX != 0 ? 1 : frame > 0 ? 4 : 0;
    }

    // a shot along the facing side at chest height, up to the view's edge; walls and closed doors stop it
    private void fire(int damage) {
        int side = (flags & facingLeftFlag) != 0 ? -1 : 1;
        frame = 4;
        int x = posX >> 8;
        int y = (posY >> 8) - 20;
        // edge is the camera's negated position in world units, plus 128 when firing right; the
        // ray stops there.
        int edge = (-MainGameCanvas.camera.posX >> 8) + (side > 0 ? 128 : 0);
        int end = x;
        // The ray walks 4 world units a step until it meets a solid cell or the edge, giving end.
        while ((edge - end) * side > 0 && !solid(end, y)) {
            end += side << 2;
        }
        Actor hit = null;
        for (int i = 0; i < MainGameCanvas.actorCount; i++) {
            Actor target = MainGameCanvas.actors[i];
            // Team members hit only enemies and everyone else hits only type 1. A target must
            // stand between x and 4 past end on the firing side. The shot, 20 above the shooter's
            // feet, must be within 28 above the target's feet, or 14 when it crouches (state 2),
            // so a crouching target on the same floor is missed. The nearest such target takes the
            // hit.
            if (target != null && target != this && target.health > 0 && (type == 1 ? (target.type & 0x10000) != 0 : target.type == 1)
                    && ((target.posX >> 8) - x) * side >= 0 && ((target.posX >> 8) - end) * side <= 4
                    && y < target.posY >> 8 && y >= (target.posY >> 8) - (target.state == 2 ? 14 : 28)
                    && (hit == null || Math.abs(target.posX - posX) < Math.abs(hit.posX - posX))) {
                hit = target;
            }
        }
        if (hit != null) {
            hit.hurt(damage);
        }
    }

    /**
     * Blinking actors, dead actors and hunters in action 30 take nothing. Team members lose 1
     * health whatever the damage and blink 16 frames. Others lose the full damage, blink 4 frames
     * and wake from waiting; a 40-health enemy hit for 5 dies on the eighth hit, restarting its
     * timer for the death throw and being tossed upward.
     */
    private void hurt(int damage) {
        if (blink > 0 || health <= 0 || type == hunterType && action == 30) {
            return;
        }
        if (type == 1) {
            health--;
            blink = 16;
            MainGameCanvas.hudValid = 0;
            return;
        }
        health -= damage;
        blink = 4;
        controlFlags &= ~1;
        if (health <= 0) {
            timer = 0;
            velY = -768;
        }
    }

    /**
     * Tests whether actor is within width/2 world units either side and its feet are between 7
     * below and height above this actor's feet; near(focus, 16, 32) accepts dx from -8 to 8.
     */
    private boolean near(Actor actor, int width, int height) {
        int dx = (actor.posX - posX) >> 8;
        int dy = (posY - actor.posY) >> 8;
        return dx >= -width / 2 && dx <= width / 2 && dy > -8 && dy <= height;
    }

    /**
     * A point in world units is solid if its tile is non-zero or it is in a closed door's column:
     * within 5 units of the door's x, from its feet up to 48 above.
     */
    private static boolean solid(int x, int y) {
        if (MainGameCanvas.tileAtPixel(x, y) != 0) {
            return true;
        }
        for (int i = 0; i < MainGameCanvas.actorCount; i++) {
            Actor door = MainGameCanvas.actors[i];
            if (door != null && (door.type & 0x30000) == 0x20000 && Math.abs(x - (door.posX >> 8)) < 6 && y < door.posY >> 8
                    && y >= (door.posY >> 8) - 48) {
                return true;
            }
        }
        return false;
    }

    // gravity, then x and y in turn; solid cells (and closed doors) stop the move; below the map kills
    private void move() {
        posX += velX;
        // Probes 6 world units ahead at 2, 14 and 26 above the feet; a hit puts x back to lastX.
        int side = velX > 0 ? 6 : -6;
        int x = posX >> 8;
        int y = posY >> 8;
        if (velX != 0 && (solid(x + side, y - 2) || solid(x + side, y - 14) || solid(x + side, y - 26))) {
            posX = lastX;
            x = posX >> 8;
        }
        // Fall speed is capped at 2048, eight world units a frame.
        velY = Math.min(velY + 128, 2048);
        posY += velY;
        y = posY >> 8;
        grounded = false;
        // Landing tests under both edges, 5 units either side, and snaps the feet to a multiple of
        // 8: feet at 83 end at 80.
        if (velY > 0 && (solid(x - 5, y) || solid(x + 5, y))) {
            posY = (y & ~7) << 8;
            velY = 0;
            grounded = true;
        } else if (velY < 0 && (solid(x - 5, y - 28) || solid(x + 5, y - 28))) {
            posY = lastY;
            velY = 0;
        }
        // The map's bottom is mapHeight << 4 world units; reaching it kills.
        if (posY >> 8 >= MainGameCanvas.mapHeight << 4) {
            health = 0;
        }
    }

    void draw(Graphics g) {
        // Hidden while bit 1 of blink is set, so a blinking actor shows for two frames and hides
        // for two.
        if ((blink & 2) == 0) {
            render(g);
        }
    }

    /**
     * Walkers map state to a frame: walking alternates frames 1 and 2 every four draws, crouch is
     * 3, shooting 4, airborne 5, dead 7, else 0. Bosses add vars[5], and other enemies and
     * bystanders set the palette first because actors of one sprite id share one Sprite object.
     */
    void render(Graphics g) {
        if (sprite == null) {
            return;
        }
        int shown = frame;
        if (type == 1 || type == 3 || (type & 0x10000) != 0) {
            shown = state == 1 ? 1 + (anim >> 2 & 1) : state == 2 ? 3 : state == 4 ? 4 : state == 5 ? 5 : state == 6 ? 7 : 0;
            if (type == bossType) {
                shown += vars[5];
            } else if (type != 1) {
                sprite.palette = look;
            }
        }
        anim++;
        int x = posX;
        int y = posY;
        if (parent != null) {
            x += parent.posX;
            y += parent.posY;
        }
        // The frame is shifted by 2 because Sprite keeps four ints a frame, and world units are
        // doubled into pixels.
        sprite.draw(g, shown << 2, 2 * (x >> 8), 2 * (y >> 8), (flags & facingLeftFlag) != 0 ? 0x8000 : 0);
    }
}
