/*
 * Builds the menu panels in stages, keeps the player's name and best times, and turns queued keys
 * into panel moves and track starts. load must run parts 1 to 7 in order: part 1 needs the level
 * builder's counts, parts 3 to 5 attach panels to the main panel from part 2, and setPanel reads
 * nameItem and name, so it works only after part 3. keyPressed stores keys, and onEvent(1) applies
 * them one per frame. Each level and stage pair owns one record slot, at index level * stageCount
 * + stage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Контроллер меню: панели, настройки, имя игрока и рекорды
 */
public class MenuController {
   /**
    * Код команды "Назад" для keyPressed
    */
    public static final int BACK = -1;
    /**
     * The store holds one record: the three name bytes, then for each track a long time and a UTF
     * name, in slot order.
     */
    private static final String STORE = "MicroRecords";

    public Micro game;
    MenuPanel current, main, name, records, result;
    MenuItem start, level, stage, control, nameItem, recordsItem, exit;
    MenuItem timeItem, recordItem, next, again;
    private Command back;
    /**
     * The same array is handed to the name panel in part 3 and written out by close.
     */
    private byte[] nameChars = "AAA".getBytes();
    long[] recordTimes;
    String[] recordNames;
    private long time;
    /**
     * Zero means no key is waiting; a newer press replaces one not yet handled.
     */
    private int pendingKey = 0;
    private boolean restart = false;

    public MenuController(Micro game) {
        this.game = game;
    }

   /**
    * Выполняет часть загрузки меню
    */
    public void load(int part) {
        switch( part ) {
            case 1:
                recordTimes = new long[game.levelBuilder.levelCount * game.levelBuilder.stageCount];
                recordNames = new String[recordTimes.length];
                try {
                    // Opening without create throws when no store exists, so on a first run the
                    // catch leaves the name AAA and every time at zero; a short record keeps the
                    // entries read before its end.
                    RecordStore rs = RecordStore.openRecordStore(STORE, false);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    rs.closeRecordStore();
                    in.readFully(nameChars);
                    for(int i = 0; i < recordTimes.length; ++i) {
                        recordTimes[i] = in.readLong();
                        recordNames[i] = in.readUTF();
                    }
                } catch (Exception e) { }
                break;
            case 2:
                main = new MenuPanel("Меню", game, null, null);
                main.addItem(start = new MenuItem(this, "Старт", null));
                main.addItem(level = new MenuItem(this, "Уровень: ", numbers(game.levelBuilder.levelCount)));
                main.addItem(stage = new MenuItem(this, "Трасса: ", numbers(game.levelBuilder.stageCount)));
                main.addItem(control = new MenuItem(this, "Управление: ", numbers(2)));
                main.addItem(nameItem = new MenuItem(this, "Имя: ", null));
                main.addItem(recordsItem = new MenuItem(this, "Рекорды", null));
                main.addItem(exit = new MenuItem(this, "Выход", null));
                break;
            case 3:
                name = new MenuPanel("", game, main, nameChars);
                nameItem.target = name;
                break;
            case 4:
                records = new MenuPanel("Рекорды", game, main, null);
                recordsItem.target = records;
                break;
            case 5:
                result = new MenuPanel("", game, main, null);
                result.addItem(timeItem = new MenuItem(this, ""));
                result.addItem(recordItem = new MenuItem(this, ""));
                result.addItem(next = new MenuItem(this, "Дальше", null));
                result.addItem(again = new MenuItem(this, "Заново", null));
                MenuItem menu = new MenuItem(this, "Меню", null);
                menu.target = main;
                result.addItem(menu);
                break;
            case 6:
                back = new Command("Назад", Command.BACK, 1);
                break;
            case 7:
                setPanel(main, true);
                break;
        }
    }

    private static String[] numbers(int count) {
        // numbers(3) gives 1, 2, 3, so a shown number is one more than the stored value.
        String[] values = new String[count];
        for(int i = 0; i < count; ++i)
            values[i] = String.valueOf(i + 1);
        return values;
    }

   /**
    * Время в сотых долях секунды в виде 12.34
    */
    private static String timeText(long t) {
        // 1234 gives 12.34, and 1205 gives 12.05 because a remainder under 10 gets a leading zero.
        return t / 100 + "." + ( t % 100 < 10 ? "0" : "" ) + t % 100;
    }

    private String recordText(int index) {
        // A zero time means the slot has no record yet.
        return recordTimes[index] == 0 ? "-" : recordNames[index] + " " + timeText(recordTimes[index]);
    }

    public void show() {
        game.gameCanvas.addCommand(back);
        setPanel(main, true);
    }

    public void hide() {
        game.gameCanvas.removeCommand(back);
    }

