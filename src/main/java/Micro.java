import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Основной класс приложения
 * communicates with OS
 * reads resource files
 */
public class Micro extends MIDlet implements Runnable {  
   /**
    * Холст отрисовки, обрабатывает команды
    */
    public GameCanvas gameCanvas;      
   /**
    * Создаёт уровни
    */
    public LevelBuilder levelBuilder;
   /**
    * Игровая логика, выполняет шаги физики
    */
    public GameLogic gameLogic;
    
   /**
    * Контроллер меню
    */
    public MenuController mc;
    
    private Thread gameThread = null;

   /**
    * Приложение завершается
    */
    public boolean killed = false;
    
   /**
    * Циклов обсчёта физики за кадр
    */
    public int physicsLoops = 2;
    
   /**
    * Время начала игры
    */
    public long startTime = 0;
   /**
    * Накопленное игровое время
    */
    public long dif = 0;
   /**
    * Момент перезапуска после сообщения
    */
    public long endTime = 0;
   /**
    * Загрузка ресурсов завершена
    */
    public boolean ready = false;

   /**
    * Добавлять время на следующем шаге физики
    */
    public boolean clockRunning = false;

   /**
    * Главный цикл работает
    */
    public static boolean running = false;
   /**
    * Приложение на паузе
    */
    public static boolean paused = true;
    public static final int time_interval = 30;
   /**
    * Сейчас показывается меню
    */
    public static boolean menuShown;

   /**
    * Продвижение к завершению загрузки ресурсов
    */
    public static int loadStage = 0;
    public static final int LOAD_STAGES = 10;

    /**
     * Переводит из игры в меню
     */
    public void gameToMenu() {
        gameCanvas.toMenu();
        menuShown = true;
        mc.show();
    }
    /**
     * Переключает с меню в игру
     */
    public void menuToGame() {
        mc.hide();
        menuShown = false;
        gameCanvas.toGame();
    }
    
    /**
     * Выполняет очередной шаг загрузки ресурсов и возвращает затраченное время
     */
    private long doLoad()
    {
        long s1, s2;
        // The counter advances before the switch, so each call runs exactly one loading stage, in
        // order from 1 to LOAD_STAGES.
        loadStage++;
        gameCanvas.repaint();
        s1 = System.currentTimeMillis();
        
        switch(loadStage)
        {
            case 1: // level builder
                 levelBuilder = new LevelBuilder();
                 break;
            case 2: // game logic
                 // Stage 2 needs the LevelBuilder from stage 1.
                 gameLogic = new GameLogic(levelBuilder);
                 gameCanvas.setLogic(gameLogic);
                 break;
            case 3: // menu controller
                 mc = new MenuController(this);
                 mc.load(1);
                 break;
            case 4:
                 mc.load(2);
                 break;
            case 5:
                 mc.load(3);
                 break;   
            case 6:
                 mc.load(4);
                 break;
            case 7:
                 mc.load(5);
                 break;
            case 8:
                 mc.load(6);
                 break;
            case 9:
                 mc.load(7);
                 break;
            case 10:
                 // Stage 10 needs mc from stage 3 and gameLogic from stage 2, so it has to stay last.
                 gameCanvas.setMenu(mc);
                 gameCanvas.setOffset(-50, 150);
                 setMode(1);
                 break;
            default:
                 // Once every stage is done, loadStage stays at LOAD_STAGES and each call sleeps 100 ms instead.
                 // This keeps the countdowns in init moving even after loading has finished.
                 loadStage--;
                 try { Thread.sleep(100); } catch (InterruptedException e) { }	    	    			
                 break;
        }
        
        s2 = System.currentTimeMillis();
                     
        return s2-s1;        
    }

   /**
    * Срабатывает при запуске программы: показывает два экрана не меньше 3 секунд каждый,
    * попутно загружая ресурсы, затем дозагружает остальное
    */
    public void init() {      
      Thread.yield();
      long INTRO_TIME = 3000;
      long WAIT_TIME = 3000;
      gameCanvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(gameCanvas);
      gameCanvas.setScreen(1);
      
      // Stages keep loading while the platform has not yet shown the canvas.
      while( !gameCanvas.isShown() )
      {
	  doLoad();
      }

      // Экран 1
      while( INTRO_TIME > 0 )
      {
         // Each pass subtracts the time the stage took, so screen 1 lasts at least 3000 ms. A slow
         // stage can overrun that, for example a 3100 ms total.
         INTRO_TIME -= doLoad();
      }
      
      gameCanvas.setScreen(2);
      
      // Экран 2
      while( WAIT_TIME > 0 ) 
      {
         WAIT_TIME -= doLoad();
      }

      // Дозагрузка оставшихся ресурсов
      while( loadStage < LOAD_STAGES)
      {
         doLoad();
      }

      gameCanvas.setScreen(0);      
      ready = true;
    }
    
