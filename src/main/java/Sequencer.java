/*
 * Holds the list of Action steps read from a stream for a LevelData owner; current indexes the
 * step, and advance runs that step only when its opcode matches or -1 is passed. pause and resume
 * keep the shared LevelData.anyPaused flag in step with this sequencer's own flag.
 */
import java.io.DataInputStream;

public final class Sequencer {

   public Action[] steps;
   public short current;
   public boolean looping;
   /**
    * -1 means no group; inGroup is true while current is below limit, and seek clears limit once
    * current reaches it.
    */
   public short limit;
   public LevelData owner;
   public boolean paused;

   public Sequencer() {
      this.looping = true;
      this.limit = -1;
      this.paused = false;
   }

   public final void pause() {
      this.paused = true;
      LevelData.anyPaused = true;
   }

   public final void resume() {
      this.paused = false;
      // The shared flag is recomputed only if it was set, since this sequencer alone cannot tell
      // whether another one is still paused.
      if(!LevelData.anyPaused) {
         return;
      } else {
         LevelData.updateAnyPaused();
      }
   }

   public final void advance(byte opcode) {
      if(opcode == -1 || this.steps[this.current].opcode == opcode) {
         this.steps[this.current].execute();
      }

   }

   public final boolean inGroup() {
      return this.current < this.limit;
   }

   public final boolean isLast() {
      return this.current == this.steps.length - 1;
   }

   public final void seek(short position) {
      this.current = position;
      if(this.current >= this.limit) {
         this.limit = -1;
      }

   }

   /**
    * Reads a short step count followed by that many actions, each linked back to the new
    * sequencer; any exception returns null.
    */
   public static Sequencer read(DataInputStream dis, LevelData data) {
      try {
         Sequencer seq = new Sequencer();
         seq.owner = data;
         seq.steps = new Action[dis.readShort()];

         for(int i = 0; i < seq.steps.length; ++i) {
            seq.steps[i] = Action.read(dis, seq);
         }

         return seq;
      } catch (Exception ex) {
         return null;
      }
   }

}
