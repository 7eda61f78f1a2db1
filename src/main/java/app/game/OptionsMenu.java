/*
 * Options screen held as one shared instance. buildMenu lays out music and sound sliders, a promo
 * code row, a restore purchases row and two reset rows, each tagged with an event id that
 * handleEvent switches on. Both reset rows share one ConfirmDialog, and selectedAction records
 * which reset was asked for so the dialog's answer runs the matching one. Sliders work in steps of
 * 0 to 10, while GameApp keeps volumes at ten times the step; they are converted when the menu is
 * built and written back in close.
 */
package app.game;

import game.assets.TextLayout;
import app.menu.ConfirmDialog;
import app.menu.MenuScreen;
import app.menu.PromoCodeScreen;
import app.menu.TextTable;
import app.util2.ByteBuffer2;
import mojo.Actor;
import mojo.Base;
import mojo.GameHost;
import mojo.Platform;
import mojo.audio.AudioManager;
import net.hexage.reaper.MainActivity;
import ui.widget.BoxLayout;
import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.Icon;
import ui.widget.LayoutParams;
import ui.widget.Slider;
import ui.widget.TextLabel;
import ui.widget.Widget;

public final class OptionsMenu extends MenuScreen {
	
	public static final OptionsMenu INSTANCE = new OptionsMenu();

    /**
     * Created in initRoot and reused for both resets; its title is rewritten each time it is
     * shown.
     */
    public ConfirmDialog resetDialog;
    /**
     * Holds 12 or 13, set just before the dialog is attached and read when the user confirms.
     */
    public int selectedAction;
    public Slider soundSlider;
    public Slider musicSlider;

    public OptionsMenu() {
        super();
    }

    @Override
    public void onEnter() {
    	super.onEnter();
        restoreRoot();
    }

    @Override
    public void addExtras(FocusContainer focusContainer) {
    	addTitleBar(focusContainer);
    }

    @Override
    public void buildMenu(Container root) {
        setGridLayout(root, 0x10, 0, 0, 0);
        root.layout = new BoxLayout2(0, 2);
        // Volumes divide by 10 into slider steps and drop any remainder: a stored 75 becomes step
        // 7, which close writes back as 70.
        int musicVolume = GameApp.musicVolume;
        int effectVolume = GameApp.effectVolume;
        TextLayout font = UiTheme.iconFont;
        Actor sliderTrack = Actor.imageSet.getFrame(59);
        Actor sliderImage = Actor.imageSet.getFrame(58);
        Actor.imageSet.getFrame(57);
        Actor.imageSet.getFrame(56);
        Actor resetImage = Actor.imageSet.getFrame(54);
        Actor restoreImage = Actor.imageSet.getFrame(55);

        BoxLayout2 rowLayout = new BoxLayout2(0, 2);
        LayoutParams rowParams = new LayoutParams();
        rowParams.marginTop = 8;
        rowParams.marginBottom = 8;
        rowParams.alignX = 5;
        LayoutParams labelParams = new LayoutParams();
        labelParams.marginTop = 0;
        labelParams.marginBottom = 0;

        BoxLayout buttonRowLayout = new BoxLayout(16, 1);
        LayoutParams buttonRowParams = new LayoutParams();
        buttonRowParams.maxWidth = 573;
        buttonRowParams.widthMode = 0;
        buttonRowParams.marginTop = 8;
        buttonRowParams.marginBottom = 8;
        LayoutParams buttonLabelParams = new LayoutParams();
        buttonLabelParams.marginLeft = 8;
        buttonLabelParams.alignX = 1;
        LayoutParams buttonParams = new LayoutParams();
        buttonParams.alignX = 2;

        Container row = MenuScreen.addGroup(root, rowLayout, rowParams);
        MenuScreen.addLabel(row, labelParams, Base.NLS("MUSIC"), font);
        // Event 4 reports music changes; 7 and 8 are its max and min buttons, which handleEvent
        // maps to setting the slider to 10 and 0.
        Slider slider = createSlider(row, 4, musicVolume / 10, sliderImage, sliderTrack, 7, 8);
        this.musicSlider = slider;
        this.addFocusable(slider);
        row = MenuScreen.addGroup(root, rowLayout, rowParams);
        MenuScreen.addLabel(row, labelParams, Base.NLS("SOUNDS"), font);
        // Same wiring for sounds: event 3 for changes, 5 and 6 for the max and min buttons.
        slider = createSlider(row, 3, effectVolume / 10, sliderImage, sliderTrack, 5, 6);
        this.soundSlider = slider;
        this.addFocusable(slider);

        Container promoRow = MenuScreen.addGroup(root, buttonRowLayout, buttonRowParams);
        MenuScreen.addLabel(promoRow, buttonLabelParams, Base.NLS("PROMO CODE"), font);
        // Event 2 opens the promo code screen.
        addImageButton(promoRow, buttonParams, 2, restoreImage, restoreImage);
        this.addFocusable(promoRow);
        MenuScreen.registerFocusable(promoRow);
        promoRow.setEnabled(true);

        // The restore purchases row is built only when the tier is not 3.
        if(GameController.instance.getTier() != 3) {
            Container restoreRow = MenuScreen.addGroup(root, buttonRowLayout, buttonRowParams);
            MenuScreen.addLabel(restoreRow, buttonLabelParams, Base.NLS("RESTORE PURCHASES"), font);
            addImageButton(restoreRow, buttonParams, 11, restoreImage, restoreImage);
            this.addFocusable(restoreRow);
            MenuScreen.registerFocusable(restoreRow);
            restoreRow.setEnabled(true);
        }

        Container buttonRow = MenuScreen.addGroup(root, buttonRowLayout, buttonRowParams);
        MenuScreen.addLabel(buttonRow, buttonLabelParams, Base.NLS("RESET WILDERNESS"), font);
        // Events 12 and 13 both open resetDialog, one for each reset.
        addImageButton(buttonRow, buttonParams, 12, resetImage, resetImage);
        this.addFocusable(buttonRow);
        MenuScreen.registerFocusable(buttonRow);
        buttonRow.setEnabled(true);
        buttonRow = MenuScreen.addGroup(root, buttonRowLayout, buttonRowParams);
        MenuScreen.addLabel(buttonRow, buttonLabelParams, Base.NLS("RESET DARK HARVEST"), font);
        addImageButton(buttonRow, buttonParams, 13, resetImage, resetImage);
        this.addFocusable(buttonRow);
        MenuScreen.registerFocusable(buttonRow);
        buttonRow.setEnabled(true);
    }

