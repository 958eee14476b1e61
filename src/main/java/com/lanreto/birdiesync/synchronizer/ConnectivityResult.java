package com.lanreto.birdiesync.synchronizer;

/**
 * Read by StatusNotifier.showResult to choose which notification, if any, to show.
 */
public class ConnectivityResult {
   public boolean success;
   public boolean warningShown;
   public boolean cancelled;
   public String accountName;
   public String accountType;
}
