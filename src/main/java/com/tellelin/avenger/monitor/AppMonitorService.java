/*
 * Runs a background Android service that watches which app is in the foreground and opens the
 * AppBlockView activity when that app breaks the white-list, black-list or uninstall-prevention
 * settings read from Monitor.getHandle(). A small overlay view reports touches, and each touch
 * forces a monitoring pass onto a single worker thread. While the screen is on, a timer also
 * queues a routine pass every 5 seconds. Each pass polls running processes, for 1 second on a
 * routine pass or until 12 seconds after the last touch otherwise, sleeping 10 or 450 ms between
 * polls. On older platform versions a background task also closes rejected processes for its first
 * 30 seconds. Static fields hold boot-completion state and a safe list shared with other callers.
 */
package com.tellelin.avenger.monitor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.AppBlockView;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.listener.IUserInteractionNotifier;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.AdminUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AppMonitorService extends Service implements
		IUserInteractionNotifier
{
	/**
	 * Overlay view added by onCreate; it records the time of each touch and forwards the touch to
	 * the notifier, which for this service forces a monitoring pass.
	 */
	class InterceptorView extends TextView
	{
		private long timeOfLastUIInteraction;
		private Paint mLoadPaint = new Paint();

		private IUserInteractionNotifier userInteractionNotifier;

		private WindowManager.LayoutParams windowParams;

		public InterceptorView( Context context,
				IUserInteractionNotifier _userInteractionNotifier )
		{
			super( context );
			mLoadPaint.setAntiAlias( true );
			mLoadPaint.setTextSize( 10 );
			mLoadPaint.setARGB( 255, 255, 0, 0 );
			userInteractionNotifier = _userInteractionNotifier;
			// TYPE_PHONE window that is neither focusable nor touch-modal, so touches outside it
			// reach the apps beneath. FLAG_WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE
			// event to onTouchEvent.
			windowParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT );
			windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
			setTextColor( 0xff0000ff );
		}

		@Override
		protected void onDraw( Canvas canvas )
		{
			super.onDraw( canvas );
		}

		@Override
		public boolean onTouchEvent( MotionEvent event )
		{
			// Stored before notifying, because the forced pass later reads this time through
			// getTimeOfLastUIInteraction to decide how long to keep polling.
			timeOfLastUIInteraction = System.currentTimeMillis();
			if( userInteractionNotifier != null )
			{
				userInteractionNotifier.onUserInteraction();
			}
			return super.onTouchEvent( event );
		}

		public WindowManager.LayoutParams getWindowParams()
		{
			return windowParams;
		}

		public long getTimeOfLastUIInteraction()
		{
			return timeOfLastUIInteraction;
		}

		public void setTimeOfLastUIInteraction(
				long timeOfLastUIInteraction )
		{
			this.timeOfLastUIInteraction = timeOfLastUIInteraction;
		}
	}

	/**
	 * Unit of work run by AppMonitorThreadPool's worker; InterruptedException is let through so
	 * run() can replace the interrupted command.
	 */
	public interface Command
	{
		void executeCommand() throws InterruptedException;
	}

	/**
	 * One monitoring pass: routine when the timer queues it, otherwise measured from the last touch.
	 */
	class MonitorAppsCommand implements Command
	{
		/**
		 * True selects the 1-second window in monitorEvents; false selects a window that ends 12
		 * seconds after the last recorded touch.
		 */
		private final boolean isRoutineCall;

		MonitorAppsCommand( boolean isRoutineCall )
		{
			this.isRoutineCall = isRoutineCall;
		}

		public void executeCommand() throws InterruptedException
		{
			monitorEvents( isRoutineCall );
		}
	}

	/**
	 * A single worker thread, despite the name, that takes Commands from a queue bounded at 3 and
	 * runs them one at a time; the Timer, addToQueue callers and run()'s own catch are the
	 * producers.
	 */
	public class AppMonitorThreadPool extends Thread
	{
		private final int MonitorInterval = 5000;


		private final int ThreadPoolSize = 3;

		/**
		 * Set only through interrupt(boolean); run() checks it at the loop head and after an
		 * interrupt, so a final interrupt ends the loop instead of requeueing.
		 */
		private boolean isFinished = false;

		private BlockingQueue<Command> threadQueue;

		/**
		 * Volatile because addToQueue reads it from other threads; true only while the worker is
		 * blocked in take(), which means no command is running.
		 */
		private volatile boolean isMonitoringPool;

		private boolean isSleeping;

		private Timer timerThread;

		public AppMonitorThreadPool()
		{
			threadQueue = new ArrayBlockingQueue<Command>(
					ThreadPoolSize );
		}

		@Override
		public void run()
		{
			while( !isFinished )
			{
				try
				{
					Command currentCallable = takeFromQueue();
					if( currentCallable != null )
					{
						currentCallable.executeCommand();

					}

				}
				catch( InterruptedException e )
				{
					// Once interrupt(true) has set isFinished the loop simply ends; otherwise the
					// interrupted pass is replaced by a touch-measured pass, queued only if there
					// is room.
					if( !isFinished )
					{
						// Add to Queue but do not force it. This is
						// called because of kill of a command.
						addToQueue( new MonitorAppsCommand( false ),
								false );
					}
				}
				catch( Exception e )
				{
					// Any other failure is logged and the loop goes on to the next take().
					logger.e(e.toString());
				}
			}
		}

		private synchronized void sleep() throws InterruptedException
		{
			isSleeping = true;
			Thread.sleep( MonitorInterval );
			isSleeping = false;
		}

		private Command takeFromQueue() throws InterruptedException
		{
			isMonitoringPool = true;
			Command command = threadQueue.take();
			isMonitoringPool = false;
			return command;
		}

		/**
		 * Forced requests never wait behind queued work. If the worker is idle in take() and the
		 * queue is empty, add() cannot overflow and true is returned. Otherwise the worker
		 * is interrupted instead and false is returned; run() then queues a non-forced command in
		 * place of the callable. Non-forced requests are queued only while fewer than 3 are
		 * pending, because add() on a full ArrayBlockingQueue throws IllegalStateException.
		 */
		public synchronized boolean addToQueue( Command callable,
				boolean forceStart )
		{
			boolean rtn = false;
			if( forceStart )
			{
				// Example: a touch arrives while a routine pass runs, so isMonitoringPool is
				// false. interrupt() ends that pass, and run() requeues a non-forced pass measured
				// from the touch.
				if( !isMonitoringPool || !threadQueue.isEmpty() )
				{
					interrupt();
				}
				else
				{
					threadQueue.add( callable );
					rtn = true;
				}
			}
			else
			{
				// The size check and add() run under this method's lock, and the worker's take()
				// can only shrink the queue, so add() still finds room.
				if( threadQueue.size() < ThreadPoolSize )
				{
					threadQueue.add( callable );
					rtn = true;
				}
			}
			return rtn;
		}

		/**
		 * A second call while the timer exists does nothing, so repeated screen-on broadcasts
		 * start only one timer.
		 */
		public synchronized void initTimerExecution()
		{
			if( timerThread == null )
			{
				// We are starting the timer and initiate a task
				// with a interval specified.
				timerThread = new Timer( true );
				// Daemon timer with no initial delay; because each tick enqueues non-forced, ticks
				// are dropped while 3 commands are waiting.
				timerThread.scheduleAtFixedRate( new TimerTask()
				{
					@Override
					public void run()
					{
						// This command is not forced
						// we are trying to add it with out disturbing
						// pool
						addToQueue( new MonitorAppsCommand( true ),
								false );
					}
				}, 0, MonitorInterval );
			}
		}

		/**
		 * Cancelling stops further routine ticks but leaves queued or running commands alone.
		 * Nulling the field lets initTimerExecution build a new Timer, since a cancelled Timer
		 * cannot be scheduled again.
		 */
		public synchronized void finishTimerExecution()
		{
			if( timerThread != null )
			{
				timerThread.cancel();
				timerThread = null;
			}
		}

		/**
		 * Setting isFinished before interrupting makes run() exit from its catch instead of
		 * requeueing; passing false just cancels the current command and requeues it.
		 */
		public synchronized void interrupt( boolean isFinished )
		{
			this.isFinished = isFinished;
			interrupt();
		}

	}

	/**
	 * Started in onCreate only on older platform versions; it repeatedly walks running processes
	 * and closes those the list settings reject.
	 */
	private class KillRunningAppsTask extends AsyncTask<Object,String,Object> {
		/**
		 * Every running process goes to the list check; the foreground test only adds a log line
		 * and does not change the outcome.
		 */
		public void killrunningApps(ActivityManager am) {
			List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : procInfos )
		    {
		        logger.v("!!!!!!!KillApp2!!!!!Processes: " + processInfo.processName);
		        if( processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND )
				{
					logger.v( "Following Process detected to be in ForeGround = "
							+ processInfo.processName );

				}
		        candidateforKillinBootWindow(am,processInfo.processName);

		    }

		}

		/**
		 * In white-list mode, any process whose name contains no white-list entry is closed.
		 * Black-list mode needs the white-list flag to be exactly "false", and it closes a process
		 * whose name contains a black-list entry. Matching is by substring, so an entry "com.x"
		 * also matches process "com.x:remote".
		 */
		private synchronized void candidateforKillinBootWindow(
				ActivityManager am2, String process)
		{

			boolean presentInwhitelist = false;
			if( Monitor.getHandle().getEnforceWhiteList() != null
					&& Monitor.getHandle().getEnforceWhiteList().equals(
							"true" ) )
			{
				// Iterating while holding the list's monitor stops other code that synchronizes on
				// the same list from changing it during the walk.
				synchronized( Monitor.getHandle().getWhitelist() )
				{
					Iterator<String> iterator;
					iterator = Monitor.getHandle()
							.getWhiteListIterator();
					while( iterator.hasNext() )
					{
						String elementWhite = iterator.next();

						if( DEBUG )

							logger
									.v( "KillApp2!!!!!!!!!Element in WhiteList= "
											+ elementWhite );

						if( process.contains( elementWhite ) )
						{
							// Application is in white list.Continue
							// Enforcement and let user switch
							// between white list application.
							logger
									.d( "KillApp2candidateforKillinBootWindow()--Found in WhiteList "
											+ elementWhite );
							presentInwhitelist = true;
							break;
						}
					}if( !presentInwhitelist )
					{
						logger.d( "KillApp2Killing as not in White List\n\n" );
						logger.d( "KillApp2Package \n\n"
								+ process);
						closeProcess(process);
					}
				}
			}
			// Both flags must be non-null strings; a white-list flag other than "false" turns this
			// branch off even when the black list is enabled.
			if( Monitor.getHandle().getEnforceWhiteList() != null
					&& Monitor.getHandle().getEnforceBlackList() != null
					&& Monitor.getHandle().getEnforceWhiteList().equals(
							"false" )
					&& Monitor.getHandle().getEnforceBlackList().equals(
							"true" ) )
			{
				{
					synchronized( Monitor.getHandle().getBlacklist() )
					{
						Iterator<String> iterator;

						iterator = Monitor.getHandle()
								.getBlackListIterator();

						while( iterator.hasNext() )
						{
							String elementblack = iterator.next();

							if( DEBUG )
							logger
									.v( "KillAPP2 !!!!!!!!!Element in BlackList= "
											+ elementblack );

							if( process.contains(elementblack ))
							{
								logger
										.d( "Found in BlackList or user password did not match"
												+ elementblack);
								closeProcess(process);
								break;
							}
						}
					}

				}

			}

		}

		@Override
		protected Object doInBackground(Object... params) {
				Long start = System.currentTimeMillis();
				// Loops for 30 seconds from the task's start, calling SHTP.Sleep(1000) after each
				// sweep, so about 30 sweeps when each one is quick.
				while (System.currentTimeMillis() - start < 30000) {
					killrunningApps(am);
					SHTP.Sleep(1000);
				}
				return null;
		}
	}

	private static final String BLACK_LIST_TAG = "blacklist";

	public static final String INTENT_ACTION_MONITOR_STOP = "Intent.ACTION_MONITOR_STOP";

	private static final String WHITE_LIST_TAG = "whitelist";

	private static Logger logger = new Logger( "AppMonitorService" );

	public static final String PREFS_APPMON_NAME = "AppMonPrefsFile";

	static String appname = new String();

	private ActivityManager am = null;

	/**
	 * Set in onCreate; getAppMonitorServiceHandle returns it, or builds an instance with new when
	 * none exists yet.
	 */
	private static AppMonitorService sInstance = null;

	MonitorAppsCommand monitorThread = null;

	BroadcastReceiver screenOnNotificationReceiver;

	private static boolean DEBUG = true;

	private static boolean mEnforceWhiteList = false;

	private static boolean mEnforceBlackList = false;

	/**
	 * Blocking decisions in monitorEvents wait for this flag. It is set by setBootComplete, or by
	 * monitorEvents itself once uptime passes THRESHOLD or black-list mode is on.
	 */
	private static boolean mBootCompleted = false;

	private static boolean mConfigFileRead = false;

	/**
	 * Captured when the class loads and used only in log output.
	 */
	private static final long STARTTIME = System.currentTimeMillis();

	/**
	 * Milliseconds of uptime parsed from Monitor.getHandle().getThreshold(). It stays zero until
	 * read, so the uptime check in monitorEvents passes at once when no threshold is set.
	 */
	private static long THRESHOLD = 0;

	private KillRunningAppsTask killRunningAppsTask;

	private WindowManager windowManager = null;

	private InterceptorView interceptorView;

	AppMonitorThreadPool appMonitorThreadPool;

	private static int onetime = 0;

	private Monitor mMonitorHandle = null;

	private String passwd = null;

	private long TIME_ELAPSED = 25000;

	private final int DELAY = 10000;

	private final int APP_MON_SHORT_DELAY = 10;

	private final int APP_MON_LONG_DELAY = 500;

	private boolean runFlag = false;
	 /**
	  * Created lazily by addtoSafeList; getInstSafeList returns null until the first add.
	  */
	 protected static ArrayList<String> instsafelist = null;

	public AppMonitorService()
	{

	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;


		am = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
		if(SystemClock.uptimeMillis() - 100000 > 0 && Util.SDK_VERSION < 16){
		killRunningAppsTask = new KillRunningAppsTask();
		killRunningAppsTask.execute();
		}

		windowManager = (WindowManager) getSystemService( Service.WINDOW_SERVICE );
		interceptorView = new InterceptorView(this, this);
		// interceptorView is assigned before the worker starts, because non-routine passes read
		// its touch time.
		windowManager.addView( interceptorView, interceptorView
				.getWindowParams() );

		appMonitorThreadPool = new AppMonitorThreadPool();
		appMonitorThreadPool.start();
		// The first timer tick has no delay, so a routine pass is queued right away.
		appMonitorThreadPool.initTimerExecution();

		// Screen off cancels the routine timer and screen on builds a new one, so routine polling
		// runs only while the screen is on.
		screenOnNotificationReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				if( intent != null )
				{
					if( intent.getAction().equals(
							Intent.ACTION_SCREEN_ON ) )
					{
						appMonitorThreadPool.initTimerExecution();
					}
					else if( intent.getAction().equals(
							Intent.ACTION_SCREEN_OFF ) )
					{
						appMonitorThreadPool.finishTimerExecution();
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction( Intent.ACTION_SCREEN_ON );
		filter.addAction( Intent.ACTION_SCREEN_OFF );
		registerReceiver( screenOnNotificationReceiver, filter );

	}

	@Override
	public void onUserInteraction()
	{
		// Forced: an idle worker with an empty queue gets the pass directly, and a busy worker is
		// interrupted and requeues it, so the 12-second window restarts from the newest touch.
		appMonitorThreadPool.addToQueue( new MonitorAppsCommand( false ),
				true );
	}

	public static AppMonitorService getAppMonitorServiceHandle()
	{

		if( sInstance == null )
		{
			sInstance = new AppMonitorService();
		}
		return sInstance;
	}

	public static void setBootComplete()
	{
		mBootCompleted = true;
		logger.v( "##### Boot Complete ####" );
	}

	@Override
	public void onDestroy()
	{
		// The receiver is unregistered first so a late screen-on broadcast cannot restart the
		// timer. The overlay, timer and worker are torn down after it.
		unregisterReceiver( screenOnNotificationReceiver );
		windowManager.removeView( interceptorView );

		appMonitorThreadPool.finishTimerExecution();

		// With isFinished set to true, the worker exits instead of requeueing the interrupted
		// pass.
		appMonitorThreadPool.interrupt( true );

		// When getDorestart() is "true", a broadcast is sent with the same action string as
		// INTENT_ACTION_MONITOR_STOP; a SecurityException from sending is logged.
		if( Monitor.getHandle().getDorestart().equals("true")){
            try{


		logger.d("Creating intent to restart the service");
		String ACTION_MONITOR_STOP = "Intent.ACTION_MONITOR_STOP";

		Intent intent = new Intent( ACTION_MONITOR_STOP );
		this.getBaseContext().sendBroadcast( intent );
	}
	catch(SecurityException e){
		logger.e("",e);
	}

		}
		else
		{
		    logger.d("App mon Service Stopping");
	    }
	    super.onDestroy();
    }

	@Override
	public void onStart( Intent intent, int startId )
	{

		super.onStart( intent, startId );
	}

	/**
	 * Reads the top activity of the most recent task via getRunningTasks(1); any failure,
	 * including an empty list, is logged and gives null.
	 */
	private String getTopActivityPackage()
	{
		String packageName = null;
		try
		{
			List<RunningTaskInfo> taskInfo = am.getRunningTasks( 1 );
			packageName = taskInfo.get( 0 ).topActivity
					.getPackageName();

		}
		catch( Exception e )
		{
			logger.e( "", e );
		}

		return packageName;
	}



	/**
	 * Same lookup as getTopActivityPackage, returning the short class name that monitorEvents
	 * compares with ".UninstallerActivity".
	 */
	private String getTopActivityClassName()
	{
		String className = null;
		try
		{
			List<RunningTaskInfo> taskInfo = am.getRunningTasks( 1 );
			className = taskInfo.get( 0 ).topActivity.getShortClassName();
			logger.d("TopActivityClassName :" +className);


		}
		catch( Exception e )
		{
			logger.e( "", e );
		}

		return className;
	}


	/**
	 * Collects the package names of activities that answer MAIN/LAUNCHER intents. Duplicates
	 * collapse in the set, and a null or empty query result gives an empty set.
	 */
	private HashSet<String> getInstalledAppsSet(){
		HashSet<String> launchAppList = new HashSet<String>();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
		if (pkgAppsList != null && pkgAppsList.size() > 0) {
		  for (ResolveInfo resolveInfo : pkgAppsList){
		     if (resolveInfo.activityInfo.packageName != null ){
			     launchAppList.add(resolveInfo.activityInfo.packageName);
		     }
		 }
		}
		return launchAppList;
	}
	/**
	 * Polling loop for one pass. It ends when the time since the reference point exceeds the
	 * window, or when an unexpected exception is logged. Interruption also ends it and is rethrown
	 * so the worker can requeue.
	 */
	private void monitorEvents(boolean isRoutineCall)
			throws InterruptedException
	{
		try
		{

		   	HashSet<String> launchAppList =  getInstalledAppsSet();
			long lastUIInteractionTime;
			// Example: with a touch recorded at t=0 and the pass starting at t=200 ms, polling
			// runs until t=12000 ms, about 11.8 s. A routine pass starts its clock now and polls
			// for about 1 second.
			if( isRoutineCall )
				lastUIInteractionTime = System.currentTimeMillis();
			else
				lastUIInteractionTime = interceptorView
						.getTimeOfLastUIInteraction();

			final long monitorTimePeriod;
			if( isRoutineCall )
				monitorTimePeriod = 1000;
			else
				monitorTimePeriod = 12000;
			long diffTime;

			while( true )
			{
				diffTime = System.currentTimeMillis()
						- lastUIInteractionTime;
				if( diffTime > monitorTimePeriod )
				{
					break;
				}
				boolean passtoken = false;

				// Each poll walks all running processes, and only foreground ones are compared
				// with the top activity's package.
				List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo processInfo : procInfos )
			    {
			        logger.v("Processes: " + processInfo.processName);

			        if( processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND )
					{
				           logger.d( "Following Process detected to be in ForeGround = "
								+ processInfo.processName );
				           String foreGroundPName=null;
				           String foreGroundpack=getTopActivityPackage();



					// The process and top package match if either name contains the other, so a
					// process name with a suffix such as ":remote" still matches its package.
					if(( foreGroundpack !=null  && foreGroundpack.contains(processInfo.processName)) ||
						   (processInfo.processName!=null && foreGroundpack!=null
								   && processInfo.processName.contains(foreGroundpack)))
				           foreGroundPName=processInfo.processName;


				// Nothing is blocked before boot completes; the else branches below set
				// mBootCompleted instead.
				if( foreGroundPName != null && mBootCompleted )
				{
					 if( Monitor.getHandle().getmUninstallPrevention() !=
							 null ){
					   logger.v("Monitor.getHandle()getmUninstallPrevention() = "+Monitor.getHandle().getmUninstallPrevention());

					    // Uninstall prevention reacts only to the package installer showing its
					    // uninstall screen. passtoken becomes true only when both passwords are
					    // non-null and equal.
					    if(Monitor.getHandle().getmUninstallPrevention().equals("true") && foreGroundPName.equals("com.android.packageinstaller")){

					    	if(getTopActivityClassName()!=null && getTopActivityClassName().equals(".UninstallerActivity")){

					    	if(Monitor.getHandle().getUserPasswd()!=null && Monitor.getHandle().getPasswd()!=null){
					    	    passtoken =	Monitor.getHandle().getPasswd().equals(Monitor.getHandle().getUserPasswd());
					    	    preventUninstall(foreGroundPName, passtoken);
					    		}
					    	else
					    	{
					    		preventUninstall(foreGroundPName, passtoken);
					    	}

					    }
					    }

					   }

					// Skips this app's own package, a fixed maps package and the stock launcher.
					// The package must then pass Utils.isPresentInLauncherList against the
					// launcher set gathered at the start of the pass.
					if( !( foreGroundPName.equals( Util
							.getPackageName( this ) ) )
							&& !foreGroundPName.equals(
									"com.google.android.apps.maps" )
							&& !foreGroundPName
									.equals(
											"com.android.launcher" ) )
					{
						if ( Utils.isPresentInLauncherList(launchAppList, foreGroundPName)) {
						logger
								.v( "Package Name Found in Foreground = "
										+ foreGroundPName );
						// Without both passwords, passtoken keeps whatever the uninstall check set
						// earlier in this poll, otherwise false.
						if( Monitor.getHandle().getUserPasswd() != null
								&& Monitor.getHandle().getPasswd() != null )
						{
							passtoken = Monitor.getHandle().getPasswd()
									.equals(
											Monitor.getHandle()
													.getUserPasswd() );
						}

						if( Monitor.getHandle().getEnforceWhiteList() != null
								&& Monitor.getHandle()
										.getEnforceWhiteList().equals(
												"true" ) )
						{
							boolean presentInwhitelist = false;
							synchronized( Monitor.getHandle()
									.getWhitelist() )
							{
								Iterator<String> iterator;
								iterator = Monitor.getHandle()
										.getWhiteListIterator();
								while( iterator.hasNext() )
								{
									String elementWhite = iterator
											.next();

									if( foreGroundPName
											.contains( elementWhite ) )
									{
										// Application is in white
										// list.
										// Continue
										// Enforcement and let user
										// switch between white list
										// application.

										logger
												.d( "Found in WhiteList "
														+ elementWhite );
										presentInwhitelist = true;
										break;
									}
								}
							}
							// All three must hold before blocking: no white-list entry is a
							// substring of the package, the password did not match, and
							// isPresentInAppsList finds a launcher package inside the name.
							if( !presentInwhitelist && !passtoken
									&& isPresentInAppsList(getApplicationContext(),foreGroundPName))
							{
								logger
										.d( "Lauching as not in White List packageName: "
												+ foreGroundPName );
								AppBlockView.packageName = foreGroundPName;
								if( foreGroundPName != null )
									launch( "Application",foreGroundPName );
							}

						}
						// Black-list mode runs only when the white-list flag is exactly "false",
						// the same rule used in candidateforKillinBootWindow.
						if( Monitor.getHandle().getEnforceWhiteList() != null
								&& Monitor.getHandle()
										.getEnforceBlackList() != null
								&& Monitor.getHandle()
										.getEnforceWhiteList().equals(
												"false" )
								&& Monitor.getHandle()
										.getEnforceBlackList().equals(
												"true" ) )
						{
							List<String> blacklist;
							blacklist = Monitor.getHandle()
									.getBlacklist();
							synchronized( blacklist )
							{
								Iterator<String> iterator;

								iterator = Monitor.getHandle()
										.getBlackListIterator();

								while( iterator.hasNext() )
								{
									String elementblack = iterator
											.next();

									// A matching entry is skipped when the user gave the password
									if( foreGroundPName
											.contains( elementblack ) && !passtoken )
									{
										// start your avenger
										// activity;
										logger
												.d( "Found in BlackList "
														+ foreGroundPName );
										AppBlockView.packageName = foreGroundPName;
										if( foreGroundPName != null )
											launch("Application",foreGroundPName );
										// Stops after the first matching entry, so one process
										// launches the block screen at most once per poll.
										break;
									}

								}
							}

						}
						}
					}
				}
				else if( Monitor.getHandle().getEnforceBlackList() != null
						&& Monitor.getHandle()
								.getEnforceBlackList().equals("true"))
				{
					// Before boot completes, an enabled black list is enough to mark boot
					// complete, so a later poll can block.
					logger.v( "Black List Enforced so setting mBootCompleted="+mBootCompleted );
					mBootCompleted = true;
				}
				else
				{

					// Otherwise boot counts as complete once uptime exceeds the threshold. With a
					// threshold of 60000, uptime 45000 gives a negative difference and blocking
					// stays off, while uptime 61000 turns it on. A non-numeric threshold makes
					// parseLong throw, and the outer catch logs it and ends the pass.
					if( Monitor.getHandle().getThreshold() != null )
					{

						THRESHOLD = Long.parseLong( Monitor
								.getHandle().getThreshold() );

					}
					logger
							.v( "SystemClock.uptimeMillis() = "
									+ SystemClock.uptimeMillis() );
					logger
							.v( "System.currentTimeMillis() = "
									+ System.currentTimeMillis() );

					logger.v( "STARTTIME = " + STARTTIME );
					long delta = System.currentTimeMillis()
							- STARTTIME;
					logger
							.v( "System.currentTimeMillis()"
									+ " - STARTTIME"
									+ " = "
									+ delta );
					logger.v( "THRESHOLD = " + THRESHOLD );
					logger
							.v( "SystemClock.uptimeMillis() - THRESHOLD"
									+ " = "
									+ ( SystemClock.uptimeMillis() - THRESHOLD ) );
					if( ( SystemClock.uptimeMillis() - THRESHOLD ) > 0 )
					{
						logger
								.v( "Setting BootComplete to true as SystemClock.uptimeMillis() - THRESHOLD"
										+ " ="
										+ ( SystemClock
												.uptimeMillis() - THRESHOLD ) );

						mBootCompleted = true;
					}
				}
			}

				}

				// Between polls the loop sleeps 10 ms when uninstall prevention is "true" or
				// unset, and 450 ms when it holds any other value.
				String isUninstallationPrevented = Monitor.getHandle()
						.getmUninstallPrevention();
				long sleepMillis = APP_MON_SHORT_DELAY;
				if( isUninstallationPrevented != null
						&& !isUninstallationPrevented.equalsIgnoreCase(
								"true" ) )
				{
					// Uninstall prevention is off, so poll less often
					sleepMillis = 450;
				}
				Thread.sleep( sleepMillis );
			}

		}
		catch( InterruptedException ieException )
		{
			// Rethrown so AppMonitorThreadPool.run() sees it and requeues or exits; the general
			// catch below would otherwise swallow it.
			throw new InterruptedException();
		}
		catch( Exception ex )
		{
			logger.e( "error in reading", ex );
			// Other failures, such as a null process list, end the pass quietly, and the worker
			// goes on to the next command.
			return;
		}
		logger.d("Service stopped");

	}

	/**
	 * Unless the password matched, opens the block screen with the settings package as its line,
	 * while the real package is recorded in AppBlockView.packageName.
	 */
	private void preventUninstall(String packageName, boolean passtoken)
	{
		if( !passtoken )
		{
			logger
					.d( "Lauching as Blocking the Uninstall Prevention\n\n" );
			AppBlockView.packageName = packageName;

			launch( "uninstall","com.android.settings" );

		}
	}

	/**
	 * Starts AppBlockView from the context Monitor.getAppContext() returns, with appname as "Name"
	 * and the given line as "Line". FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
	 */
	public void launch( String blockType, String line )
	{

		Context ctx = Monitor.getAppContext();

		Intent blockViewIntent = new Intent(
				ctx,
				com.tellelin.avenger.AppBlockView.class );

		blockViewIntent.putExtra( "Name", appname );
		blockViewIntent.putExtra( "Line", line );

		blockViewIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		ctx.startActivity( blockViewIntent );

	}

	public static ArrayList<String> getInstSafeList() {

        return instsafelist;
    }
    /**
     * Creates the list on first use and keeps duplicates; the result is ArrayList.add's, which is
     * always true.
     */
    public static boolean addtoSafeList(String safelistitem) {

        if (instsafelist == null) {
        instsafelist = new ArrayList<String>();
        }

        logger.v("!!!!!!!! Adding to the list=" + safelistitem);

       return instsafelist.add(safelistitem);
    }

    /**
     * Acts only when the text contains the force-stop message for this app's own package. It opens
     * the uninstall block screen, calls restartPackage, then force-stops its own package by
     * reflection.
     */
    public  void restartThisPackage(String str){
    	if(str.contains("Force stopping package com.tellelin.avenger")){
    		logger.v("#######blocking the uninstall action#######");
    		launch("uninstall", "com.android.settings");
    	am.restartPackage(Util.getPackageName(this));
    	Intent guimanagerIntent = new Intent();
    	guimanagerIntent.setPackage(Util.getPackageName(this));

    	Class c = null;
		try {
			c = Class.forName("android.app.ActivityManagerNative");
		} catch (ClassNotFoundException e3) {
			logger.e("",e3);
			return;
		}
    	Method getDefaultMethod = null;
		try {
			getDefaultMethod = c.getMethod("getDefault");
		} catch (SecurityException e2) {
			logger.e("",e2);
		} catch (NoSuchMethodException e2) {
			logger.e("",e2);
		}
		// Each reflective step returns early when its result is missing, with the cause already
		// logged; a failure in the final invoke is only logged.
		if( getDefaultMethod == null ) return;
		getDefaultMethod.setAccessible(true);
		Object nativeManager = null;
		try {
			nativeManager = getDefaultMethod.invoke(null);
		} catch (IllegalArgumentException e1) {
			logger.e("",e1);
		} catch (IllegalAccessException e1) {
			logger.e("",e1);
		} catch (InvocationTargetException e1) {
			logger.e("",e1);
		}
		if( nativeManager == null ) return;
		c = nativeManager.getClass();
		Method forceStopPackageMethod = null;
		try {
			forceStopPackageMethod = c.getMethod("forceStopPackage",
					String.class);
		} catch (SecurityException e1) {
			logger.e("",e1);
		} catch (NoSuchMethodException e1) {
			logger.e("",e1);
		}
		if( forceStopPackageMethod == null ) return;
		forceStopPackageMethod.setAccessible(true);
		try {
	    	forceStopPackageMethod.invoke(nativeManager, Util.getPackageName(this));
		} catch (IllegalArgumentException e) {
			logger.e("",e);
		} catch (IllegalAccessException e) {
			logger.e("",e);
		} catch (InvocationTargetException e) {
			logger.e("",e);
		}

    	}


	}
    /**
     * Logs each safe-list item and does nothing while the list is null or empty.
     */
    public static void print()
	{

    	if (instsafelist != null && !instsafelist.isEmpty()) {
		for ( String safelistitem : instsafelist )
		{
			logger.v( ">>>>>>> SafeListItem =" + safelistitem + "  <<<<<<<" );
		}
    	}
	}
    /**
     * Any exception from AdminUtil.killBackgroundProcesses is logged at debug level, so a sweep
     * goes on with the next process.
     */
    public void closeProcess(final String app){
		try {

			AdminUtil.killBackgroundProcesses(am, app);

			logger.d("closing app " + app);

		} catch (Exception e) {
			logger.d("Error" + e);

		}
    }
	/**
	 * True when the given name contains some launcher package as a substring, so "com.x:remote"
	 * matches launcher package "com.x". Null, empty or blank input returns false before the query.
	 */
	public static boolean isPresentInAppsList( Context context, String inPackageName)
	{
		boolean packagefound = false;
		if(inPackageName == null || inPackageName.trim().length() == 0) return packagefound;

	     Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	     mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	     List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);

	     if (pkgAppsList != null && pkgAppsList.size() > 0) {
			  Iterator<ResolveInfo> iterator = pkgAppsList.iterator();
			  while( iterator.hasNext() ) {
			      ResolveInfo resolveInfo = iterator.next();
			     if(	inPackageName.contains(resolveInfo.activityInfo.packageName)){
			    	 packagefound = true;
			    	 break;
			    	 }
			 }
			}

		return packagefound;

	}



}
