/*
 * Runs one connection attempt after another until a connection is made. Each attempt takes one of
 * two paths: it listens as a TLS server when USB is connected with ADB debugging on, or it
 * connects as a TLS client over the network (OTA) to a configured or discovered host. Reachability
 * callbacks, settings changes and screen or idle broadcasts do not connect directly: they set
 * connectionRequestPending, connectionRequested or pendingReset and signal connectionCondition
 * under lock. waitForConnectionRequest reads those flags or waits out a backoff interval.
 * initialize must run before connectLoop or resumeIfNeeded, because both read settings, which
 * initialize first assigns.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.lanreto.birdiesync.synchronizer.SynchronizerBase.ConnectionType;
import com.lanreto.birdiesync.tool.BinaryUtils;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;

import app.tlsserver.ConnectionManager;
import app.tlsserver.TlsConnectionFactory;

public class ConnectionController implements app.tlsserver.ConnectionListener, ConnectionStatusListener, SyncStateListener
{
	/**
	 * Re-evaluates the connection when the screen turns on; screen-off is only logged.
	 */
	class ScreenStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();	
			
			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				TraceLogger.info("Device wakes up and becomes interactive");
				resumeIfNeeded();
			}
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				TraceLogger.info("Device goes to sleep and becomes not interactive");
			}
		}
	}
	
	/**
	 * Logs whether the device is interactive, dozing or idle, then calls resumeIfNeeded on every
	 * idle-mode change.
	 */
	class IdleModeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();	
			
			if(intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
			{
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				
				if(pm.isInteractive())
				{
					TraceLogger.warning("Device is AWAKE (could be dreaming)");
				}
				else
				{
					if(!pm.isDeviceIdleMode())
					{
						TraceLogger.warning("Device is DOZING");
					}
				}					
				
				if(pm.isDeviceIdleMode())
				{
					TraceLogger.info("### Device is IDLE");
				}					

				resumeIfNeeded();
			}
		}
	}
	
	/**
	 * Only logs the new network state; reconnecting is left to the reachability callbacks.
	 */
	class NetworkChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();	
			
			TraceLogger.info("New network state: " + NetworkReachability.getNetworkStateName());
		}
	}
	
	/**
	 * Thrown out of waitForConnectionRequest so that connectLoop restarts its iteration and
	 * re-checks the USB and OTA conditions from the top.
	 */
	class ReconnectRequestedException extends Exception {}
	
	StatusNotifier callback;
	TlsConnectionFactory session;
	NetworkReachability networkState;
	ConnectionStatus connectionStatus;
	UsbReachability connectivityMonitor;
	BackoffSchedule backoffTimer = new BackoffSchedule(); 
	/**
	 * Path of the current attempt, or NONE. onStatusChanged only stops channels when a lost path
	 * matches this value.
	 */
	ConnectionType reachabilityType;
	ConnectionRole role;
	Preference settings;
	ConnectionListener listener;
	/**
	 * True when the last wait ended by timeout rather than by a signal. shouldNotifyUser then
	 * suppresses dialogs, so automatic retries stay silent.
	 */
	boolean timedOut;
	/**
	 * Set by reachability and enable changes. It makes the next wait throw
	 * ReconnectRequestedException and takes priority over connectionRequested.
	 */
	boolean connectionRequestPending;
	/**
	 * Set by requestConnection. It ends the wait so the OTA attempt proceeds at once.
	 */
	boolean connectionRequested;
	/**
	 * Once set after a USB listening failure, the USB server path and the ADB prompt are skipped
	 * until a USB-unreachable event clears it.
	 */
	boolean usbFailed;
	/**
	 * Makes the next loop iteration first reset a client listener and wait for the view before
	 * retrying.
	 */
	boolean retryPending;
	/**
	 * Makes the next wait consume and skip one backoff interval.
	 */
	boolean pendingReset;
	
	/**
	 * Guards the wait on connectionCondition. Every signaler takes it first, because a Condition
	 * can only be signalled while its lock is held.
	 */
	Lock lock;
	Condition connectionCondition;
	
	boolean adbWasEnabled = false;
	
	boolean doNotShowAgain = false;
	boolean disabledByUser = false;
	
	static String getAdbEnabledSettingName()
	{
		return Settings.Global.ADB_ENABLED;
	}
	
	static String getUsbDebuggingHint()
	{
		// No hint is returned on SDK 16 and older, and the caller then appends nothing to the
		// title.
		if(Build.VERSION.SDK_INT <= 16) /* Android 4.1.2 */
		{
			return "";
		}
		else
		{
			return AndroidHelper.getContext().getString(R.string.usb_debugging_hint);
		}
	}
	
	static String getUsbDebuggingTitle()
	{
		return AndroidHelper.getContext().getString(R.string.usb_debugging_title);
	}	

	/**
	 * Starts as a client with no path. settings stays unset until initialize.
	 */
	ConnectionController(StatusNotifier callback)
	{
		this.callback = callback;
		session = new TlsConnectionFactory();
		networkState = new NetworkReachability(callback);
		connectivityMonitor = new UsbReachability();

		reachabilityType = ConnectionType.NONE;
		role = ConnectionRole.CLIENT;
		timedOut = false;
		connectionRequestPending = false;
		usbFailed = false;
		retryPending = false;
		
		lock = new ReentrantLock();
		connectionCondition = lock.newCondition();
	}

	@Override
	public void onDisconnected(ConnectionManager manager)
	{
		// Only reports the status; the loop is not signalled here.
		connectionStatus = ConnectionStatus.CONNECTION_STATUS_DISCONNECTED;
		callback.setStatus(connectionStatus);
	}

	@Override
	public void onStatusChanged(ConnectionType type, boolean reachable, boolean server) throws Exception
	{
		TraceLogger.info("Reachability changed: type = " + type + ", Internet reachable = " + reachable +
			", remote host reachable = " + server);

		lock.lock();
		
		try
		{		
			// Losing USB clears usbFailed so the USB path can be tried again, and schedules a
			// reset so the next wait skips one backoff interval.
			if(type == ConnectionType.USB && !reachable)
			{
				/* USB has been disconnected while attempting a connection, we must reset the connection.*/
				usbFailed = false;
				pendingReset = true;
			}
			
			// Parsed as !reachable || (!server && !discovery). With host discovery on, an
			// unreachable server alone does not disconnect: only losing the network does. Example:
			// OTA, reachable true, server false, discovery on gives no disconnect, and the OTA
			// branch below still requests a connection.
			if(!reachable || !server && !Preference.getInstance().isHostDiscoveryEnabled)
			{
				if(type == reachabilityType)
				{
					TraceLogger.info("Server is no longer reachable: disconnecting");
					session.stopChannels();
					
					if(role == ConnectionRole.SERVER)
					{
						session.stopListening();
					}
				}
			}

			// Any USB change restarts the loop's checks. When the host is reachable, listening is
			// resumed before the waiting thread is woken.
			if(type == ConnectionType.USB)
			{
				connectionRequestPending = true;

				if(reachable && server)
				{
					session.resumeListening();
				}

				connectionCondition.signal();				
			}
			else if(type == ConnectionType.OTA && reachable && 
				(server || Preference.getInstance().isHostDiscoveryEnabled))
			{
				connectionRequestPending = true;
				// Called while lock is held; requestConnection locks again, which ReentrantLock
				// allows for the same thread.
				resumeIfNeeded();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void onConnected(ConnectionManager manager)
	{
	}

	@Override
	public void onStateChanged()
	{
		requestConnection();
	}
	
	/**
	 * Dialogs are shown only when the UI callback is ready and the attempt was not started by a
	 * backoff timeout.
	 */
	boolean shouldNotifyUser()
	{
		return callback.isReady() && !timedOut;
	}

	/**
	 * Returns only once connected; every failure sets its status or retry flag and continues. An
	 * InvalidParameterException outside a timed-out attempt, or an interruption, propagates to the
	 * caller.
	 */
	void connectLoop() throws InterruptedException
	{
		// Counts attempts on the same path. The first attempt logs verbosely and enables
		// authorization; later ones run in silent mode. The OTA branch resets it to 0 on each
		// request, so only repeated USB attempts reach 2 or more.
		int consecutiveErrors = 0;
		updateRetryTimer();
		reachabilityType = ConnectionType.NONE;

		while(true)
		{
			if(retryPending)
			{
				if(role == ConnectionRole.CLIENT && listener != null)
				{
					listener.onConnectionReset();
				}
				
				callback.waitForView(15);
				retryPending = false;
			}			

			SharedPreferences prefs = AndroidHelper.getContext().getSharedPreferences(
				"BirdieSync", Context.MODE_PRIVATE);

			// This is the same key string passed to showNotification for the ADB prompt below.
			boolean doNotDisplayAgain = prefs.getBoolean(
				"doNotDisplayAgainUSBDebuggingNotEnabled", false);
			
			// USB is attached but ADB is off, so the user is told how to enable it. The loop does
			// not stop here: it falls through to the OTA path.
			if(!isAdbEnabled() && !doNotDisplayAgain && connectivityMonitor.isConnected() && 
				!usbFailed && callback.isReady())
			{
				String usbDebuggingTitle = getUsbDebuggingTitle();
				String usbDebuggingHint = getUsbDebuggingHint();

				if(!StringUtils.isNullOrEmpty(usbDebuggingHint))
				{
					usbDebuggingTitle += ".\n\n" + usbDebuggingHint;
				}

				callback.showNotification(
					DialogChannel.Connection,
					AndroidHelper.getContext().getString(R.string.usb_debugging_disabled_title),
					String.format(AndroidHelper.getContext().getString(R.string.usb_debugging_disabled_message),
						usbDebuggingTitle),
					"doNotDisplayAgainUSBDebuggingNotEnabled",
					false);
			}

			TraceLogger.info("ADB Debugging enabled: " + isAdbEnabled());

			String ip = null;
			String hostAddress;

			// The USB server path is taken when ADB is on, USB is connected, the user has not
			// disabled connections and no USB failure is recorded. The preferences are
			// snapshotted, and hostAddress stays null because this side listens.
			if(!adbWasEnabled && !disabledByUser && isAdbEnabled() && connectivityMonitor.isConnected() && !usbFailed)
			{
				applySettings();
				settings = new Preference(Preference.getInstance());
				timedOut = false;
				reachabilityType = ConnectionType.USB;
				role = ConnectionRole.SERVER;
				connectionStatus = ConnectionStatus.CONNECTION_STATUS_CONNECTING_USB;
				callback.setStatus(connectionStatus);
				hostAddress = null;
			}
			else
			{
				/* Every new connection request restarts the attempt count. */
				consecutiveErrors = 0;

				// DISABLED is kept, and so is USB_FAILURE while USB is still attached, so that the
				// failure stays visible. Anything else is shown as disconnected while waiting.
				if(connectionStatus != ConnectionStatus.CONNECTION_STATUS_DISABLED &&
					(connectionStatus != ConnectionStatus.CONNECTION_STATUS_USB_FAILURE ||
						!connectivityMonitor.isConnected()))
				{
					connectionStatus = ConnectionStatus.CONNECTION_STATUS_DISCONNECTED;
				}

				callback.setStatus(connectionStatus);

				/* Wait until a connection over the network is requested. */
				try
				{
					waitForConnectionRequest();
				}
				catch(ReconnectRequestedException reconnect)
				{
					/* Reachability of this module has changed, check everything again. */
					TraceLogger.info("Reachability changed => checking again");
					continue;
				}

				// Any wait that returns normally leads to an OTA client attempt.
				reachabilityType = ConnectionType.OTA;
				role = ConnectionRole.CLIENT;

				// Discovery path: check connectivity, refuse cellular networks, then search for a
				// host. Each failure sets retryPending and goes back to the top.
				if(settings.isHostDiscoveryEnabled)
				{
					ConnectivityResult result = networkState.checkConnectivity();

					if(!result.success)
					{
						connectionStatus = ConnectionStatus.CONNECTION_STATUS_DISCONNECTED;
						callback.setStatus(connectionStatus);

						if(shouldNotifyUser())
						{
							callback.showResult(result);
						}

						retryPending = true;
						continue;
					}

					if(NetworkReachability.isMobileNetwork())
					{
						if(shouldNotifyUser())
						{
							callback.showSimpleNotification(
								DialogChannel.Connection,
								AndroidHelper.getContext().getString(R.string.host_discovery_cellular_title),
								AndroidHelper.getContext().getString(R.string.host_discovery_cellular_message), false);
						}

						TraceLogger.info("Host discovery while connected on cellular network");
						retryPending = true;
						continue;
					}

					connectionStatus = ConnectionStatus.CONNECTION_STATUS_SEARCHING;
					callback.setStatus(connectionStatus);

					HostEntry account = null;
					AccountPicker picker = new AccountPicker(callback);

					try
					{
						account = picker.pickAccount();
					}
					catch(IOException e)
					{
						e.printStackTrace();
						retryPending = true;
						continue;
					}
					catch(AccountPicker.NoAccountException e)
					{
						/* No host has been found over TCP/IP network. */
						if(shouldNotifyUser())
						{
							callback.showSimpleNotification(
								DialogChannel.Connection,
								AndroidHelper.getContext().getString(R.string.host_not_found_title),
								AndroidHelper.getContext().getString(R.string.host_not_found_message), false);
						}
						TraceLogger.info("Cannot find host with BirdieSync running on the network");
						retryPending = true;
						continue;
					}
					catch(HostDiscovery.ResponseFormatException e)
					{
						/* Host with incorrect version. */
						if(shouldNotifyUser())
						{
							callback.showSimpleNotification(
								DialogChannel.Connection,
								AndroidHelper.getContext().getString(R.string.incorrect_server_version_title),
								AndroidHelper.getContext().getString(R.string.incorrect_server_version_message), false);
						}
						TraceLogger.info("Server version is incorrect");
						retryPending = true;
						continue;
					}
					catch(AccountPicker.CancelledException e)
					{
						retryPending = true;
						continue;
					}

					// The address is whatever the picked entry's selectLocalAddress returns; an
					// empty result is caught by the client check below.
					hostAddress = account.selectLocalAddress();
				}
				else
				{
					hostAddress = settings.currentHostAddress;
				}
			}

			if(reachabilityType == ConnectionType.OTA)
			{
				// A local address cannot be reached over cellular, so the attempt is refused
				// before any connectivity check.
				if(NetworkReachability.isMobileNetwork() && IpAddressUtils.isLocalAddress(hostAddress))
				{
					/* Invalid configuration : connecting or trying to connect on a local address on a
					 * cellular network. */
					if(shouldNotifyUser())
					{
						callback.showSimpleNotification(
							DialogChannel.Connection,
							AndroidHelper.getContext().getString(R.string.local_address_cellular_title),
							String.format(
								AndroidHelper.getContext().getString(R.string.local_address_cellular_message),
								hostAddress), false);
					}

					TraceLogger.info("Trying to reach a local address while connected via the cellular network");
					retryPending = true;
					continue;
				}

				// The monitored host is cleared for this check and then restored to
				// getHostAddress, which is empty under discovery.
				networkState.setHost("");
				ConnectivityResult result = networkState.checkConnectivity();

				if(!result.success)
				{
					connectionStatus = ConnectionStatus.CONNECTION_STATUS_DISCONNECTED;
					callback.setStatus(connectionStatus);

					if(shouldNotifyUser())
					{
						callback.showResult(result);
					}

					TraceLogger.info("Network is no longer reachable");
					retryPending = true;
					continue;
				}

				networkState.setHost(getHostAddress());
			}

			if(role == ConnectionRole.CLIENT)
			{
				try
				{
					// Covers a null or empty address from either discovery or configuration: no
					// attempt is made, and the loop goes back to retry.
					if(StringUtils.isNullOrEmpty(hostAddress))
					{
						if(settings.isHostDiscoveryEnabled)
						{
							TraceLogger.info("Host was found with discovery but no address was " +
								"returned or could be guessed");
						}
						retryPending = true;
						continue;
					}
					else if(!BinaryUtils.isVersionString(hostAddress))
					{
						connectionStatus = ConnectionStatus.CONNECTION_STATUS_RESOLVING;
						callback.applyStatus(connectionStatus, hostAddress);
						TraceLogger.info("Trying to resolve " + hostAddress);
					}

					ip = IpAddressUtils.resolveHost(hostAddress);
				}
				catch(UnknownHostException e)
				{
					TraceLogger.warning("Could not resolve hostname " + hostAddress +
						" although it was previously checked with reachability manager");

					String content = String.format(
						AndroidHelper.getContext().getString(R.string.host_not_resolved_message),
						hostAddress);

					if(NetworkReachability.isMobileNetwork())
					{
						content += "\n- " + AndroidHelper.getContext().getString(R.string.cellular_network_hint);
					}
					else
					{
						content += "\n- " + StatusNotifier.describeWifiNetwork();
					}

					if(shouldNotifyUser())
					{
						callback.showSimpleNotification(DialogChannel.Connection,
							AndroidHelper.getContext().getString(R.string.host_not_resolved_title), content, false);
					}

					retryPending = true;
					continue;
				}
				catch(InvalidParameterException e)
				{
					if(timedOut)
					{
						retryPending = true;
						TraceLogger.info("Invalid parameter with host address");
						continue;
					}
					else
					{
						throw e;
					}
				}
			}
			
			consecutiveErrors++;

			if(consecutiveErrors == 1)
			{
				if(role == ConnectionRole.CLIENT)
				{
					TraceLogger.info("Connecting to the server...");
				}
				else
				{
					TraceLogger.info("Waiting for server connection...");
				}
			}
			else if(consecutiveErrors == 2)
			{
				if(role == ConnectionRole.CLIENT)
				{
					TraceLogger.info("Connecting to the server (silent mode)...");
				}
				else
				{
					TraceLogger.info("Waiting for server connection (silent mode)...");
				}
			}

			// Authorization is on only for the first attempt. It is turned back on after a client
			// failure and after connecting.
			boolean logging = consecutiveErrors == 1;
			session.setAuthorizationEnabled(logging);

			if(role == ConnectionRole.SERVER)
			{
				try
				{
					// On Android 8 and later a foreground service is held while listening. The
					// finally block stops it whether the accept succeeds or fails.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) /* Android 8 */
					{
						SynchronizationForegroundService.startService();
					}

					session.startListening(58928);
					
					// Each 30000 ms round without an incoming connection shows the timeout hint
					// again. Listening continues until a connection arrives or an exception ends
					// it.
					while(!session.awaitIncoming(30000))
					{
						/* Notify the user if no connection could be made after a short amount of time,
						 * because he might have to update the ADB debugging option. */

						if(callback.isReady())
						{
							callback.showSimpleNotification(
								DialogChannel.Connection,
								AndroidHelper.getContext().getString(R.string.server_connection_timeout_title),
								String.format(
									AndroidHelper.getContext().getString(R.string.server_connection_timeout_message),
									ConnectionController.getUsbDebuggingTitle()),
								false);
						}
					}					
				}
				catch(ConnectionManager.ListeningStoppedException e)
				{
					// A stop that hasListeningFailed does not report is not treated as an error;
					// the iteration simply restarts.
					if(session.hasListeningFailed())
					{
						TraceLogger.error("An unexpected error occurred while " +
							"waiting for server connection. It is necessary to reconnect the " +
							"mobile device.");

						if(callback.isReady())
						{
							callback.showSimpleNotification(
								DialogChannel.Connection,
								AndroidHelper.getContext().getString(R.string.usb_connection_failure_title),
								String.format(
									AndroidHelper.getContext().getString(
										R.string.usb_connection_failure_message),
									ConnectionController.getUsbDebuggingTitle()),
								false);
							
							// usbFailed is set only when the user was shown the failure. Otherwise
							// retryPending is set, so a later iteration retries the USB path.
							usbFailed = true;
						}
						else
						{
							retryPending = true;
						}
						
						connectionStatus = ConnectionStatus.CONNECTION_STATUS_USB_FAILURE;
						callback.setStatus(connectionStatus);
					}
					
					continue;
				}
				catch(Exception e)
				{
					TraceLogger.errorWithException("An unexpected error occurred while " +
						"waiting for server connection. It is necessary to " +
						"reconnect the mobile device.", e);

					if(callback.isReady())
					{
						callback.showSimpleNotification(
							DialogChannel.Connection,
							AndroidHelper.getContext().getString(R.string.usb_connection_failure_title),
							String.format(
								AndroidHelper.getContext().getString(
									R.string.usb_connection_failure_message),
								ConnectionController.getUsbDebuggingTitle()), false);

						usbFailed = true;
					}
					else
					{
						retryPending = true;
					}

					connectionStatus = ConnectionStatus.CONNECTION_STATUS_USB_FAILURE;
					callback.setStatus(connectionStatus);
					continue;
				}
				finally
				{
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) /* Android 8 */
					{
						SynchronizationForegroundService.stopService();
					}
				}
			}
			else
			{
				try
				{
					connectionStatus = ConnectionStatus.CONNECTION_STATUS_CONNECTING_OTA;
					callback.applyStatus(connectionStatus, ip);
					
					app.tlsserver.ConnectionType networkType = NetworkReachability.isMobileNetwork() ? app.tlsserver.ConnectionType.Cellular : app.tlsserver.ConnectionType.WiFi;
					NetworkReachability.isMobileNetwork();
					session.connect(networkType, ip, 58927);
				
					if(listener != null)
					{
						listener.onConnected();
					}					
				}
				catch(Exception e)
				{
					if(shouldNotifyUser())
					{
						callback.showConnectionError(hostAddress, ip);
					}

					// The 1000 ms sleep keeps back-to-back client failures from looping without
					// pause.
					retryPending = true;
					session.setAuthorizationEnabled(true);
					
					if(consecutiveErrors == 1)
					{
						TraceLogger.errorWithException("Impossible to connect to the server", e);
					}
					
					connectionStatus = ConnectionStatus.CONNECTION_STATUS_FAILURE;
					callback.setStatus(connectionStatus);			
					Thread.sleep(1000);
					
					continue;
				}
			}

			TraceLogger.info("Connection set connected");

			/* Connected to a service : stop listening. */
			try
			{
				// Listening is stopped and any pending accept cancelled once either path connects.
				// Errors here are only logged and do not undo the connection.
				session.stopListening();
				session.cancelAccept();
			}
			catch(Exception e)
			{
				TraceLogger.errorWithException(
					"An unexpected error occurred while stopping listening after connection.",
					e);
			}
			
			session.setAuthorizationEnabled(true);
				
			TraceLogger.info("Connection established with the server");
			connectionStatus = ConnectionStatus.CONNECTION_STATUS_CONNECTED;
			callback.applyStatus(connectionStatus, ip);
			// Restarts the backoff schedule, so waits after the next disconnection begin again
			// from its start.
			backoffTimer.reset();
			callback.clearNotifications(DialogChannel.Connection);
			return;
		}
	}
	
	/**
	 * Callers set their flags before calling this, so that the woken wait sees them.
	 */
	void signalConnectionRequest()
	{
		lock.lock();
		connectionCondition.signal();
		lock.unlock();
	}

	void disconnectClient() throws Exception
	{
		session.disconnect();
		session.stopListening();

		// With the path cleared, later reachability-lost events no longer stop channels.
		reachabilityType = ConnectionType.NONE;
	}

	/**
	 * Stops the open channels and wakes the wait. pendingReset makes that wait skip one backoff
	 * interval.
	 */
	void requestReset() throws IOException
	{	
		lock.lock();

		try
		{
			pendingReset = true;
			session.stopChannels();
			connectionCondition.signal();
		}
		finally
		{
			lock.unlock();
		}
	}

	void setEnabled(boolean enabled) throws Exception
	{	
		// disabledByUser blocks the USB path. The DISABLED status makes waitForConnectionRequest
		// wait without timeout until it is signalled.
		disabledByUser = !enabled;
		
		if(!enabled)
		{
			session.stopListening();
		}

		connectionStatus = enabled ? ConnectionStatus.CONNECTION_STATUS_DISCONNECTED : 
			ConnectionStatus.CONNECTION_STATUS_DISABLED;

		callback.setStatus(connectionStatus);

		if(enabled)
		{
			backoffTimer.reset();
		}

		lock.lock();
		// Forces the loop to re-run its checks under the new enabled state.
		connectionRequestPending = true;
		connectionCondition.signal();
		lock.unlock();
	}

	ConnectionManager getSession()
	{
		return session;
	}

	String getHostAddress()
	{
		// Empty under host discovery, where the host comes from the search instead.
		return settings.isHostDiscoveryEnabled? "" : settings.currentHostAddress;
	}

	Preference getPreference()
	{
		return settings;
	}

	ConnectionType getReachabilityType()
	{
		return reachabilityType;
	}

	void initialize() throws IOException, InvalidKeyException, KeyManagementException,
		KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
		UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
		BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// The session must be initialized and this controller added as its listener before
		// monitoring starts, so that disconnection callbacks are delivered.
		session.initialize();
		session.addListener(this);
		
		/* Configure JCIFS NetBIOS name resolution. */
		jcifs.Config.setProperty("jcifs.netbios.cachePolicy", "0");
		jcifs.Config.setProperty("jcifs.netbios.retryCount", "10");
		jcifs.Config.setProperty("jcifs.resolveOrder", "BCAST");
		
		// Must be assigned before startMonitoring, because getHostAddress reads it.
		settings = new Preference(Preference.getInstance());		
		
		networkState.startMonitoring(getHostAddress(), this);
		connectivityMonitor.startMonitoring(this);
		connectivityMonitor.setEnabled(doNotShowAgain);
		
		SyncSettingsTabs.registerListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		// Each receiver is a fresh instance that is never unregistered, so calling initialize
		// again would register duplicates.
		ContextCompat.registerReceiver(
			AndroidHelper.getContext(), new ScreenStateReceiver(), filter, 
			ContextCompat.RECEIVER_EXPORTED);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) /* Android 6 */
		{
			filter = new IntentFilter();
			filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

			ContextCompat.registerReceiver(
				AndroidHelper.getContext(), new IdleModeReceiver(), filter, 
				ContextCompat.RECEIVER_EXPORTED);
		}
		
		// for network changes
		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		ContextCompat.registerReceiver(
			AndroidHelper.getContext(), new NetworkChangeReceiver(), filter,
			ContextCompat.RECEIVER_EXPORTED);

		try
		{
			// The observer only logs changes; the loop reads isAdbEnabled again on each iteration.
			AndroidHelper.getContext().getContentResolver().registerContentObserver(
				Settings.Global.getUriFor(getAdbEnabledSettingName()), false,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					
					@Override
					public void onChange(boolean selfChange)
					{
						super.onChange(selfChange);
						
						TraceLogger.info("Adb enabled setting changed: " + 
							ConnectionController.this.isAdbEnabled());
					}
					
					@Override
					public boolean deliverSelfNotifications()
					{
						return true;
					}
				});
		}
		catch(Exception e)
		{
			TraceLogger.errorWithException("Cannot observe adb enabled setting", e);
		}
	}
	
	boolean isAdbEnabled()
	{
		boolean result = false;
		
		// SDK products always report ADB as off. A missing setting also reports off, with an error
		// logged.
		if(AndroidHelper.isSdkProduct())
		{
			return false;
		}
		
		try
		{
			if(Settings.Global.getInt(AndroidHelper.getContext().getContentResolver(), getAdbEnabledSettingName()) != 0) 
			{
				result = true;
			}
		}
		catch(Settings.SettingNotFoundException e)
		{
			TraceLogger.error("Adb enabled setting could not be found");
		}
		
		return result;
	}
	
	void resumeIfNeeded()
	{
		// When connected, only keep-alive is restarted. In legacy mode or with manual connection
		// the pending request is dropped. Otherwise the backoff is reset and a connection is
		// requested.
		if(connectionStatus == ConnectionStatus.CONNECTION_STATUS_CONNECTED)
		{
			session.startKeepAlive();
		}
		else if(CalendarCompat.getInstance().enabled || !settings.isAutomaticConnection)
		{
			connectionRequestPending = false;
		}
		else
		{
			updateRetryTimer();
			requestConnection();
		}
	}

	void setListener(ConnectionListener listener)
	{
		this.listener = listener;
	}

	public void updateRetryTimer()
	{
		// The backoff runs only with automatic connection on, legacy mode off and the status not
		// DISABLED.
		if(!CalendarCompat.getInstance().enabled && settings.isAutomaticConnection &&
			connectionStatus != ConnectionStatus.CONNECTION_STATUS_DISABLED)
		{
			/* Reset the automatic connection retry delay */
			backoffTimer.reset();
			backoffTimer.enable();
		}
		else
		{
			backoffTimer.disable();
		}
	}

	void applySettings()
	{
		// Brings the CalendarCompat state in line with the legacy-mode preference, changing it
		// only when the two differ.
		if(CalendarCompat.getInstance().enabled !=
			Preference.getInstance().isLegacyModeEnabled)
		{
			CalendarCompat.getInstance().setEnabled(Preference.getInstance().isLegacyModeEnabled);
		}
		
		callback.refreshStatus();
	}

	void requestConnection()
	{
		connectionRequested = true;

		try
		{
			signalConnectionRequest();
		}
		catch (Exception e)
		{
			TraceLogger.error("Cannot request connection after setting change");
		}
	}

	void clearListener(ConnectionListener listener)
	{
		this.listener = null;
	}
	
	/**
	 * Each pass reloads settings and the monitored host before checking the flags. It throws when
	 * connectionRequestPending is set, and returns when connectionRequested is set or the wait
	 * ends. Example: status DISCONNECTED and a 5000 ms interval with no signal: after 5 s timedOut
	 * becomes true and the method returns, so the attempt runs silently.
	 */
	void waitForConnectionRequest() throws ReconnectRequestedException, InterruptedException
	{
		TraceLogger.info("Waiting for connection request");

		lock.lock();

		try
		{
			while(true)
			{
				applySettings();
				settings = new Preference(Preference.getInstance());
				networkState.setHost(getHostAddress());

				if(connectionRequestPending)
				{
					connectionRequestPending = false;
					throw new ReconnectRequestedException();
				}
				
				if(connectionRequested)
				{
					/* A connection was requested: connect now. */
					updateRetryTimer();
					connectionRequested = false;
					break;
				}

				long interval;

				if(connectionStatus == ConnectionStatus.CONNECTION_STATUS_DISABLED)
				{
					interval = -1;
				}
				else
				{
					if(pendingReset)
					{
						/* Skip one interval after a reset. */
						backoffTimer.nextIntervalMillis();
						pendingReset = false;
					}
					
					interval = backoffTimer.nextIntervalMillis();
				}

				// An interval of -1, whether from DISABLED or from the schedule, waits without a
				// timeout until signalled.
				if(interval == -1)
				{
					timedOut = false;
					connectionCondition.await();
				}
				else if(!connectionCondition.await(interval, TimeUnit.MILLISECONDS))
				{
					timedOut = true;
				}
				else
				{
					/* Something happened: connect immediately. */
					timedOut = false;
				}

				// A signal that set a flag loops to handle it. A signal without a flag returns and
				// connects at once.
				if(connectionRequestPending || connectionRequested)
				{
					continue;
				}

				break;
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * CLIENT connects over the network; SERVER listens for the USB connection.
	 */
	static enum ConnectionRole
	{
		CLIENT,
		SERVER
	}

	/**
	 * onConnectionReset is called before each retry in the client role; onConnected is called
	 * after a successful client connection only.
	 */
	interface ConnectionListener
	{
		public void onConnectionReset();
		
		public void onConnected();
	}
}
