/*
 * Runs the MIDlet life cycle and builds the application in steps, one per advanceStep call, while
 * a splash canvas is shown: record storage, sound, the main canvas, the menu screen, the game
 * controller, then switching the display to the main canvas. It holds the shared static state,
 * meaning settings, high scores, flags and the random source. It also seeds the record store with
 * default data and can open a web page through the platform before exiting.
 */
package fido;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMIDlet extends MIDlet
{
   public Runtime runtime=Runtime.getRuntime();

   // application resources
   private static final String[] tuneNames={"main", "juego"};
   private static final String[] clipNames={ "obj"};
   /**
    * One flag per entry, passed to SoundPlayer with the tune and clip names.
    */
   private static final boolean[] loopFlags={true, true, true, true, true, true, true, true};
   public int startupStep=0;
   public SignCanvas mainCanvas=null;
   public GameScreen menuScreen=null;
   public GameController gameScreen=null;

   public RecordStoreHelper dataStore=null;

   public static final DataTable textResource=new DataTable("/fido/dat/tx", false);
   public SoundPlayer soundPlayer=null;
   private LoadingCanvas splashCanvas=new LoadingCanvas(this);
   public static Random random=new Random();

   //application global data
   public static final boolean hasSound=SoundPlayer.playing;

   /**
    * The first setting takes its default from SoundPlayer.playing, read when the class loads.
    */
   private static final boolean[] defaultSettings={ hasSound, false, false};
   /**
    * Paired with recordTypes by index: one entry per record that initData creates, eight in all.
    */
   public static final byte[] recordSizes={3, 1, 5, 3, 3, 3, 3, 3};
   public static final byte[] recordTypes={0, 1, 2, 1, 1, 1, 1, 1};
   public static boolean[] settings={false, false, false};

   public static int[] scores={0, 0, 0, 0, 0};
   public static byte[][] scoreNames={{0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}};

   public static boolean paused=false, lowDetail=false, started=false;

   /**
    * Records are written with indices 1 to 8: settings, one byte, five default scores, then a
    * three-byte default name for each score.
    */
   private final void initData(){
      for(byte i=0; i<recordSizes.length; i++){
         RecordStoreHelper.addRecord(recordTypes[i], recordSizes[i]);
      }

      RecordStoreHelper.saveBooleans((byte)1, defaultSettings);
      RecordStoreHelper.saveBytes((byte)2, new byte[]{0});

      int[] tmpscores={75000,50000,25000,10000,5000};
      RecordStoreHelper.saveInts((byte)3, tmpscores);

      byte[] defaultName={13, 10, 27};
      for(int k=0; k<tmpscores.length; k++) RecordStoreHelper.saveBytes((byte)(4+k), defaultName);
   }

   /**
    * Each call does one build step and moves startupStep forward; after the last step, calls only
    * increment it.
    */
   public final void advanceStep(){
      switch(startupStep){
         case 0:
            dataStore=new RecordStoreHelper(8);
               // Defaults are written, and settings read back, only when the record store reports
               // it must be rebuilt.
               if(RecordStoreHelper.needsRebuild){
                  initData();
                  settings=RecordStoreHelper.loadBooleans(1, settings.length);
               }
            break;
         case 1:
            soundPlayer=new SoundPlayer(tuneNames, clipNames, loopFlags, "/fido/snd/");
            break;
         case 2:
            mainCanvas=new SignCanvas(this);
            break;
         case 3:
            try{ menuScreen=new GameScreen(this, false); }catch(RuntimeException ree){ree.printStackTrace();}
            menuScreen.reloadOptions();
            break;
         case 4:
            gameScreen=new GameController(this);
            break;
         case 5:
            Display.getDisplay(this).setCurrent(mainCanvas);
            mainCanvas.screenMode=0;
            // Clearing the splash reference stops the repaint below on this and all later calls.
            splashCanvas=null;
            break;
         default:
            break;
      }
      startupStep++;
      try{
            if(splashCanvas != null){
               splashCanvas.repaint(0,0,240,320);
            }
      }catch(RuntimeException e){e.printStackTrace();}
   }

   public final void startApp()
   {
      // Sets the splash only on first start, so resuming keeps the current screen.
      if(Display.getDisplay(this).getCurrent() == null){
         Display.getDisplay(this).setCurrent(splashCanvas);
      }
   }

   public static final int randomInt(int low, int high) {
      // The unsigned shift makes the value non-negative, so the result lies in [low, high-1]. For
      // example, randomInt(3, 7) gives 3 to 6, and equal bounds return high.
      return (low == high) ? high : (random.nextInt()>>>1)%(high-low)+low;
   }

   public final void pauseApp()
   {
   }

   public static String url = "http://portal.example/portal_wap/index.asp?i=4&j=93&c=nok_S43&b=1.6";
   public static int pageIndex = 0;

   public void launchUrl() {
        try{ soundPlayer.playTrack((byte)100); }catch(RuntimeException re) {}
        try
        {
            // The page index is added as the p parameter. When platformRequest returns true, the
            // app exits so the request can be handled, and any failure is ignored.
            boolean succeeded = platformRequest(url + "&p="+pageIndex);
            if (succeeded) {
                try{ exitApp(); }catch(RuntimeException re){ re.printStackTrace();}
            }
        }
        catch (Exception e)
        {
        }
    }

   public final void destroyApp(boolean unconditional)
   {
   }

   /**
    * Calls destroyApp before notifyDestroyed, following the MIDP shutdown order.
    */
   public final void exitApp(){
      destroyApp(true);
      notifyDestroyed();
   }
}