   /**
    * Читает заданное количество байтов из файла
    */
    public static byte[] readBigFile(String filename, int size) {
       byte buffer[] = null;
       InputStream fis = null;
       try { //open file
           // Using the String class's loader with a leading "/" resolves the name from the root of
           // the application's resources.
           fis = filename.getClass().getResourceAsStream("/" + filename);

            buffer = new byte[size];
            // One read may return fewer bytes than asked, so reading goes on until the buffer is
            // full or the file ends.
            for( int n = 0, got; n < size && ( got = fis.read(buffer, n, size - n) ) > 0; n += got ) { }
        } catch (IOException e) { buffer = null; }
        try { fis.close(); } catch (IOException e) { }

        return buffer;
    }
    
   /**
    * Буфер для чтения одного байта из потока
    */
    private static byte b[] = new byte[1];
    /**
     * Byte values above 127 come back negative, because Java's byte is signed.
     */
    public static byte readByte(InputStream fis) {
        try {
            fis.read(b, 0, 1);
        } catch (IOException e) { }

        return b[0];
    }

   /**
    * Запрашивает файл
    */
    public static InputStream readFile(String filename) {
        InputStream fis;

        // Names with or without a leading "/" resolve to the same resource. An empty name throws
        // StringIndexOutOfBoundsException.
        if( filename.charAt(0)=='/') 
            fis = filename.getClass().getResourceAsStream( filename );
        else
            fis = filename.getClass().getResourceAsStream("/" + filename);

        return fis;
        
    }
    
    /**
    * Заводит новую игру с начала
    * @param showMessage показать сообщение уровня
    */
    public void restart(boolean showMessage) {
        gameLogic.reset(true);

        startTime = 0;
        dif = 0;
        endTime = 0;

        if( showMessage )
	    gameCanvas.showMessage(levelBuilder.getTitle(mc.getLevel(), mc.getStage()), 3000);
        
        gameCanvas.reset();
    }
    
    
    protected void destroyApp(boolean arg0) {
        // Clearing this flag ends the main loop at its next check.
        running = false;
        
        // ждёт, пока gameCanvas освободится; a second call, from the platform and then from the
        // end of the main loop, does nothing
        synchronized( gameCanvas )
        {
            if( killed ) return;
            killed = true;
        }
        
        mc.close();
        
	    notifyDestroyed();
    }

