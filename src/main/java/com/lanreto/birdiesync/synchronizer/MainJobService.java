/*
 * Job service that starts one shared SynchronizerThread on the first job in a process, and on
 * later jobs asks it to connect. scheduleJob works in two stages: first an immediate one-shot job,
 * then, from the call in onStartJob, the same job id rescheduled as periodic every five minutes.
 * Once the job is periodic, further calls do nothing. A job that requested a connection stays
 * running until sync starts, the connection is reset, the synchronizer calls stop, or a
 * five-minute timer fires. The static fields are shared by every instance of the service.
 */
package com.lanreto.birdiesync.synchronizer;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.lanreto.birdiesync.tool.TraceLogger;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(26)
public class MainJobService extends JobService  implements ConnectionController.ConnectionListener, BooleanListener, SynchronizerThread.Stoppable {
	
	/**
	 * Static, so the synchronizer outlives each service instance and later jobs reuse it.
	 */
	static private SynchronizerThread synchronizer;
	static private MainJobService instance;
	static private JobListener startListener;
	/**
	 * Null until the first scheduleJob call in this process; its periodic flag tells scheduleJob
	 * which stage has been reached.
	 */
	static private JobInfo jobInfo;
	private JobParameters jobParams;
	/**
	 * Set by onConnectionRequested once a connection request is under way. onStartJob reports it
	 * to the scheduler as work still running.
	 */
	private boolean jobPending;
	private Timer timeoutTimer;
	
	public MainJobService() {
		
		TraceLogger.info("Creating job service");
		
	}
	
