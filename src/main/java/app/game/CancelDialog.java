/*
 * Shows a confirmation menu screen with an optional heading, a message, a Cancel button and an
 * icon button. Widget event id 2 closes the dialog. Event id 1, or scan code 13, plays a click and
 * calls MainMenuScreen2.current.startProgressLoad(). The icon asset is loaded on enter only when
 * none is held, and it is disposed on exit, so a dialog that is entered again loads it afresh.
 */
package app.game;

import app.menu.MenuScreen;
import mojo.Actor;
import mojo.Assets;
import mojo.Base;
import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.Widget;

public final class CancelDialog extends MenuScreen
{
	public String	heading,
					message;
	public Actor	icon;

	@Override
	public final void onEnter()
	{
		// An icon assigned before entering is kept. onExit disposes whichever icon is held at that
		// point.
		if (this.icon == null)
			this.icon = Assets.load( 1059 );

		super.onEnter();
	}

	@Override
	public final void addExtras( final FocusContainer extras )
	{
		// These ids come back as widget.eventId in handleEvent: 2 closes the dialog and 1 starts
		// the load.
		this.addButton( extras, 2, Base.NLS( "CANCEL" ) );
		this.addIconButton( extras, 1, null, this.icon );
	}

	@Override
	public final void buildMenu( final Container menu )
	{
		// The margin is converted as a percentage of screen width and used as both the second and
		// the fourth grid argument.
		final int baseline = MenuScreen.percentOfWidth( UiTheme.margin );

		MenuScreen.setGridLayout( menu, 0, baseline, UiTheme.itemWidth, baseline );
		menu.style.alignY = 0;
		menu.layout = new BoxLayout2( 8, 2 );

		final LayoutParams lp = new LayoutParams();
		lp.alignX = 5;
		lp.marginTop = 8;
		lp.marginBottom = 8;

		if (this.heading != null)
			MenuScreen.addText( menu, this.heading, UiTheme.baseFont, UiTheme.outlineColor, lp ).x = 16;

		MenuScreen.addFixedText( menu, this.message, UiTheme.footerFont, UiTheme.selectedIndex, lp ).x = 16;
	}

	@Override
	public final void handleEvent( final int eventKind, final Object source, final Object data )
	{
		// Every event source is cast to Widget, so a non-Widget source throws ClassCastException.
		// Any eventId other than 1 or 2 is ignored.
		final Widget widget = (Widget)source;

		switch (widget.eventId)
		{
			case 2:
			{
				this.close();
				break;
			}
			case 1:
			{
				MenuScreen.playClick();

				MainMenuScreen2.current.startProgressLoad();
				break;
			}
		}
	}

	@Override
	public final void keyPressed( final int deviceKind, final int scanCode )
	{
		// Scan code 13 does the same as the icon button and never reaches MenuScreen's key
		// handling. All other codes fall through.
		if (scanCode == 13)
		{
			MenuScreen.playClick();

			MainMenuScreen2.current.startProgressLoad();
			return;
		}

		super.keyPressed( deviceKind, scanCode );
	}

	@Override
	public final void onExit()
	{
		// The null check lets an exit happen with no icon loaded. Clearing the field makes the
		// next onEnter load a new one.
		if (this.icon != null)
		{
			this.icon.dispose();
			this.icon = null;
		}

		super.onExit();
	}
}
