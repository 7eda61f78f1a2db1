/*
 * Projectile fired from an emitter slot. onActivate takes its start position, direction, power and
 * scales from Emitter.POOL as filled by computeFrame; update then moves it each frame by velocity
 * times GameScreen2.speed, with optional acceleration and ground bounce. onTouch, ground hits and
 * expiry without an expire effect all end in explode, which plays effects, handles the child
 * Projectile2 and removes the node.
 */
package app.game;

import app.util.AppUtil;
import game.render.ColorState;
import game.render.Region;
import mojo.BitStreamReader;
import mojo.Datum;

/**
 * Base projectile class. Linear trajectory with optional gravity and
 * bounce; configured by {@link #readDatum}.
 */
public class Projectile extends Entity
{
	// ==============================================================
	public static final Projectile prototype = new Projectile();

	// ==============================================================
	public int explosionType;
	public int spawnMode;
	public int spawnArg;
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int scale;
	public boolean followsTarget;
	public int aimMode;

	/**
	 * Bounce factor read as a percentage scaled by 65536/100; a value of 0 or less makes a ground
	 * hit explode instead of bouncing.
	 */
	public int drag;
	public int acceleration;
	/**
	 * Age limit compared with GameScreen2.cycle minus sortKey; a stored 0 becomes
	 * Integer.MAX_VALUE, which that difference can never exceed.
	 */
	public int lifetime;
	public int startFrame;

	public int spawnEffect;
	public int trailEffect;
	public int impactEffect;
	public int explodeEffect;
	public int expireEffect;

	public final Animator body = new Animator();
	public final Region drawData = new Region();

	public Modifier sprite;

	// ==============================================================
	@Override
	public void assign(Datum datum) {
		Projectile other = (Projectile) datum;
		this.followsTarget = other.followsTarget;
		this.drag = other.drag;
		this.acceleration = other.acceleration;
		this.lifetime = other.lifetime;
		this.explosionType = other.explosionType;
		this.spawnMode = other.spawnMode;
		this.spawnArg = other.spawnArg;
		this.aimMode = other.aimMode;
		this.sprite = other.sprite;
		this.startFrame = other.startFrame;
		this.spawnEffect = other.spawnEffect;
		this.trailEffect = other.trailEffect;
		this.impactEffect = other.impactEffect;
		this.explodeEffect = other.explodeEffect;
		this.expireEffect = other.expireEffect;
		copyFrom(other);
	}

	// ==============================================================
	@Override
	public Datum copy() {
		return Datum.copyOf(Projectile.prototype, this);
	}

	// ==============================================================
	@Override
	public Datum newInstance() {
		return new Projectile();
	}

	// ==============================================================
	@Override
	public final void onTouch(GameObject tile) {

		// Ignore non-combat tiles
		if ((tile.getX() & 0x23) == 0) {
			// Touches are ignored unless getX shares a bit with 0x23; past this point the tile is
			// cast to GameEngine.
			return;
		}

		// Apply the collision modifier
		GameEngine actor = (GameEngine) tile;
		int direction = GameEngine.directionOf(posX, actor.x);
		Modifier sprite = this.sprite;
		int dx = direction * sprite.scale;
		int dy = -sprite.offset;
		int duration = sprite.duration;
		int power = sprite.power;
		// The modifier's power is multiplied by scale, which onActivate took from the emitter
		// source's absolute speed; dx is the modifier scale times the value from directionOf.
		int product = AppUtil.fixedMultiply(power, scale);
		actor.advance(direction, dx, dy, duration, product);

		// Cleanup the projectile
		explode(actor);
	}

	// ==============================================================
	@Override
	public final void draw() {

		// Ignore off-screen actors
		Animator body = this.body;
		if (!GameScreen2.isOnScreen(body)) {
			return;
		}

		// Queue the sprite for rendering
		GameScreen2.addToBucket(body, 3);
	}

