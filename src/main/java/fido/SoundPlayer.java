/*
 * Plays music and effects through the MIDP media Player. Sound ids below midiCount are MIDI tracks
 * loaded from basePath + name + ".mid". Higher ids, minus midiCount, pick AMR clips, and id 100
 * stops playback. All fields are static, so every instance shares one player and one set of lists.
 * Starting a new MIDI or clip closes the old player before creating the next, while stopping
 * leaves the player open so the next sound can close it.
 */
package fido;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class SoundPlayer {
   /**
    * Ids 0..midiCount-1 are MIDI tracks; the ids after them, up to totalCount, are clips.
    */
   public static byte midiCount;
   private static int clipCount;
   private static int totalCount;
   private static String basePath;
   private static String[] midiNames;
   private static String[] clipNames;
   private static byte currentClip = 0;
   private static byte currentMidi = 0;
   private static boolean isMidi;
   public static Player player;
   /**
    * Set true once a MIDI track starts, and false by stopPlayback.
    */
   public static boolean playing = true;
   /**
    * Per clip: when true, playClip starts the clip even while the player is already in the STARTED
    * state.
    */
   private static boolean[] loopable;

   /**
    * For example, 3 MIDI names and 4 clip names give totalCount 7, so ids 3..6 play clips 0..3.
    */
   public SoundPlayer(String[] midiList, String[] clipList, boolean[] loopFlags, String path) {
      midiNames = midiList;
      clipNames = clipList;
      loopable = loopFlags;
      basePath = path;
      midiCount = (byte) midiNames.length;
      clipCount = clipNames.length;
      totalCount = midiCount + clipCount;
      currentMidi = 0;
      currentClip = 0;
   }

   /**
    * With midiCount 3, sound 5 plays clip 2. Ids outside 0..totalCount-1, or any id while
    * PMIDlet.settings[0] is false, are ignored, and exceptions from playback are dropped.
    */
   public final void play(byte sound, int loop) {
      if(sound == 100) {
         stopPlayback();
      } else {
         if(sound > -1 && sound < totalCount && PMIDlet.settings[0]) {
            try {
               if(sound < midiCount) {
                  this.playMidi(sound, loop);
               } else {
                  this.playClip((byte)(sound - midiCount));
               }
            } catch(Exception e) {
            }
         }

      }
   }

   /**
    * Loop value 1 makes playMidi play the track once instead of looping it.
    */
   public final void playTrack(byte sound) {
      this.play(sound, 1);
   }

   public final void playClip(byte clip) {
      if(PMIDlet.settings[0]) {
         try {
            if(player != null) {
               player.stop();
               if(!isMidi) {
                  player.deallocate();
                  player.close();
               } else if(isMidi) {
                  player.deallocate();
                  player.close();
               }
            }

            player = null;
            System.gc();
            // The old player is set to null and System.gc is called before the next player is
            // created from the jar resource.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(basePath + clipNames[clip] + ".amr"), "audio/amr");
            player.realize();
         } catch(MediaException e) {
         } catch(Exception e) {
         }
      }

      try {
         // A clip that is not loopable is started only when the player is not already playing.
         if(loopable[clip] || player.getState() != Player.STARTED) {
            player.start();
            currentClip = clip;
            isMidi = false;
         }
      } catch(Exception e) {
      }

   }

   public final void playMidi(byte track, int loop) {
      int loopCount = 1;
      // A loop value of 0 gives loop count -1, which MMAPI plays without end; any other value
      // plays once.
      if(loop == 0) {
         loopCount = -1;
      }

      System.out.println("tira músic1");

      try {
         if(!isMidi) {
            player.deallocate();
            player.close();
         } else if(isMidi) {
            player.deallocate();
            player.close();
         }
      } catch(Exception e) {
         System.out.println("error de midi " + e);
      }

      try {
         player = null;
         System.gc();
         player = Manager.createPlayer(this.getClass().getResourceAsStream(basePath + midiNames[track] + ".mid"), "audio/midi");
         player.realize();
      } catch(MediaException e) {
         System.out.println("media error: " + e);
      } catch(Exception e) {
         System.out.println("exception error : " + e);
      }

      try {
         // The loop count is set after prefetch and before start, because MMAPI does not allow it
         // while the player is started.
         player.prefetch();
         player.setLoopCount(loopCount);
         player.start();
         System.out.println("tira music");
         playing = true;
         currentMidi = track;
         isMidi = true;
      } catch(MediaException e) {
         System.out.println("error de media" + e);
      } catch(Exception e) {
         System.out.println("error de midi " + e);
      }
   }

   public static final void stopIfPlaying() {
      if (player != null) {
         stopPlayback();
      }
   }

   /**
    * Stops the player without closing it, so play, playClip or playMidi releases it on the next
    * sound.
    */
   public static final void stopPlayback() {
      try {
         if(player != null) {
            player.stop();
         }
      } catch(MediaException e) {
      }

      try {
         if(player != null) {
            player.stop();
         }
      } catch(MediaException e) {
      }

      playing = false;
   }
}
