/*
 * Shows one image centred slightly above the middle of the viewport and closes on scan code 13 or
 * a pointer release. The obtain methods return a preloaded instance from Datum.table, chosen by
 * device model, with its parent set to the calling screen. When isExtras is set and platform
 * feature 3 is missing, they return the given screen unchanged.
 */
package app.game;

import mojo.Actor;
import mojo.Activity;
import mojo.Assets;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GameHost;
import mojo.GameRegistry;
import mojo.Platform;

public final class MenuButton extends Activity
{
	public static Activity obtainPrimary( final Activity screen, final boolean isExtras )
	{
		if (isExtras && !Platform.hasFeature( 3 ))
			return screen;

		final Datum[] viewCache = Datum.table;

		final int index;
		if ("SHIELD".equals( Platform.deviceModel ))
			index = 592;
		else
			index = 591;

		// The same table entry comes back on each call, so parent is overwritten each time. The
		// cast throws if the entry is not a MenuButton.
		final Activity button = (MenuButton)viewCache[index];
		button.parent = screen;

		return button;
	}

	public static Activity obtainSecondary( final Activity screen, final boolean isExtras )
	{
		if (isExtras && !Platform.hasFeature( 3 ))
			return screen;

		final Datum[] viewCache = Datum.table;

		final int index;
		if ("SHIELD".equals( Platform.deviceModel ))
			index = 594;
		else
			index = 593;

		final Activity button = (MenuButton)viewCache[index];
		button.parent = screen;

		return button;
	}

	public int		iconId,
					assetId;
	public Actor	image;

	@Override
	public final void onEnter()
	{
		this.image = Assets.load( this.assetId );
	}

	@Override
	public final void keyPressed( final int deviceKind, final int scanCode )
	{
		if (scanCode == 13)
			close();
	}

	/**
	 * Needs onEnter to have run first. image is null afterwards.
	 */
	@Override
	public final void onExit()
	{
		this.image.dispose();
		this.image = null;
	}

	@Override
	public final void readDatum( final BitStreamReader stream )
	{
		// Stream order is a 32-bit value passed to setColor in render, then a 16-bit asset id
		// loaded in onEnter.
		this.iconId = stream.readInt();
		this.assetId = stream.readShort();
	}

	@Override
	public final void render()
	{
		GameRegistry.setColor( this.iconId );

		final int centerX = GameHost.viewportWidth / 2;
		// Centred horizontally and 20 units above the vertical middle.
		final int centerY = GameHost.viewportHeight / 2 - 20;

		this.image.draw( centerX, centerY, 48 );
	}

	@Override
	public final void onPointerUp( final int x, final int y )
	{
		close();
	}
}
