package com.lanreto.birdiesync.synchronizer;

/**
 * The text is kept in the public field; the superclass message stays null.
 */
public class SyncException2 extends Exception {
   public String message;

   public SyncException2(String msg) {
      this.message = msg;
   }
}
