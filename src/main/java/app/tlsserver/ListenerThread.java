/*
 * Runs the accept loop for a TlsListener on a separate thread, calling acceptSocket again and
 * again until a stop request or too many quick failures end it, then reports through
 * ThreadExitListener whether the exit was a failure.
 */
package app.tlsserver;

import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.TraceLogger;

public class ListenerThread extends Thread {
    private static int maxAcceptErrors = 10;

    int errorCount = 0;
    private TlsListener server;
    private ThreadExitListener exitListener;
    private boolean stopped;

    public interface ThreadExitListener {
        void onThreadExit(boolean failed);
    }



    ListenerThread(TlsListener server, ThreadExitListener exitListener) {
        this.server = server;
        this.exitListener = exitListener;
        this.stopped = false;
    }

    @Override
    public void run() {
        SyncDate lastAccept = null;
        errorCount = 0;

        while (true) {
            try {
                lastAccept = SyncDate.now();
                server.acceptSocket();
            } catch (TlsListener.AcceptInterruptedException e) {
                TraceLogger.info("Local server stopped: exiting thread");
                exitListener.onThreadExit(false);
                return;
            } catch (TlsListener.AcceptFailedException e) {
                if (errorCount < maxAcceptErrors) {
                    TraceLogger.errorWithException("Error during server socket accept => try again to accept on this socket", e.cause);
                    // A failure counts only when its accept ended within 1000 ms of starting,
                    // while a slower one resets the streak; with the limit of 10, ten quick
                    // failures in a row reach the limit and the next failure of any speed exits
                    // with failed=true.
                    if (SyncDate.now().getLocalMillis() - lastAccept.getLocalMillis() < 1000) {
                        TraceLogger.info("Increasing accept count");
                        errorCount++;
                    } else {
                        errorCount = 0;
                    }
                } else {
                    TraceLogger.errorWithException("Error during server socket accept => will not accept again on this socket", e.cause);
                    exitListener.onThreadExit(true);
                    return;
                }
            } catch (Exception e) {
                TraceLogger.errorWithException("An error occurred while accepting connections", e);
            }
        }
    }
}
