/*
 * Shows a text particle. A SpriteNode draws a TextBlock made from a TextLayout, and each update
 * lowers posY by strength times game speed. The particle stays fully opaque until lifeTimer, then
 * fades to zero over 44 × 48 time units and removes itself. attachTo sets the text, placeAt
 * centres it and stores the delay, and onActivate computes lifeTimer. Alpha lives in the top byte
 * of the node's animFrame.
 */
package app.game;

import app.util.AppUtil;
import game.assets.TextBlock;
import game.assets.TextLayout;
import mojo.Datum;

public final class Particle extends GameObject
{
	public int			strength,
						tick,
						lifeTimer;
	public final SpriteNode body;

	public Particle()
	{
		this.body = new SpriteNode();
	}

	@Override
	public final void assign( final Datum source )
	{
		// Reuses the destination's renderer when the source layout accepts it; otherwise it
		// disposes that renderer and creates a new one. As a result, assign never leaves two
		// particles sharing a TextBlock.
		final Particle other = (Particle)source;
		this.strength = other.strength;

		final SpriteNode bodySrc = other.body;
		final TextLayout tb = bodySrc.sprite == null ? null : bodySrc.sprite.source;

		final SpriteNode bodyDst = this.body;

		TextBlock newSprite;
		if (tb == null)
		{
			if (bodyDst.sprite != null)
				bodyDst.sprite.dispose();

			newSprite = null;
		}
		else if (bodyDst.sprite != null)
		{
			if (tb.accepts( bodyDst.sprite ))
			{
				bodyDst.sprite.setLayout( tb );

				newSprite = bodyDst.sprite;
			}
			else
			{
				bodyDst.sprite.dispose();

				newSprite = tb.createRenderer();
			}
		}
		else
			newSprite = tb.createRenderer();

		bodyDst.sprite = newSprite;
		bodyDst.blendMode = bodySrc.blendMode;
	}

	@Override
	public final Datum copy()
	{
		final Datum instance = allocate();
		instance.assign( this );
		return instance;
	}

	@Override
	public final Datum newInstance()
	{
		return new Particle();
	}

	@Override
	public final void draw()
	{
		GameScreen2.addToBucket( this.body, 5 );
	}

	@Override
	public final void onActivate()
	{
		this.lifeTimer = GameHelpers.toScreenUnits( this.tick ) + GameScreen2.time;

		final TransformSprite node = this.body;
		// Sets alpha to 255 and keeps the low 24 colour bits.
		node.animFrame = node.animFrame & 0xFFFFFF | 0xFF000000;
	}

	@Override
	public final void update()
	{
		final int speed = GameScreen2.speed;

		final TransformSprite node = this.body;
		node.setPosition( node.posX, node.posY - AppUtil.fixedMultiply( speed, this.strength ) );

		final int age = Math.max( GameScreen2.time - this.lifeTimer, 0 );
		// The fade is linear: an age of 1056, half of 2112, gives about half alpha.
		final int alpha = AppUtil.lerpInt( 255, 0, age, 44 * 48 );

		node.animFrame = alpha << 24 | node.animFrame & 0xFFFFFF;

		// Removal uses the same 2112 span, so it happens once alpha reaches 0.
		if (age >= 44 * 48)
			GameScreen2.instance.removeNode( this );
	}

	public final Particle snapshot()
	{
		final Particle instance = (Particle)allocate();

		instance.strength = this.strength;

		final SpriteNode bodySrc = this.body;
		final SpriteNode bodyDst = instance.body;

		bodyDst.animFrame = bodySrc.animFrame;
		bodyDst.blendMode = bodySrc.blendMode;
		// Unlike assign, this shares the TextBlock with this particle and copies the colour bits.
		// tick and lifeTimer are not copied.
		bodyDst.sprite = bodySrc.sprite;

		return instance;
	}

	@Override
	public final void stop()
	{
		// Force update() to remove this object from the scene.
		this.lifeTimer = -(44 * 48);
	}

	public final void attachTo( final TextLayout layout )
	{
		this.strength = 0x40000;

		final SpriteNode node = this.body;

		final TextBlock newSprite;
		// Same renderer rule as assign: keep the renderer if the layout accepts it, else dispose
		// it and create a new one.
		if (node.sprite != null)
		{
			if (layout.accepts( node.sprite ))
			{
				node.sprite.setLayout( layout );

				newSprite = node.sprite;
			}
			else
			{
				node.sprite.dispose();

				newSprite = layout.createRenderer();
			}
		}
		else
			newSprite = layout.createRenderer();

		node.sprite = newSprite;
		node.blendMode = (byte)1;
	}

	public final void placeAt( final int x, final int y, final int tick )
	{
		this.tick = tick;
		// Centres horizontally by shifting the sprite width up 16 bits and halving it; a width of
		// 40 moves x left by 20<<16. A sprite must be attached first.
		body.setPosition( x - (body.sprite.getWidth() << 16) / 2, y );
	}
}