   /**
    * Делает панель текущей; панель рекордов заполняется заново
    */
    public void setPanel(MenuPanel p, boolean refresh) {
        // The name row is relabelled on every panel change, so an edited name shows on the return
        // to main.
        nameItem.label = "Имя: " + name.getText();
        // The records list is rebuilt from the level selected now, with one row per stage plus a
        // Back row to main.
        if( p == records ) {
            records.clearItems();
            for(int i = 0; i < game.levelBuilder.stageCount; ++i)
                records.addItem(new MenuItem(this, game.levelBuilder.getTitle(getLevel(), i) + ": " + recordText(getLevel() * game.levelBuilder.stageCount + i)));
            MenuItem item = new MenuItem(this, "Назад", null);
            item.target = main;
            records.addItem(item);
        }
        if( refresh )
            p.refresh();
        current = p;
    }

    public void paint(Graphics g) {
        current.paint(g);
    }

   /**
    * Запоминает нажатие для следующего onEvent(1)
    * @param action игровое действие клавиши или BACK
    */
    public void keyPressed(int action) {
        pendingKey = action;
    }

   /**
    * @param event 0 игра запущена, 1 очередной кадр меню, 2 трасса пройдена
    */
    public void onEvent(int event) {
        switch( event ) {
            case 0:
                game.gameToMenu();
                break;
            case 1:
                // The key is cleared before dispatch so each press is acted on once; FIRE, RIGHT
                // and LEFT become MenuItem key codes 1, 2 and 3, and BACK leaves the menu from
                // main or otherwise climbs to the current panel's parent.
                int key = pendingKey;
                pendingKey = 0;
                if( key == Canvas.UP )
                    current.moveUp();
                else if( key == Canvas.DOWN )
                    current.moveDown();
                else if( key == Canvas.FIRE )
                    current.handleKey(1);
                else if( key == Canvas.RIGHT )
                    current.handleKey(2);
                else if( key == Canvas.LEFT )
                    current.handleKey(3);
                else if( key == BACK && current == main )
                    game.menuToGame();
                else if( key == BACK )
                    setPanel(current.getParent(), true);
                break;
            case 2:
                // With 5 stages, level 1 stage 2 uses slot 7.
                int index = getLevel() * game.levelBuilder.stageCount + getStage();
                // Only a first time or a strictly faster one is kept; a tie keeps the earlier
                // holder's name.
                if( recordTimes[index] == 0 || time < recordTimes[index] ) {
                    recordTimes[index] = time;
                    recordNames[index] = name.getText();
                }
                result.setTitle(game.levelBuilder.getTitle(getLevel(), getStage()));
                timeItem.label = "Время: " + timeText(time);
                recordItem.label = "Рекорд: " + recordText(index);
                game.gameToMenu();
                setPanel(result, true);
                break;
        }
    }

   /**
    * Строка меню выбрана или изменена
    */
    public void itemChosen(MenuItem item) {
        if( item == next ) {
            // Next wraps through the stages into the following level: with 3 levels of 5 stages,
            // level 2 stage 4 goes to level 0 stage 0.
            stage.value = ( getStage() + 1 ) % game.levelBuilder.stageCount;
            if( stage.value == 0 )
                level.value = ( getLevel() + 1 ) % game.levelBuilder.levelCount;
        }
        // The track is rebuilt whenever the level or stage changes, so the next start uses it.
        if( item == level || item == stage || item == next )
            game.levelBuilder.build(getLevel(), getStage());
        if( item == start || item == next || item == again ) {
            // needsRestart reads and clears restart, so one start yields one restart.
            restart = true;
            game.menuToGame();
        } else if( item == exit ) {
            // Exit only clears Micro.running; the exit test checks that the game is destroyed
            // afterwards.
            Micro.running = false;
        }
    }

   /**
    * Нужен ли перезапуск трассы; отвечает true один раз на запрос
    */
    public boolean needsRestart() {
        boolean r = restart;
        restart = false;
        return r;
    }

    public int getLevel() {
        return level.value;
    }

    public int getStage() {
        return stage.value;
    }

    public int getControlMode() {
        return control.value;
    }

    public void setControlMode(int mode) {
        control.value = mode;
    }

    public void setTime(long time) {
        this.time = time;
    }

   /**
    * Сохраняет имя и рекорды
    */
    public void close() {
        // Writes the same layout that load reads, with an empty name for slots never set.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(nameChars);
            for(int i = 0; i < recordTimes.length; ++i) {
                out.writeLong(recordTimes[i]);
                out.writeUTF(recordNames[i] == null ? "" : recordNames[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The first save adds record 1 and later saves overwrite it; any failure is ignored.
            if( rs.getNumRecords() == 0 )
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) { }
    }
}