	// ==============================================================
	@Override
	public void onActivate() {

		// Mark the projectile active
		active = true;

		// Set the transform display mode
		int mode = state.source.getX() == 1 ? 2 : 1;
		setPosition(4, 32 | mode);
		Animator body = this.body;
		body.blendMode = (byte) 1;
		body.playFrom(startFrame, 0);

		// Construct the projectile vector
		computeFrame();
		// computeFrame must run first: it writes the position into left and top, the launch
		// direction into right and bottom, power into paddingX, the canvas y scale into paddingY
		// and the source's absolute speed into gap.
		Layout canvas = Emitter.POOL;
		posX = canvas.left;
		posY = canvas.top;
		int vx = canvas.right;
		int vy = canvas.bottom;
		velX  = AppUtil.fixedMultiply(vx, canvas.paddingX);
		velY = AppUtil.fixedMultiply(vy, canvas.paddingX);
		scale = canvas.gap;
		// This local shadows the scale field: the body is scaled by paddingY on both axes, while
		// the field keeps gap.
		int scale = canvas.paddingY;
		body.setScale(scale, scale);
		body.setPosition(posX, posY);

		// Align the body with the flight direction
		ColorState m = body.transform;
		if (followsTarget)
		{
			// With followsTarget the body's angle terms are the launch direction itself, which
			// explode later turns back into an angle for aimMode 1.
			body.sinAngle = vx;
			body.cosAngle = vy;
			m.set(vx, vy, body.scaleX, body.scaleY);
		}

		// Otherwise keep the default orientation
		else
		{
			body.sinAngle = 65536;
			body.cosAngle = 0;
			m.set(65536, 0, body.scaleX, body.scaleY);
		}

		// Draw the spawn effect
		if (spawnEffect != -1) {
			GameScreen2.playEffect(body, spawnEffect);
		}

		// Start the trail effect
		if (trailEffect != -1) {
			int x = AppUtil.randomUpTo(411776);
			PopupEffect.spawn(trailEffect, posX, posY, x, 65536);
		}
	}

	// ==============================================================
	@Override
	public void update() {

		// Expire beyond the lifetime
		int v1 = GameScreen2.cycle - sortKey;
		int v2 = lifetime;
		Animator body = this.body;
		// With an expire effect the node is removed directly, showing that effect only when on
		// screen; otherwise explode runs with its impact, explode and child handling.
		if (v1 > v2) {
			if (expireEffect != -1) {
				if (GameScreen2.isOnScreen(body)) {
					int x = AppUtil.randomUpTo(205888);
					PopupEffect.spawn(expireEffect, posX, posY, x, 65536);
				}
				GameScreen2.instance.removeNode(this);
			} else {
				explode(null);
			}
			return;
		}
		body.advance();

		// Advance the projectile
		int mul1 = GameScreen2.speed;
		int vx = AppUtil.fixedMultiply(mul1, velX);
		posX += vx;
		int vy = AppUtil.fixedMultiply(mul1, velY);
		posY += vy;
		body.setPosition(posX, posY);

		// Apply pull
		if (acceleration > 0) {
			int ay = AppUtil.fixedMultiply(mul1, acceleration);
			velY += ay;
			if (followsTarget)
			{
				int angle = AppUtil.fixedAtan2(velY, velX);
				body.setRotation(angle);
			}
		}

		// Remove projectiles off-screen
		if ((posY >> 16) > GameScreen2.startY)
		{
			// posY shifted right by 16 is compared with GameScreen2.startY; beyond it the node is
			// removed with no effect.
			GameScreen2.instance.removeNode(this);
			return;
		}

		// Bounce off or explode against the ground
		int groundY = GameScreen2.world.getLeftBound(posX);
		// A bounce is only considered at or below the ground height for this x while velY is
		// positive; otherwise bounds are refreshed and update returns.
		if (posY < groundY) {
			computeBounds(body);
			return;
		}
		if (velY <= 0) {
			computeBounds(body);
			return;
		}
		int drag = this.drag;
		if (drag <= 0) {
			explode(null);
			return;
		}
		// Bounce flips velY and scales it by drag; velX is left unchanged.
		velY = -AppUtil.fixedMultiply(velY, drag);
		if (followsTarget)
		{
			int angle = AppUtil.fixedAtan2(velY, velX);
			body.setRotation(angle);
		}
		computeBounds(body);
	}

	// ==============================================================
	@Override
	public final Region createShape() {
		// Create the combat data
		Animator body = this.body;
		Region shape = drawData;
		body.appendGeometry(shape);
		return shape;
	}

	// ==============================================================
	@Override
	public final void refreshBounds() {
		// Compute the bounding box
		computeBounds(body);
	}

