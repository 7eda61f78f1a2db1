/*
 * Draws a TextBlock. Each onUpdate passes the node's colour and blend mode to the sprite, sets the
 * node's transform as current, then draws. sprite must be set before onUpdate.
 */
package app.game;

import game.assets.TextBlock;
import mojo.Datum;
import mojo.Drawable;
import mojo.GameRegistry;

public final class SpriteNode extends TransformSprite
{
	public TextBlock sprite;

	static
	{
		new SpriteNode();
	}

	@Override
	public final void assign( final Datum source )
	{
		this.copyFrom( (SpriteNode)source );
	}

	@Override
	public final Datum newInstance()
	{
		return new SpriteNode();
	}

	@Override
	public final void onUpdate()
	{
		this.sprite.setColorPair( this.animFrame, this.blendMode );

		final Drawable shape = this.sprite;
		GameRegistry.setTransform( this.transform );
		shape.draw();
	}
}