    @Override
    public void initRoot() {
        this.dialogMode = true;
        // The dialog exists before super.initRoot runs, and this screen listens to it, so its
        // answers arrive in handleEvent with the dialog as source.
        ConfirmDialog dialog = new ConfirmDialog(2, TextTable.getStrings(13));
        this.resetDialog = dialog;
        dialog.addListener(this);
        super.initRoot();
    }

    @Override
    public void handleEvent(int eventId, Object source, Object sub) {
        // Dialog answers: 0 returns to this screen, 1 runs the reset chosen by selectedAction, and
        // any other value does nothing.
        if(source == this.resetDialog) {
            if(eventId != 0) {
                if(eventId == 1) {
                    // The Wilderness reset starts a new game and saves it; any other
                    // selectedAction resets the battle screen's progress instead.
                    if(this.selectedAction == 12) {
                        GameController.instance.newGame(true);
                        GameController.instance.save();
                    }
                    else {
                        BattleScreen battle = BattleScreen.INSTANCE;
                        battle.initUi();
                        // Puts the battle screen back at state 0 with a fresh start time and with
                        // level, score, miss and shot counts at zero, then picks the first
                        // targets.
                        battle.stats.reset();
                        battle.state = 0;
                        MainActivity activity = Platform.activity;
                        battle.startTime = System.currentTimeMillis();
                        ByteBuffer2 counter = battle.saveBuffer;
                        // Clearing comes first, so the buffer is left empty: limit and position
                        // are both 0.
                        counter.clear();
                        counter.limit = counter.position;
                        counter.position = 0;
                        battle.level = 0;
                        battle.roundScore = 0;
                        battle.misses = 0;
                        battle.shotCount = 0;
                        battle.pickTargets(battle.activeTargets, 0);
                        GameHost.instance.dirty = true;
                    }

                    // Either reset ends by setting option flag 4 and going to the main menu rather
                    // than back to this screen.
                    GameHost.instance.setOptionFlag(4, true);
                    GameHost.instance.setActivity(MainMenuScreen2.current);
                }
            }
            else {
                GameHost.instance.setActivity(this);
            }

            return;
        }

        // All other events come from widgets, so the source's own eventId picks the action while
        // the eventId argument carries the value.
        switch(((Widget)source).eventId) {
            case 1: {
                close();
                break;
            }
            case 2: {
                playClick();
                GameHost.instance.attachActivity(PromoCodeScreen.instance);
                break;
            }
            case 3: {
                GameHost.instance.dirty = true;
                MainActivity activity = Platform.activity;
                // Here the argument is the slider step, so step 6 sets volume 60.
                AudioManager.setEffectVolume(eventId * 10);
                break;
            }
            case 4: {
                GameHost.instance.dirty = true;
                MainActivity activity = Platform.activity;
                AudioManager.setMusicVolume(eventId * 10);
                break;
            }
            case 5: {
                this.soundSlider.setValue(10);
                break;
            }
            case 6: {
                this.soundSlider.setValue(0);
                break;
            }
            case 7: {
                this.musicSlider.setValue(10);
                break;
            }
            case 8: {
                this.musicSlider.setValue(0);
                break;
            }
            case 10: {
                playClick();
                // A nonzero argument turns option flag 2 on; zero turns it off.
                GameHost.instance.setOptionFlag(2, eventId != 0 ? true : false);
                break;
            }
            case 11: {
                playClick();
                GameApp.instance2.requestRestore(GameController.instance, true);
                break;
            }
            case 12: {
                playClick();
                // Recorded before the dialog is attached, so the confirm branch knows which reset
                // to run.
                this.selectedAction = 12;
                ConfirmDialog dialog = this.resetDialog;
                // Stores the title on the dialog and updates its label only when the label exists,
                // so the title is right whether or not the dialog's widgets have been built.
                String title = dialog.title = Base.NLS("Reset Wilderness");
                TextLabel titleLabel = dialog.titleLabel;
                if(titleLabel != null) {
                    titleLabel.setText(title);
                }
                GameHost.instance.attachActivity(this.resetDialog);
                break;
            }
            case 13: {
                playClick();
                this.selectedAction = 13;
                ConfirmDialog dialog = this.resetDialog;
                String title = dialog.title = Base.NLS("Reset Dark Harvest");
                TextLabel titleLabel = dialog.titleLabel;
                if(titleLabel != null) {
                    titleLabel.setText(title);
                }
                GameHost.instance.attachActivity(this.resetDialog);
                break;
            }
        }
    }