	// ==============================================================
	@Override
	public void readDatum(BitStreamReader r) {

		// Read the projectile preset
		followsTarget = true;
		int v0 = r.readBits(3);
		// Each flag is one bit of v0: shifting left then right by 1 leaves v0 unchanged, so >>1,
		// >>2 and >>3 after the left shift test bits 0, 1 and 2. For v0 = 5 (binary 101)
		// followsTarget and acceleration are read and drag is not.
		if ((1 & (v0 << 1 >> 1 & 1)) != 0) {
			followsTarget = r.readBoolean();
		}
		if ((1 & (v0 << 1 >> 2 & 1)) != 0) {
			// A stored 50 becomes (50 << 16) / 100 = 32768.
			drag = (r.readShort() << 16) / 100;
		}
		if ((1 & (v0 << 1 >> 3 & 1)) != 0) {
			int pull = r.readShort();
			acceleration = pull * 65536 / 100;
		}
		lifetime = r.readShort();

		// Read the child projectile
		int v1;
		explosionType = -1;
		if (r.readBit()) {
			explosionType = r.readShort();
			spawnMode = r.readShort();
			spawnArg = spawnMode;
			if (r.readBit()) {
				spawnArg = r.readShort();
			}

			// Read the direction
			if (r.readBit()) {
				aimMode = r.readByte();
			}
		}

		// Read the hit modifier
		sprite = new Modifier(0);
		sprite.readDatum(r);

		// Read the sprite effects
		v1 = r.readBits(5);
		startFrame = r.readShort();
		spawnEffect = -1;
		// The five effect bits follow the same pattern, bits 0 to 4 gating the spawn, trail,
		// impact, explode and expire effects; startFrame is always read before them.
		if ((1 & (v1 << 1 >> 1 & 1)) != 0) {
			spawnEffect = r.readShort();
		}
		trailEffect = -1;
		if ((1 & (v1 << 1 >> 2 & 1)) != 0) {
			trailEffect = r.readShort();
		}
		impactEffect = -1;
		if ((1 & (v1 << 1 >> 3 & 1)) != 0) {
			impactEffect = r.readShort();
		}
		explodeEffect = -1;
		if ((1 & (v1 << 1 >> 4 & 1)) != 0) {
			explodeEffect = r.readShort();
		}
		expireEffect = -1;
		if ((1 & (v1 << 1 >> 5 & 1)) != 0) {
			expireEffect = r.readShort();
		}
		if (lifetime == 0) {
			lifetime = 0x7fffffff;
		}
	}

	// ==============================================================
	public final void explode(GameEngine actor) {

		// Show the hit effect
		int impact = impactEffect;
		Animator body = this.body;
		if (impact != -1) {
			GameScreen2.playEffect(body, impactEffect);
		}

		// Show the explode effect
		int explode = explodeEffect;
		if (explode != -1) {
			int x = AppUtil.randomUpTo(205888);
			PopupEffect.spawn(explode, posX, posY, x, 65536);
		}

		// Spawn a child projectile
		int type = explosionType;
		if (type != -1)
		{
			// Read the child projectile
			Projectile2 proj1 = (Projectile2) Datum.table[type];
			// Mode 0 spawns no copy: the child's modifier is applied to the hit actor, and only
			// when one is given, so ground hits and expiry show effects only.
			if (spawnMode == 0) {
				if (actor != null) {
					proj1.applyModifier(actor);
				}
			}

			// Spawn a copy at the projectile position
			else {

				// Compute the angle
				int angle;
				// aimMode 0 picks a random heading, 1 derives it from the body's angle terms plus
				// 102944, and any other value uses 0.
				switch (aimMode) {
				case 0:
					angle = AppUtil.randomUpTo(411776);
					break;
				case 1:
					angle = 102944 + AppUtil.fixedAtan2(body.cosAngle, body.sinAngle);
					break;
				default:
					angle = 0;
					break;
				}

				// Copy the child prototype
				Projectile2 proj2 = proj1;
				// The table entry serves as a template: a copy is made from it, and the stored
				// datum itself is not added to the scene.
				proj1 = (Projectile2) Datum.copyOf(Projectile2.prototype, proj2);

				// Bind the emitter to the projectile
				proj1.state = state;
				proj1.slot = slot;
				proj1.fixedX = posX;
				proj1.fixedY = posY;

				// Pass the spawn parameters
				proj1.phase = spawnArg;
				proj1.range = spawnMode;
				proj1.scale = scale;

				// Set the heading and add it to the scene
				proj1.motion.setRotation(angle);
				GameScreen2.instance.addNode(proj1);
			}
		}

		// Remove the projectile
		GameScreen2.instance.removeNode(this);
	}
}