	public static void scheduleJob(Context context, JobListener scheduleStartListener) {
		startListener = scheduleStartListener;
		JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName("com.lanreto.birdiesync", MainJobService.class.getName()));
		// The job is persisted, so after a process restart the scheduler may still hold job 0
		// while this static field is empty again.
		if (jobScheduler.getPendingJob(0) != null && jobInfo == null) {
			TraceLogger.info("App was restarted but job was still pending (it is persisted accross device boots)");
		}
		// The first call in a process builds a one-shot job that runs at once. The call from
		// onStartJob then finds this one-shot jobInfo and replaces job 0 with a periodic one every
		// 300000 ms. Any later call returns at the periodic check.
		if (jobInfo == null) {
			TraceLogger.info("Building job to be started immediately");
			builder = builder.setMinimumLatency(0); 
			builder = builder.setOverrideDeadline(0); 
		} else if (jobInfo.isPeriodic()) {
			// do not reschedule
			return;
		} else {
			TraceLogger.info("Building job to be started periodically");
			// run the job every 5 minutes
			builder = builder.setPeriodic(5 * 60 * 1000);
		}
		jobInfo = builder.setPersisted(true).build();
		long intervalMillis = jobInfo.getIntervalMillis();
		long maxExecutionDelay = jobInfo.getMaxExecutionDelayMillis();
        jobScheduler.schedule(jobInfo);
        TraceLogger.info("Job scheduled");
	}
	
	@Override
	public void onChanged(boolean status) {
		if (status) {
			TraceLogger.info("Synchronization started => job is finished");
			cancelTimeout();
			// Passing true asks the scheduler to reschedule this job.
			jobFinished(jobParams, true);
		}
	}

	@Override
	public void onConnectionReset() {
		TraceLogger.info("Connection could not be established after job requested it => job is finished");
		cancelTimeout();
		jobFinished(jobParams, true);
	}

	private void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	public void onConnectionRequested() {

		synchronizer.connectionManager.setListener(this);
		synchronizer.addSyncStateListener(this);
		ConnectionStatus connectionStatus = synchronizer.getStatusNotifier().getStatus();
            	// A connection is signalled only when the link is not USB, automatic connection is
            	// on, and the status is disconnected or failed. Otherwise jobPending stays false
            	// and the job is reported finished. The listeners above are registered in every
            	// case.
            	if (synchronizer.connectionManager.getReachabilityType() != SynchronizerBase.ConnectionType.USB && Preference.getInstance().isAutomaticConnection) {
                	if ((connectionStatus == ConnectionStatus.CONNECTION_STATUS_DISCONNECTED) || (connectionStatus == ConnectionStatus.CONNECTION_STATUS_FAILURE)) { 
			    try {
				synchronizer.connectionManager.signalConnectionRequest();
				// Keeps at most one timeout timer alive.
				if (timeoutTimer != null) {
					TraceLogger.warning("Job timer is not null while new job is started");
					timeoutTimer.cancel();
					timeoutTimer = null;
				}
				timeoutTimer = new Timer();
				TimerTask task = new TimerTask() {
					public void run() {
					    TraceLogger.warning("Job lasted more than 5mn => finish it");
					    // Runs on the Timer thread 300000 ms later, unless a sync start or
					    // connection reset has cancelled it first.
					    jobFinished(jobParams, true); 
					}
				    };
				timeoutTimer.schedule(task, 5 * 60 * 1000); // finish job anyway 5 mins later
				// Set only after the signal and the timer both succeed; if signalConnectionRequest
				// throws, the job ends at once.
				jobPending = true;
			    } catch (Exception ce) {
					TraceLogger.warning("Job started but cannot connect to host");
			    }
			}
		    }
	}
	

	@Override
	public void onConnected() {
		TraceLogger.info("Connection established after job requested it");
	}
	
	/**
	 * The synchronizer has started: this job's part is done.
	 */
	@Override
	public void stop() {
		TraceLogger.info("Synchronizer running => job is finished");
		// Unlike the other finish paths, this asks for no reschedule.
		jobFinished(jobParams, false);
	}

	public SynchronizerThread getSynchronizer() {
		return synchronizer;
	}

	@Override
	public void finalize() {
		TraceLogger.info("Finalizing job service (garbage collector)");
	}
	
	@Override
	public void onCreate() {
		
		Thread.currentThread().setName("Main");
		MainApplication2 mainApplication = MainApplication2.getInstance(this, "MainJobService");
	}

	@Override
	public void onDestroy() {
		TraceLogger.info("Main job service destroyed");
		cancelTimeout();
		// The static synchronizer outlives this instance, so this instance's listeners are removed
		// to stop callbacks into a destroyed service.
		if (MainJobService.synchronizer != null) {
			if (MainJobService.synchronizer.connectionManager != null) {
				MainJobService.synchronizer.connectionManager.clearListener(this);
			}
			MainJobService.synchronizer.removeSyncStateListener(this);
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		TraceLogger.info("Job started");
		jobParams = params;
		jobPending = false;
		MainJobService.instance = this;
		try {
			// The first job creates and starts the synchronizer, registers this service as its
			// stopper and notifies any listener passed to scheduleJob. Later jobs ask the existing
			// synchronizer to connect.
			if (MainJobService.synchronizer == null) {
				TraceLogger.info("Synchronizer does not exist => instantiate it");
				MainJobService.synchronizer = new SynchronizerThread(this);
				MainJobService.synchronizer.setStopper(this);
				MainJobService.synchronizer.start();
				if (startListener != null) {
					startListener.onJobServiceAvailable(this);
				}
			} else {
				onConnectionRequested();
			}
		} finally {
			// In finally, so the next scheduling stage is set up even if starting the synchronizer
			// throws.
			scheduleJob(this, null);
		}
		// Returning true keeps the job alive until jobFinished is called from onChanged,
		// onConnectionReset, stop or the timeout.
		if (jobPending) {
			TraceLogger.info("Return that job is not finished");
			return true;
		} else {
			TraceLogger.info("Return that job is finished");
			return false;
		}
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		TraceLogger.info("Job stopped");
		cancelTimeout();
		// Returning false tells the scheduler not to reschedule this interrupted run.
		return false;
	}
}