    /**
     * Builds a row of min icon, slider and max icon and adds it to parent; the slider runs from 0
     * to 10, starts at value, and all three widgets report to this screen.
     */
    public final Slider createSlider(Container parent, int eventId, int value, Actor image, Actor track, int maxButtonId, int minButtonId) {
        Actor maxIcon = Actor.imageSet.getFrame(61);
        Actor minIcon = Actor.imageSet.getFrame(60);
        Slider slider = new Slider(0);
        slider.eventId = eventId;
        slider.state = 16;
        slider.max = 10;
        slider.setValue(value);
        slider.image = image;
        slider.track = track;
        slider.addListener(this);
        Container row = new Container();
        row.layout = new BoxLayout2(16, 1);
        Icon maxButton = new Icon();
        maxButton.eventId = maxButtonId;
        maxButton.image = maxIcon;
        maxButton.setEnabled(true);
        maxButton.addListener(this);
        Icon minButton = new Icon();
        minButton.eventId = minButtonId;
        minButton.image = minIcon;
        minButton.setEnabled(true);
        minButton.addListener(this);
        // Added left to right, so the min button sits before the slider and the max button after
        // it.
        row.add(minButton);
        row.add(slider);
        row.add(maxButton);
        parent.add(row);
        return slider;
    }

    @Override
    public void close() {
        // Converts steps back to the stored scale of 0 to 100: step 4 gives 40.
        int musicVolume = (this.musicSlider.value) * 10;
        int effectVolume = (this.soundSlider.value) * 10;
        GameApp.musicVolume = musicVolume;
        GameApp.effectVolume = effectVolume;
        MusicPlayer.setMusicEnabled(musicVolume);
        super.close();
    }
}
