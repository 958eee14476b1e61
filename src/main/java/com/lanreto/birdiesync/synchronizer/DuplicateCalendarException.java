/*
 * Checked exception whose text is held in the public message field.
 */
package com.lanreto.birdiesync.synchronizer;

public class DuplicateCalendarException extends Exception {
   public String message;

   public DuplicateCalendarException(String msg) {
      this.message = msg;
   }
}
