/*
 * Drives the game loop on its own thread: each tick repaints the canvas, counts frames, repeats
 * any held key, runs a minute and second countdown while countingDown is set, then sleeps for what
 * is left of the frame budget. The constructor starts the thread at once, and setTimer loads the
 * countdown values. lastStartMs and lastEndMs hold timestamps around the sleep, and inside each
 * tick they briefly become negative durations.
 */
package fido;

public class GameTimer extends Thread {

   public static final int frameRate;

   static{
         int tmp=25;
         if("S60".toLowerCase().equals("c65") || "S60".toLowerCase().equals("s65") || "S60".toLowerCase().equals("SAMm2m") ){
            tmp=10;
         }
         frameRate=tmp;
   }

   /**
    * With frameRate at 25 this gives 1000/25 = 40 ms per frame.
    */
   public static int frameDelay=1000/frameRate;

   private SignCanvas canvas=null;
   public boolean running=false, paused=false;
   public boolean active=false;

   public int maxDelay;
   public int sleepTime=0;

   public boolean countingDown=false;

   public int minutes=0, seconds=0, remainingSeconds=0;

   //time counters
   public static int totalRemaining=0;
   public static long tickCount=0l;

   public long elapsedMs=0, lastStartMs=0, lastEndMs=0;

   /**
    * A key code that the loop resends to the canvas on every tick while it is non-zero, repeating
    * a key held down.
    */
   public static int heldKey=0;

   public boolean finished=false, combined=false;

   public static int ticksThisSecond=frameRate, ticksLastSecond=frameRate;

   /**
    * Every field is set before start(), because run() reads them as soon as the thread begins.
    */
   public GameTimer(final SignCanvas parentWindow, final int delay){
      super();
      canvas=parentWindow;
      maxDelay=delay;
      sleepTime=0;
      countingDown=true;
      running=true;
      paused=false;
      ticksThisSecond=0;
      ticksLastSecond=0;
      totalRemaining=0;
      tickCount=0l;
      start();
   }

   public void setTimer(int mins, int secs){
      ticksThisSecond=0;
      ticksLastSecond=0;
      elapsedMs=0;
      seconds=secs;
      minutes=mins;
      // For example, setTimer(2, 30) gives 2*60+30 = 150 seconds.
      totalRemaining=minutes*60+seconds;
      remainingSeconds=totalRemaining;
      lastStartMs=System.currentTimeMillis();
      lastEndMs=System.currentTimeMillis();
   }

   public void run(){
      while(running){
         // Busy-waits, yielding the CPU, until paused is cleared.
         while(paused){ Thread.yield(); }

         //paint the screen
         canvas.repaint();
         // Wraps to 0 just before Long.MAX_VALUE, so the count never overflows.
         if(tickCount<Long.MAX_VALUE-1)
            tickCount++;
         else
            tickCount=0;
         ticksThisSecond++;

         if(heldKey != 0)
            canvas.sendKey(heldKey);

         // Both values become negative: minus the time since the last sleep began, and minus the
         // time since it ended, which is the work time of this tick.
         lastStartMs=lastStartMs-System.currentTimeMillis();
         lastEndMs=lastEndMs-System.currentTimeMillis();

         if(countingDown){
            elapsedMs+=lastStartMs;
            // elapsedMs starts at 0 and falls by each tick's real duration, so the first second is
            // counted after one tick and later seconds after about 1000 ms.
            if(elapsedMs<0){
               elapsedMs=1000;
               seconds--;
               totalRemaining--;
               ticksLastSecond=ticksThisSecond;
               if(Math.abs(ticksThisSecond-frameRate)>1){
                  frameDelay=(1000/frameRate);
               }
               ticksThisSecond=0;
               // Borrows from minutes, so 2:00 becomes 1:59.
               if(seconds<0){ seconds+=60; minutes--; }
            }
         }

         // Subtracts this tick's work time from maxDelay. With maxDelay 40 and 15 ms of work, it
         // sleeps 25 ms; the value is then held between 1 and maxDelay.
         sleepTime=(int)(maxDelay+lastEndMs);
         if(sleepTime<0){
            sleepTime=1;
         }else if(sleepTime>maxDelay){
            sleepTime=maxDelay;
         }
         lastStartMs=System.currentTimeMillis();
         try{
            Thread.sleep(sleepTime);
         }catch(InterruptedException ie){}
         lastEndMs=System.currentTimeMillis();
      }
   }

}
