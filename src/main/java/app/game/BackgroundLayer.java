/*
 * Drives a falling background sprite. Each update advances its animation and moves it by its
 * speed, scaled by the global game speed. It also keeps adding to its vertical speed, and it
 * removes itself once its drawn bottom edge passes GameScreen2.startY. TEMPLATE is one instance
 * created when the class loads.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;

public final class BackgroundLayer extends GameObject
{
	public static final BackgroundLayer TEMPLATE;

	static
	{
		TEMPLATE = new BackgroundLayer();
	}

	public int				offsetX,
							offsetY,
							speedX,
							speedY;
	public final Animator	renderer;

	public BackgroundLayer()
	{
		this.renderer = new Animator();
	}

	@Override
	public final void assign( final mojo.Datum source )
	{
		this.copyFrom( (BackgroundLayer)source );
	}

	@Override
	public final mojo.Datum newInstance()
	{
		return new BackgroundLayer();
	}

	@Override
	public final void draw()
	{
		final TransformSprite node = this.renderer;
		GameScreen2.addToBucket( node, node.alpha );
	}

	@Override
	public final void onActivate()
	{

	}

	@Override
	public final void update()
	{
		final Animator renderer = this.renderer;
		renderer.advance();

		final int speed = GameScreen2.speed;
		// The position step is speed × velocity from fixedMultiply. After the step, speedY itself
		// grows by a fixed amount per update for a given game speed, so Y speeds up over time.
		this.offsetX += AppUtil.fixedMultiply( speed, this.speedX );
		this.offsetY += AppUtil.fixedMultiply( speed, this.speedY );
		this.speedY += AppUtil.fixedMultiply( speed, 0x10000 );

		renderer.setPosition( this.offsetX, this.offsetY );

		renderer.drawAnchor();

		// The test reads the static AnimatedMesh.boundsA, not a field of this layer, right after
		// drawAnchor. The layer leaves the scene once that bottom edge, truncated to int, exceeds
		// GameScreen2.startY.
		if ((int)AnimatedMesh.boundsA.bottom > GameScreen2.startY)
		{
			GameScreen2.instance.removeNode( this );
		}
	}
}
