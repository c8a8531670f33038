/*
 * Drives the real Micro through key presses from MicroRunner and checks menu navigation, the
 * options that pick the level and stage, the name editor, and record keeping. One game is started
 * for the whole class. Before each test it is brought back to the main menu with level and stage
 * 0, so each test must leave it in a state that toMainMenu can restore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static Micro game;

    @BeforeClass
    public static void start() throws Exception {
        game = MicroRunner.start();
    }

    @Before
    public void toMainMenu() throws Exception {
        // If a ride is showing, the canvas menu command brings the menu back first.
        if (!Micro.menuShown) toMenu();
        game.mc.level.value = game.mc.stage.value = 0;
        game.levelBuilder.build(0, 0);
        game.mc.setPanel(game.mc.main, true);
    }

    private static void press(int... codes) throws Exception {
        MicroRunner.press(game, codes);
    }

    private static void toMenu() throws Exception {
        game.gameCanvas.commandAction(game.gameCanvas.menuCommand, game.gameCanvas);
        // The command is handled on the game's own thread, so the test polls until the main panel
        // is current.
        MicroRunner.waitFor(() -> game.mc.current == game.mc.main, 2000);
    }

    @Test
    public void optionsChangeTheStageThatStarts() throws Exception {
        // The keys are expected to set level 1 and stage 2 before FIRE starts the ride. The check
        // compares the ride against a freshly built stage (1, 2).
        press(MicroRunner.DOWN, MicroRunner.RIGHT, MicroRunner.DOWN, MicroRunner.LEFT, MicroRunner.UP, MicroRunner.UP, MicroRunner.FIRE);
        MicroRunner.waitFor(() -> !Micro.menuShown, 2000);
        LevelBuilder expected = new LevelBuilder();
        expected.build(1, 2);
        assertEquals(expected.finishX, game.gameLogic.finishX);
        assertEquals(expected.getTitle(1, 2), game.gameCanvas.message);
    }

    @Test
    public void nameEditorChangesTheLettersAndReturnsToTheMainMenu() throws Exception {
        press(MicroRunner.DOWN, MicroRunner.DOWN, MicroRunner.DOWN, MicroRunner.DOWN, MicroRunner.FIRE);
        assertEquals(game.mc.name, game.mc.current);
        press(MicroRunner.UP, MicroRunner.RIGHT, MicroRunner.DOWN, MicroRunner.DOWN, MicroRunner.FIRE, MicroRunner.FIRE);
        assertEquals(game.mc.main, game.mc.current);
        assertEquals("Имя: BZA", game.mc.nameItem.label);
    }

    @Test
    public void aFinishedRideSetsTheRecordOnlyWhenBetterAndRecordsSurviveAReload() throws Exception {
        press(MicroRunner.FIRE);
        MicroRunner.waitFor(() -> !Micro.menuShown, 2000);
        // The pause lets the ride start. UP is then pressed and never released, so it stays held
        // for the whole ride.
        Thread.sleep(200);
        game.gameCanvas.keyPressed(MicroRunner.UP);
        MicroRunner.waitFor(() -> game.mc.current == game.mc.result, 20000);
        long time = game.mc.recordTimes[0];
        assertTrue(time > 300 && time < 700);
        // The label prefixes, five and seven characters long, are stripped so the record label can
        // be rebuilt from the name and the time.
        String name = game.mc.nameItem.label.substring(5);
        assertEquals("Рекорд: " + name + " " + game.mc.timeItem.label.substring(7), game.mc.recordItem.label);

        press(MicroRunner.FIRE);
        MicroRunner.waitFor(() -> !Micro.menuShown, 2000);
        // FIRE on the result panel starts the next stage, stage 1.
        assertEquals(1, game.mc.getStage());
        toMenu();

        // Times are fed in the order +50, +60, +40. The stage 1 record becomes +50, stays at +50,
        // then drops to +40, which matches min(other, time + 50) at each step.
        for (long other : new long[] { time + 50, time + 60, time + 40 }) {
            game.mc.setTime(other);
            game.mc.onEvent(2);
            assertEquals(Math.min(other, time + 50), game.mc.recordTimes[1]);
        }
        // Closing and loading a new controller checks that records and names persist outside the
        // first MenuController.
        game.mc.close();
        MenuController reloaded = new MenuController(game);
        reloaded.load(1);
        assertEquals(time, reloaded.recordTimes[0]);
        assertEquals(time + 40, reloaded.recordTimes[1]);
        assertEquals(name, reloaded.recordNames[1]);
    }

    @Test
    public void moveDownStaysInsideAListThatEndsWithInfoRows() throws Exception {
        MenuPanel actionThenInfo = new MenuPanel("", game, null, null), infoOnly = new MenuPanel("", game, null, null);
        actionThenInfo.addItem(new MenuItem(game.mc, "Старт", null));
        actionThenInfo.addItem(new MenuItem(game.mc, "-"));
        infoOnly.addItem(new MenuItem(game.mc, "-"));
        // Moving down from the only action row must not land on the info row below it, so the
        // selection stays at 0.
        actionThenInfo.moveDown();
        assertEquals(0, actionThenInfo.getSelectedIndex());
        infoOnly.moveDown();
        // An info-only panel must survive moveDown and paint without throwing, so no assertion
        // follows.
        infoOnly.paint(Image.createImage(100, 100).getGraphics());
    }
}