    protected void startApp() {
        running = true;
        paused = false;

        // The thread is created only once. When startApp runs again after pauseApp, it only resets
        // the flags, and the existing loop carries on.
        if( gameThread == null ) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    protected void pauseApp() {
        paused = true;
        // Switches to the menu only if the game is showing, so repeated pauses do not call
        // gameToMenu twice.
        if( !menuShown ) 
            gameToMenu();
        System.gc();
    }
    
   /**
    * Главный цикл игры
    */
    public void run() {               
        // init runs only on the first start, because it sets ready at its end.
        if( !ready ) {
            init();
        }

        gameCanvas.setCommandListener(gameCanvas);        
        restart(false);  
                
        mc.onEvent(0);
        
        if(mc.needsRestart())  restart(true);
        
        long prev = 0;
        

    MAIN:
        while(  running  ) {
            // Both sides receive the same value from checkControlMode, so they match until the
            // menu changes its mode again.
            if( gameLogic.getControlMode() != mc.getControlMode() ) {
                int moveKey = gameCanvas.checkControlMode(mc.getControlMode());
                gameLogic.setControlMode(moveKey);
                mc.setControlMode(moveKey);
            }

            try {
                if( menuShown ) {
                    mc.onEvent(1);
                    if (mc.needsRestart())
                        restart(true);
                }

                // physicsLoops steps run per frame. A value of zero or less runs none.
                for(int i=physicsLoops; i>0; --i) {
                    // Each step adds 20 to dif while clockRunning is set. With 2 loops per frame that
                    // is 40 per frame, so 50 frames give dif = 2000.
                    if( clockRunning ) {
                        dif += 20;
                    }

                    if( startTime == 0 ) {
                       startTime = System.currentTimeMillis();
                    }

                    int stepResult = gameLogic.step();

                    // 3: сообщение и перезапуск через 3 секунды
                    if( stepResult == 3 && endTime == 0 ) {
                        endTime = System.currentTimeMillis() + 3000;
                        gameCanvas.showMessage("Нидойшов", 3000);
                        gameCanvas.repaint();
                        gameCanvas.serviceRepaints();
                    }

                    // restart sets endTime back to 0, so this fires once per deadline.
                    if( endTime != 0 && endTime < System.currentTimeMillis() ) {
                        restart( true );
                    }

                    if( stepResult == 5 ) {
                        gameCanvas.showMessage("Нидойшов", 3000);
                        gameCanvas.repaint();
                        gameCanvas.serviceRepaints();

                        try {
                            long gap = 1000;
                            // The wait lasts at most 1000 ms and ends no later than endTime. If
                            // the deadline is 400 ms away it sleeps 400 ms. If the deadline has
                            // passed, gap is not positive and there is no sleep.
                            if( endTime > 0 )
                              gap = Math.min( endTime - System.currentTimeMillis(), 1000 );
                            if( gap > 0 )
                             Thread.sleep( gap );
                        } catch (InterruptedException e) { }

                        restart(true);
                    } else if( stepResult == 4 ) {
                        // Clearing startTime makes the next step record a new start time.
                        startTime = 0;
                        dif = 0;
                    } else if( stepResult == 1 || stepResult == 2 ) {
                        if( stepResult == 2 ) {
                            // With dif = 1230 this gives 1220, and setTime then receives 122.
                            dif -= 10;
                        }

                        goalLoop();
                        mc.setTime(dif / 10);
                        mc.onEvent(2);
                        if( mc.needsRestart() )  restart(true);
                        // goalLoop or onEvent may have cleared running, so the loop checks it
                        // before stepping again.
                        if( !running ) break MAIN;
                    }

                    clockRunning = stepResult != 4;
                }

                if( running ) {
                    gameLogic.update();
                    // prev starts at 0, so the first frame never waits.
                    long diff = System.currentTimeMillis() - prev;
                    // Pads each frame to time_interval. For diff = 12 it waits 18 ms. The wait
                    // never goes below 1 ms, because wait(0) would block until a notify.
                    if( diff < time_interval ) {
                        try {
                            synchronized(this) {
                                // Object.wait needs the monitor of this, or it throws
                                // IllegalMonitorStateException.
                                this.wait( Math.max( time_interval - diff, 1 ) );
                            }
                        } catch (InterruptedException e) { }

                        prev = System.currentTimeMillis();
                    } else {
                        prev = System.currentTimeMillis();
                    }
                    
                    gameCanvas.repaint();
                }
            } catch( Exception e ) {
                // Any exception skips only the rest of the current frame. The loop ends only
                // when running is cleared.
                continue;
            }
        }
        
        destroyApp(true);                             
    }


    /**
     * Показывает сообщение о голе в течение секунды, продолжая шаги физики
     */
    public void goalLoop() {
        long prev = 0;

        if( !gameLogic.wheelieFinish )
            gameCanvas.showMessage("Мочно вопще!", 1000);
        else
            gameCanvas.showMessage("На Осои", 1000);

        // This local endTime hides the field, so the goal pause never touches the restart
        // deadline.
        long endTime = System.currentTimeMillis() + 1000;

        while( endTime > System.currentTimeMillis() ) {
            // Leaves at once if the menu was opened during the pause.
            if( menuShown ) {
                gameCanvas.repaint();
                return;
            }

            for(int i=physicsLoops; i>0; --i) {
                int stepResult = gameLogic.step();
                
                // Result 5 sleeps out the rest of the second and then ends the pause.
                if( stepResult == 5 ) {
                    try {
                        long gap;
                        if( (gap = endTime - System.currentTimeMillis()) > 0 )
                          Thread.sleep( gap );
                        return;
                    } catch( InterruptedException e ) {
                        return;
                    }
                }
            }

            gameLogic.update();

            long diff = System.currentTimeMillis() - prev;
            if( diff < time_interval ) {
                try {
                    synchronized(this) {
                        this.wait( Math.max( time_interval - diff, 1 ) );
                    }
                } catch (InterruptedException e) { }

                prev = System.currentTimeMillis();
            } else {
                prev = System.currentTimeMillis();
            }

            gameCanvas.repaint();
        }
    }      
             
    // the parameter holds the number of times the game logic will be called 
    // before the data is rendered
    public void setNumPhysicsLoops(int physicsLoops)
    {
        this.physicsLoops = physicsLoops;
    }


    public void setMode(int mode)      
    {
        gameLogic.setMode(mode);
    }
}
