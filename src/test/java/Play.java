import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Drives a fresh game inside the emulator context as a player does: keys, frames and a drawn screen. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static MainGameScreen game;
    static final Image screen;

    static {
        // The emulator context must exist before the screen image is created.
        Emulator.init();
        screen = Image.createImage(176, 220);
    }

    /** A new game past its "press any key" screen; storyStep 1 skips the first map's story question. */
    static MainGameScreen newGame(int storyStep) throws Exception {
        // listRecordStores gives null when no store exists. Any old save is deleted so each game
        // starts fresh.
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("save");
        }
        // Skill levels, visited maps, shortcuts and purchases live in statics that outlive a game,
        // so each is reset here.
        for (int i = 0; i < GameData.skillLevels.length; i++) {
            GameData.skillLevels[i] = 0;
        }
        for (int i = 0; i < GameData.visitedMaps.length; i++) {
            GameData.visitedMaps[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            MainGameScreen.shortcuts[i] = -1;
        }
        MainGameScreen.unlockShop = MainGameScreen.unlockSave = false;
        Billing.setPaidForTest(false);
        Stats.storyStep = storyStep;
        Stats.bonusCount = 0;
        // With game null, the first frame only advances Stats and no old game ticks.
        game = null;
        frames(1);
        game = new MainGameScreen();
        game.init();
        // Fire passes the "press any key" screen.
        press(FIRE);
        return game;
    }

    static void press(int keyCode) {
        // Down and up are both sent before the frame runs, so a press counts as one tap.
        Stats.keyDown(keyCode, game.getGameAction(keyCode));
        Stats.keyUp(keyCode, game.getGameAction(keyCode));
        frames(1);
    }

    static void keys(int[] keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    /** Holds a key down for the given frames. */
    static void hold(int keyCode, int count) {
        Stats.keyDown(keyCode, game.getGameAction(keyCode));
        frames(count);
        Stats.keyUp(keyCode, game.getGameAction(keyCode));
    }

    /** Runs frames, drawing each one as the host does. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Stats.nextFrame();
            if (game != null) {
                game.tick();
                game.paint(screen.getGraphics());
            }
        }
    }

    /** Confirms the open prompt's first answer after its opening animation, and lets it close. */
    static void answer(int downs) {
        // Four frames let the prompt open, and twelve let it close before the next step.
        frames(4);
        for (int i = 0; i < downs; i++) {
            press(DOWN);
        }
        press(FIRE);
        frames(12);
    }

    // The first active map object of the type, or null
    static Monster find(int type) {
        for (int i = 1; i < GameWorld.sprites.length; i++) {
            Monster m = (Monster) GameWorld.sprites[i];
            if (m.active && m.type == type) {
                return m;
            }
        }
        return null;
    }

    // A new game and its first world frame, which brings out the objects around the start
    static void start() throws Exception {
        newGame(1);
        frames(1);
    }

    // Takes every enemy but the one given off the map for this visit, as if killed
    static void removeEnemiesBut(Monster kept) {
        for (int i = 1; i < GameWorld.sprites.length; i++) {
            Monster m = (Monster) GameWorld.sprites[i];
            if (m.active && m.isEnemy() && m != kept) {
                // The kill is recorded before the reset so the object stays off the map for this
                // visit.
                GameWorld.markKilled(m);
                m.reset();
            }
        }
    }

    static void place(Sprite s, int col, int row) {
        // Tiles are 16 pixels and the sprite goes to the centre, so column 2 gives x = 40.
        s.setX(col * 16 + 8);
        s.setY(row * 16 + 8);
    }
}
