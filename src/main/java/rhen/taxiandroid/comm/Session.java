/*
 * Runs as an Android foreground service that holds one connection to the dispatch server, moves a
 * worker thread through a small connection state machine, and turns incoming packets into screens,
 * sounds and stored client state. onCreate loads settings and the saved client state, creates the
 * connection and its RequestSender, starts the worker (run) and then requests state 2. From there
 * tryConnect connects and starts a login thread, and runMainLoop drains the packet queue that
 * onPacket fills from the connection callback. UI-facing methods send either with sendPacket,
 * which does not wait, or with sendAndWait, which blocks for the matching response. Any send
 * failure calls reconnect, which moves the worker back to state 2. The worker state is guarded by
 * stateLock and the queue wait by queueLock, and setState notifies both.
 */
package rhen.taxiandroid.comm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import common.build.info.AppInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rhen.taxiandroid.gps.GpsMeter;
import rhen.taxiandroid.meter.GpsTripMeter;
import rhen.taxiandroid.packet.ClientStateChangedRequest;
import rhen.taxiandroid.packet.ClientStateChangedResponse;
import rhen.taxiandroid.packet.CreateSessionRequest;
import rhen.taxiandroid.packet.CreateSessionResponse;
import rhen.taxiandroid.packet.CreditRequest;
import rhen.taxiandroid.packet.CreditResponse;
import rhen.taxiandroid.packet.EchoRequest;
import rhen.taxiandroid.packet.EchoResponse;
import rhen.taxiandroid.packet.EkipCheckOnStoyanRequest;
import rhen.taxiandroid.packet.EkipCheckOnStoyanRequestAlt;
import rhen.taxiandroid.packet.EkipCheckOnStoyanResponse;
import rhen.taxiandroid.packet.EkipListOnStoyanRequest;
import rhen.taxiandroid.packet.EkipListOnStoyanResponse;
import rhen.taxiandroid.packet.FCMTokenRequest;
import rhen.taxiandroid.packet.FinishOsmotrRequest;
import rhen.taxiandroid.packet.FinishOsmotrResponse;
import rhen.taxiandroid.packet.FirstOsmotrRequest;
import rhen.taxiandroid.packet.RegularOsmotrResponse;
import rhen.taxiandroid.packet.SidOnlyPacket;
import rhen.taxiandroid.packet.ListFreeOrdersRequest;
import rhen.taxiandroid.packet.ListFreeOrdersResponse;
import rhen.taxiandroid.packet.ListGPSPointRequest;
import rhen.taxiandroid.packet.ListHistoryMessageRequest;
import rhen.taxiandroid.packet.ListHistoryMessageResponse;
import rhen.taxiandroid.packet.ListHistoryOrderRequest;
import rhen.taxiandroid.packet.ListHistoryOrderResponse;
import rhen.taxiandroid.packet.ListReservationOrderRequest;
import rhen.taxiandroid.packet.ListReservationOrderResponse;
import rhen.taxiandroid.packet.LoginRequest;
import rhen.taxiandroid.packet.LoginResponse;
import rhen.taxiandroid.packet.MessageToClient;
import rhen.taxiandroid.packet.MessageToServer;
import rhen.taxiandroid.packet.OrderInfo;
import rhen.taxiandroid.packet.OfferRequest;
import rhen.taxiandroid.packet.OfferRequestAck;
import rhen.taxiandroid.packet.OfferResponse;
import rhen.taxiandroid.packet.OfferResponseAck;
import rhen.taxiandroid.packet.CommonPrefs;
import rhen.taxiandroid.packet.RatingRequest;
import rhen.taxiandroid.packet.InspectionWithPhotoRequest;
import rhen.taxiandroid.packet.ReservationCancelRequest;
import rhen.taxiandroid.packet.ReservationCancelResponse;
import rhen.taxiandroid.packet.StoyanStatus;
import rhen.taxiandroid.packet.DelayPhotoInspectionRequest;
import rhen.taxiandroid.packet.DelayPhotoInspectionResponse;
import rhen.taxiandroid.packet.FreeOrderTakeRequest;
import rhen.taxiandroid.packet.FreeOrderTakeResponse;
import rhen.taxiandroid.packet.ReservationTakeRequest;
import rhen.taxiandroid.packet.PacketTakeReservOrderResponse;
import rhen.taxiandroid.packet.PacketTerminalStateChanged;
import rhen.taxiandroid.packet.PacketTripFinishedInfoRequest;
import rhen.taxiandroid.packet.PacketTripFinishedInfoResponse;
import rhen.taxiandroid.packet.PacketUnknown;
import rhen.taxiandroid.packet.PacketVersionInfoRequest;
import rhen.taxiandroid.packet.DistrictPredvar;
import rhen.taxiandroid.packet.StoyanRecord;
import rhen.taxiandroid.packet.TripSummary;
import rhen.taxiandroid.packet.VehicleInfo;
import rhen.taxiandroid.packet.Message2;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.packet.Packet;
import rhen.taxiandroid.packet.PacketChangeFlagForAuto;
import rhen.taxiandroid.packet.PacketClientEventRequest;
import rhen.taxiandroid.packet.PacketClientStateAddInfoCreditRequest;
import rhen.taxiandroid.packet.PacketClientStateAddInfoCreditResponse;
import rhen.taxiandroid.packet.PacketClientStateAddInfoPhotoOsmotrRequest;
import rhen.taxiandroid.packet.PacketClientStateAddInfoBaseRequest;
import rhen.taxiandroid.packet.DriverInfo;
import rhen.taxiandroid.packet.DistrictDistance;
import rhen.taxiandroid.packet.GpsPoint;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.EventDbHelper;
import rhen.taxiandroid.system.ServerClock;
import rhen.taxiandroid.system.SoundPlayer;
import rhen.taxiandroid.system.StateDbHelper;
import rhen.taxiandroid.system.log.LimeLogConfigurator;
import rhen.taxiandroid.ngui.TaxiApplication;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.ngui.frmAuth;
import rhen.taxiandroid.ngui.frmConnecting;
import rhen.taxiandroid.ngui.frmMessage;
import rhen.taxiandroid.ngui.frmMessageRoot;
import rhen.taxiandroid.ngui.frmOpenSmena;
import rhen.taxiandroid.ngui.frmOrderPredlag;
import rhen.taxiandroid.ngui.frmReservOrderPredlag;
import rhen.taxiandroid.ngui.frmTemp;
import rhen.taxiandroid.ngui.frmToMainForm;
import rhen.taxiandroid.ngui.frmWelcome;

/**
 * getInstance returns the Session most recently built by the constructor, or null before one
 * exists. The LocalBinder handed out by onBind declares no methods of its own.
 */
@SuppressWarnings("unchecked")
public class Session extends Service implements Runnable, ConnectionListener {
	/**
	 * Client state as last applied from the server or loaded from StateDbHelper. Its state and
	 * substate codes (for example state 6 with substates 6 to 9) decide which screen showScreen
	 * opens, which sounds play and whether the connecting screen may appear.
	 */
	private ClientStateChangedRequest clientState;
	
	private static Session instance;
	/** Возвращает экземпляр сессии */
	public static Session getInstance() {
		return instance;
	}
	
	// время показа сообщений, в секундах
	public final int shortDelay = 7;
	/**
	 * mediumDelay is used for server messages of type 0 and 2 and for order-change warnings.
	 * longDelay is used for type 3 messages and for showInfo. shortDelay is used for every
	 * showError.
	 */
	public final int mediumDelay = 35;
	public final int longDelay = 180;
	
	private final IBinder binder = new LocalBinder();
	public class LocalBinder extends Binder {
	}
	
	/** Буфер полученных данных */
	public class PacketBuffer {
		/**
		 * This class only reads the size of this list and clears it, in onStartCommand and in
		 * onStateResponse when the client leaves state 4 for a state other than 2.
		 */
		private List<byte[]> buffer = new ArrayList();
		
		/** Очищает буфер */
		public void clear() {
			buffer.clear();
		}
	
		public List<byte[]> getBuffer() {
			return buffer;
		}
	}
	
	private Logger logger;
	private Object stateLock;
	/**
	 * Worker state read by run: 0 waits for a change, 1 is reset to 0, 2 runs tryConnect, 3 runs
	 * runMainLoop, 4 ends the thread. Writes go through setState or happen inside
	 * synchronized(stateLock), so a thread waiting in waitForStateChange is woken.
	 */
	private int state;
	
	/**
	 * Rebuilt on every initConnection call, and therefore on every tryConnect, over the same
	 * connection. runMainLoop offers each incoming packet to its dispatchResponse first. cancelAll
	 * is called on disconnect and on reconnect before the connection is closed.
	 */
	private RequestSender packetSender;
	
	/**
	 * Created only once, by the first initConnection, and reused for every reconnect. It gets this
	 * service as its first constructor argument, and this class implements ConnectionListener
	 * through onPacket and onError.
	 */
	private BaseConnection connection;
	
	private AppSettings settings;
	public AppSettings getSettings() { return settings; }
	
	private SoundPlayer soundPlayer;
	private PacketClientEventRequest currentEvent;
	private GpsTripMeter taxometer;
	/**
	 * Set to false at the start of each login and to true only after a successful LoginResponse.
	 * sendGpsPoint and sendTrip send nothing while it is false.
	 */
	private boolean loggedIn = false;
	/**
	 * Updated by markSent before every sendPacket and sendAndWait, even one that then fails.
	 * idleTimeSinceSend measures from it.
	 */
	private long lastSentTime;
	public void markSent() {
		lastSentTime = System.currentTimeMillis();
	}
	
	/**
	 * Reset on every onPacket, on entry to runMainLoop, after a successful ping send and before
	 * each photo chunk. At each of those points idleTimeSinceReceive starts again from zero.
	 */
	private long lastReceivedTime;
	/** Время с последнего полученного пакета, в миллисекундах */
	public long idleTimeSinceReceive() { return System.currentTimeMillis() - lastReceivedTime; }
	public void markReceived() {
		lastReceivedTime = System.currentTimeMillis();
	}

	
	private Thread workerThread;
	/**
	 * Set to false by tryConnect and showConnecting, and set to true by each StoyanStatus packet
	 * through setStoyanListReceived(true).
	 */
	private boolean stoyanListReceived = false;
	
	private PowerManager powerManager;
	/**
	 * Acquired in onCreate without a timeout and released in onDestroy, so it is held for the
	 * whole life of the service.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Holds the attempt number that tryConnect reached once the connect timeout had passed. It is
	 * not reset here, so it keeps its last value across later successful connections.
	 */
	private int retryCount = 0;
	
	/** Возвращает, получен ли список стоянок после подключения */
	public boolean isStoyanListReceived() {
		return stoyanListReceived;
	}
	
	/** Возвращает текущий статус сессии */
	public int getState() {
		return state;
	}
	
	private StateDbHelper stateStore;
	private EventDbHelper eventStore;
	
	private StoyanStatus stoyanStatus;
	/**
	 * Never returns null. Before the first StoyanStatus arrives, each call builds a new empty
	 * StoyanStatus, so changes made to the returned object at that point are not kept.
	 */
	public StoyanStatus getStoyanStatus() { return stoyanStatus == null ? new StoyanStatus() : stoyanStatus; }
	
	private AppSettings.NamedEntry clientPackage = null;
	
	public void setClientPackage(AppSettings.NamedEntry value) {
		clientPackage = value;
	}
	
	public AppSettings.NamedEntry getClientPackage() {
		return clientPackage;
	}
	
	
	private OrderRecord historyOrder;
	public void setHistoryOrder(OrderRecord historyOrder) {
		this.historyOrder = historyOrder;
	}
	public OrderRecord getHistoryOrder() {
		return historyOrder;
	}
	
	private OrderRecord activeOrder;
	/**
	 * Copies the comma-separated waiting list of the order into the settings' wait-time array by
	 * position. For example, "5,,10" sets index 0 to 5, leaves index 1 unchanged and sets index 2
	 * to 10. Entries beyond the array's length are ignored, and a non-numeric entry makes
	 * Integer.parseInt throw NumberFormatException. The order and its waiting list must not be
	 * null.
	 */
	public void setActiveOrder(OrderRecord activeOrder) {
		this.activeOrder = activeOrder;
		String[] orderWaitingArray = activeOrder.getWaitingList().split(",");
		for (int i = 0; i < orderWaitingArray.length; i++) {
			if(i >= settings.getWaitTimeList().length){
				break;
			}
			if(orderWaitingArray[i]!= null && !orderWaitingArray[i].equals(""))
				settings.getWaitTimeList()[i] = Integer.parseInt(orderWaitingArray[i]); // разбираем массив по очереди
		}
	}
	public OrderRecord getActiveOrder() {
		return activeOrder;
	}
	
	private OrderRecord reservedOrder;
	public void setReservedOrder(OrderRecord reservedOrder) {
		this.reservedOrder = reservedOrder;
	}
	public OrderRecord getReservedOrder() {
		return reservedOrder;
	}
	
	/**
	 * FIFO of received packets. onPacket appends on the connection's thread and runMainLoop
	 * removes them through pollPacket on the worker thread. queueLock is only the monitor for
	 * waiting and waking; the Vector itself is locked for add and remove.
	 */
	private Vector packetQueue; // очередь пакетов
	private Object queueLock = new Object();
	/**
	 * Filled from a CreateSessionResponse whose retcode is not 1. autoSession opens the auth
	 * screen only when both this list and drivers are non-empty.
	 */
	private List<VehicleInfo> vehicles;
	public  List<VehicleInfo> getVehicles() { return vehicles; }
	private List<DriverInfo> drivers;
	public  List<DriverInfo> getDrivers() { return drivers; }
	
	private boolean autoLoginTried = false;
	
	private frmAuth.AuthCallback autoSessionCallback;
	public frmAuth.AuthCallback getAuthCallback() { return autoSessionCallback; }
	public void setAuthCallback(frmAuth.AuthCallback autoSessionCallback) {
		this.autoSessionCallback = autoSessionCallback;
	}
	
	/** Vehicle, driver and pin last sent from frmAuth, so a new frmAuth can show them again. */
	private frmAuth.FrmAuthTempData frmAuthTempData;
	public frmAuth.FrmAuthTempData getFrmAuthTempData() { return frmAuthTempData; }
	public void setFrmAuthTempData(frmAuth.FrmAuthTempData frmAuthTempData) {
		this.frmAuthTempData = frmAuthTempData;
	}
	
	/**
	 * Keeps frmConnecting from being opened more than once. Reset when a StoyanStatus arrives,
	 * through setStoyanListReceived(true).
	 */
	private boolean connectingShown = false;
	
	private PacketBuffer packetBuffer;
	public PacketBuffer getPacketBuffer() { return packetBuffer; }
	
	/**
	 * Time of the last checkInOnStoyan call. StoyanStatus packets that arrive within 2000 ms of it are
	 * not applied.
	 */
	private long lastStoyanCheckIn = 0;
	
	
	/**
	 * The last OfferRequest received. Each new offer replaces it before its sound, acknowledgement
	 * and screen, so a screen opened for an earlier offer sees the newer one through getOffer.
	 */
	private OfferRequest offer;
	public OfferRequest getOffer() { return offer; }
	
	//*********************************************************************************//
	
	public Session() {
		// Sets up the fields that the worker and the callbacks need before any connection exists.
		// Both timestamps start at construction, so the first idle times count from here.
		logger = LoggerFactory.getLogger(getClass());
		
		packetBuffer = new PacketBuffer();
		lastSentTime = System.currentTimeMillis();
		lastReceivedTime = System.currentTimeMillis();
		stateLock = new Object();
		packetQueue  = new Vector();
		instance = this;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// frmTemp is opened with stateclient -3 before settings, the notification or the
		// connection exist.
		Intent intent = new Intent(this, frmTemp.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("stateclient", -3);

		startActivity(intent);
		
		// получаем экземпляр сохраненных настроек
		TaxiApplication appObj = (TaxiApplication)getApplication();
		
		// The application's shared AppSettings object is used, and setSession gives it a reference
		// back to this service.
		settings = appObj.getSettings();
		settings.setSession(this);
		
		soundPlayer = appObj.getSoundPlayer();

		Intent notificationIntent = new Intent(getApplicationContext(), frmWelcome.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		final Notification notification;
		// From API 26 on, a notification must name a channel, so the channel id is read from a
		// string resource. Older versions use NotificationCompat without a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id =getString(R.string.notification_channel_indicator_id);

			notification = new Notification.Builder(this, id)
					.setContentIntent(contentIntent)
							.setSmallIcon(R.drawable.logolime_icon)
							.setWhen(System.currentTimeMillis())
							.setContentTitle("Пример.Авто")
							.setContentText("Приложение запущено")
							.build();
		}else{
			notification = new NotificationCompat.Builder(this)
					.setContentIntent(contentIntent)
					// иконка уведомления
					.setSmallIcon(R.drawable.logolime_icon)
					// время, когда случилось событие
					.setWhen(System.currentTimeMillis())
					.setContentTitle("Пример.Авто")
					.setContentText("Приложение запущено")
					.build();
		}


		// Runs the service in the foreground under notification id 100. onDestroy removes the
		// notification with stopForeground(true).
		startForeground(100, notification);
	
		powerManager=(PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when
		// acquired and keeps it bright for as long as the lock is held.
		wakeLock= powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"Brightness");
		wakeLock.acquire();
		
		// When AppInfo.level is above 3 and the hash is non-negative, the hash is replaced by the
		// low 16 bits of the first signing certificate's hashCode, so it ends up between 0 and
		// 65535. For example, 0x12345678 & 0xFFFF gives 0x5678 (22136). In every other case, and
		// when the package lookup fails, it becomes 0.
		if(AppInfo.level > 3 && AppInfo.signatureHash >= 0){
			try {
				Signature[] sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
				AppInfo.signatureHash = sigs[0].hashCode() & 0xFFFF;
			} catch (PackageManager.NameNotFoundException e) {
				AppInfo.signatureHash = 0;
			}
		}else
			AppInfo.signatureHash = 0;
		
		logger.info("Service created.");
		
		stateStore = new StateDbHelper(this);
		eventStore = new EventDbHelper(this);
		
		// Loaded before any connection so that showConnecting and resumeAfterRestart can see
		// whether a meter trip (state 6, substate 8 or 9) was in progress. The restored current
		// event is reported by the next login.
		clientState = stateStore.loadState(); // получаем сохраненный статус
		currentEvent = eventStore.loadEvent();
		
		// Starts at 0, so the worker idles until startConnecting sets state 2.
		state = 0;
		logger.debug("state = " + state);
		
		taxometer = new GpsTripMeter(this);
		
		// Must run before startConnecting, which calls connection.close() and needs a non-null
		// connection.
		initConnection();
		
		showConnecting();
		
		// If the worker reaches waitForStateChange before startConnecting, it blocks until
		// setState(2) notifies it. If state is already 2 by then, the check inside
		// waitForStateChange keeps it from waiting.
		workerThread = new Thread(this);  // создаем новый поток исполнения Session
		workerThread.start();             // запускаем поток

		startConnecting();
		
		resumeAfterRestart();
		
		// Permits everything for the thread running onCreate. Blocking network calls made on that
		// thread, such as the request methods below, are then not rejected by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// Any buffered byte arrays are dropped on every start command. The superclass supplies the
		// return value.
		if(packetBuffer.buffer.size() > 0)
			packetBuffer.clear();
		return super.onStartCommand(i, flags, startId);
	}
	
	@Override
	/** Возвращает binder сервиса */
	public IBinder onBind(Intent intent) {
		logger.info("Service binded.");
		return binder;
	}
	
	@Override
	public void onDestroy() {
		// Disconnect silently first and end the worker (state 4), then stop GPS, release the wake
		// lock and remove the notification.
		disconnect(true);
		// setState(4) notifies both locks, so the worker leaves runMainLoop or waitForStateChange
		// and run returns. A retry pause inside waitMillis is not woken and finishes its full
		// timeout first.
		setState(4);
		taxometer.stopGps();
		wakeLock.release();
		stopForeground(true);
		logger.info("Service destoyed.");
	}
	
	private void initConnection() {
		if (connection == null) {
			connection = new TcpConnection(this, getSettings());
		}
		
		// A new RequestSender starts with no pending waits, so nothing from a previous connection
		// can be matched to it.
		packetSender = new RequestSender(connection, getSettings());
	}
	
	/********************************** ОСНОВНОЙ МЕТОД ***************************************/

	@Override
	public void run() {
		while (true) {
			try {
				if (false) {
					throw (ReceiveException) null;
				}
				if (false) {
					throw (SendException) null;
				}
				// After each case the loop reads state again. Cases 0 and 1 continue at once, and
				// cases 2 and 3 return here after their own loops end because state changed.
				switch (state) {
					case 0: {
						waitForStateChange();
						continue;
					}

					case 1: {
						// A stop (state 4) set meanwhile is kept.
						synchronized (stateLock) {
							if (state == 1) state = 0;
						}
						logger.debug("state = " + state);
						continue;
					}

					case 2: {
						/********************* try connect ********************/
						tryConnect();
						// tryConnect returns when state has left 2, either set to 3 on success or
						// changed by another thread.
						break;
					} // connecting

					case 3: {
						/********************* main loop ********************/
						try {
							runMainLoop();
						} catch (ProtocolException ex) {
							// A ProtocolException thrown out of a packet handler ends the main
							// loop. The worker then reconnects unless a disconnect has already set
							// state 1, which then waits in state 0 for startConnecting.
							if (1 != state) reconnect();
						}

						if (state == 2) {
							logger.debug("pause before retrying connecting");
							// Pauses for half the settings timeout before connecting again. For
							// example, a timeout of 10000 ms gives a 5000 ms pause.
							long timeout = getSettings().getTimeout() / 2L;

							waitMillis(timeout);
						}
						
						break;
					} // connected

					case 4: {
						return;
					}
				} // switch
			}
			catch (ReceiveException ex) {
				// Ends in state 1 with an error window when the worker was in state 2 or 3.
				// Otherwise disconnect does nothing.
				disconnect(false);
			}
			catch (SendException ex) {
				logger.warn("Требуется аутентификация");
				// требуется авторизация
				openAuthScreen(0);
				
			}
			catch (Throwable ex) {
				// Any other failure in the loop is logged and leads to the same non-silent
				// disconnect, after which the loop keeps running.
				logger.info("!!!Ошибка в основном потоке сессии: ", ex);
				ex.printStackTrace();
				disconnect(false);
			}
		} // while
	}
	
	private void openAuthScreen(int cause) {
		// Does nothing while the client substate is 8. cause is passed to frmAuth as its
		// return-code extra; autoSession passes the server's retcode here.
		if (getClientState().getSubState() == 8) return;
		
		Intent i = new Intent(getBaseContext(), frmAuth.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(frmAuth.Companion.getEXT_RETCODE(), cause);
		getApplication().startActivity(i);
	}
	
	/** Ожидание смены состояния */
	private void waitForStateChange() {
		synchronized (stateLock) {
			// The state is checked under the same lock that setState notifies on, so a change made
			// just before the wait is not missed. Any wake-up or interrupt simply returns, and run
			// checks the state again.
			try { if (state == 0) stateLock.wait(); }
			catch (InterruptedException ex) { }
		}
	}
	
	/** Попытка соединения */
	private void tryConnect() {
		// Counts the attempts made within this call. begin marks the start of the connecting phase
		// that the connect timeout is measured from.
		int attempted = 0;
		
		logger.info("tryconnect");
		long begin = System.currentTimeMillis();
		initConnection();
		
		// Marks the stand list as not received, so it reports ready only after a StoyanStatus
		// arrives on the new connection.
		setStoyanListReceived(false);
		
		while (state == 2) {
			attempted++;
			long elapsed = System.currentTimeMillis() - begin;
			// For example, with a connect timeout of 30000 ms and a 10000 ms pause after each
			// failed try (ignoring the time connect itself takes), tries start at about 0, 10, 20,
			// 30 and 40 s. Only the fifth try sees more than 30000 ms, so retryCount becomes 5 and
			// the connecting screen is requested.
			if (elapsed > getSettings().getConnectTimeout()) {
				retryCount = attempted;
				showConnecting();
			}

			try {
				if (state == 2) {
					connection.connect(); // попытка подключения
					// A disconnect during the connect keeps its state 1: no login follows.
					synchronized (stateLock) {
						if (state != 2) break;
						state = 3;
					}
					logger.debug("state = " + state);
					// login and autoSession block in sendAndWait, and their responses are
					// dispatched from runMainLoop on this worker thread. So they run on a separate
					// thread while the worker goes on into the main loop.
					startAutoLogin();
					break;
				}
			} catch (IOException ex) {
				// After a failed connect it waits the full settings timeout, then tries again if
				// state is still 2.
				waitMillis(getSettings().getTimeout());
				logger.warn("IOException tryconnect..." + ex.toString());
			}
			
		} // outer while
	}
	
	/** Запускает вход в фоновом потоке */
	private void startAutoLogin() {
		
		// The anonymous thread below calls back into this service through this reference.
		final Session session = this;
		
		Thread autoLoginThread = new Thread() {
			// Creates an auto session when none is open yet, or when no session key is stored.
			// Otherwise, or once autoLoginTried is set, it logs in with the stored session key.
			public void run() {
				// пытаемся авторизоваться в автоматическом режиме
				if (!autoLoginTried && (clientState.getSubState() != 8 || TextUtils.isEmpty(settings.getSessionKey()))) {
					autoLoginTried = true;
					try {
						int loginPozivnoy = settings.getCallSign();
						String loginPassword = settings.getPassword();
						
						AppSettings.ErrorInfo errorInfo = settings.getPendingLogin();
						
						// A pending call sign and password kept in pendingLogin take priority over
						// the saved ones.
						if (errorInfo != null) {
							loginPozivnoy = settings.getPendingLogin().getCallSign();
							loginPassword = settings.getPendingLogin().getPassword();
						}
						
						// Vehicle id 0, driver id 0 and an empty pin ask the server to create a
						// session from the call sign and password alone.
						session.autoSession(loginPozivnoy, loginPassword, 0, 0, "");
					} catch (Exception ex) {
						ex.printStackTrace();
						// Any exception, including the ProtocolException that sendAndWait throws
						// after a timeout, ends in a disconnect with a login error window.
						session.disconnectWithMessage("Ошибка входа", "Ошибка! ", false);
					}
				} else {
					// Also reached on every reconnect after the first attempt, because
					// autoLoginTried stays true.
					session.login(false);
				}
			}
		};
		
		autoLoginThread.start();
	}
	
	/** Главный цикл */
	private void runMainLoop() throws ProtocolException {
		logger.info("mainloop in");
		// Restarts the receive idle time so that time spent connecting is not counted as silence
		// on the new connection.
		markReceived();
		
		// Created on every entry to the main loop and shut down in the finally block, so it never
		// outlives one connected period.
		KeepAliveThread keepAlive = new KeepAliveThread(this);
		try {
			while (state == 3) {
				Packet receivedPacket;
				
				// если у нас есть ожидающие пакеты в очереди
				while (pendingPacketCount() > 0) {
					receivedPacket = pollPacket(); // возвращает первый пришедший пакет

					// Responses to pending sendAndWait calls are handed to the RequestSender
					// first. Everything else is matched below by exact class, so subclasses of
					// these packet types fall through to the last branch.
					if (packetSender.dispatchResponse(receivedPacket)) {
						// пакет является ответом на отправленный запрос
					}
					else {
						Class packetType = receivedPacket.getClass();
						
						// Echo packets need no handling here; their arrival has already reset the
						// receive time in onPacket.
						if (packetType.equals(EchoRequest.class) ||
							packetType.equals(EchoResponse.class)) {
						}
						else
						if (packetType.equals(StoyanStatus.class)) {
							
							// Every StoyanStatus marks the list as received, including one that
							// the 2000 ms rule below then drops.
							setStoyanListReceived(true);
							
							StoyanStatus status = (StoyanStatus) receivedPacket;

							int timeStampMillis = 2000;
							
							long currentMillis = System.currentTimeMillis();
							long diff = currentMillis - lastStoyanCheckIn;
							
							// Snapshots arriving within 2000 ms of checkInOnStoyan are dropped, so the
							// counts checkInOnStoyan changed locally are not replaced during that
							// time.
							if (diff > timeStampMillis) {
								// Plays the free-order sound for each stand in the current region
								// whose order count went up. For example, if stand 5 had 2 orders
								// and now has 3, playFreeIfIdle(5, ...) is called. The first
								// snapshot after start plays nothing because there is nothing to
								// compare it with.
								if (stoyanStatus != null) {
									for (StoyanRecord newRecord : status.getStoyanOrders()) {
										for (StoyanRecord oldRecord : stoyanStatus.getStoyanOrders()) {
											if (oldRecord.getIdx() == newRecord.getIdx() &&
												oldRecord.getOrderCount() < newRecord.getOrderCount() &&
												oldRecord.getIdxDistrict() == getSettings().getCurrentRegion().getIndex()
											)
											{
												soundPlayer.playFreeIfIdle(newRecord.getIdx(), getSettings().isSoundFreeOrder());
											}
										}
									}

								}
								
								// The new packet replaces the snapshot, so getStoyanList now reads
								// its records.
								stoyanStatus = status;
							}
						}
						else
						if (packetType.equals(MessageToClient.class)) {
							MessageToClient messageFromServer = (MessageToClient) receivedPacket;
							onDisplayPacket(messageFromServer);

						}
						else
						if (packetType.equals(CommonPrefs.class)) {
							CommonPrefs prefs = (CommonPrefs) receivedPacket;
							onPrefsPacket(prefs);
						}
						else
						if (packetType.equals(OfferRequest.class)) {
							
							offer = (OfferRequest) receivedPacket;
							
							// Offers for an order already taken in reserve play the reservation
							// siren, and all other offers play the normal siren.
							if (offer.getOrderRecord().isTakenReserve()) {
								soundPlayer.playSirenPredv();
							} else {
								soundPlayer.playSiren();
							}
							
							// Fills the settings wait times from the offer's waiting list by
							// position, the same way setActiveOrder does.
							String[] orderWaitingArray = offer.getOrderRecord().getWaitingList().split(",");
							
							for (int i = 0; i < orderWaitingArray.length; i++) {
								if(i >= settings.getWaitTimeList().length){
									break;
								}
								if(orderWaitingArray[i] != null && !orderWaitingArray[i].equals(""))
								settings.getWaitTimeList()[i] = Integer.parseInt(orderWaitingArray[i]); // разбираем массив по очереди
							}
							
							// The acknowledgement goes out before any screen opens. A failed send
							// is swallowed in acknowledgeOffer after sendPacket has already
							// started a reconnect.
							acknowledgeOffer(); // подтверждаем серверу получение предложения
							
							// The action string chooses the offer screen. Any other action gets
							// only the sound and the acknowledgement.
							if("PREDLAG".equals(offer.getAction())) {
								Intent i = new Intent(getBaseContext(), frmOrderPredlag.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra("freeorder", false);
								getApplication().startActivity(i);
							}
							
							if("PREDVARPREDLAG".equals(offer.getAction())) {
								Intent i = new Intent(getBaseContext(), frmReservOrderPredlag.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra("freeorder", false);
								getApplication().startActivity(i);
							}
							
						}
						else
						if (packetType.equals(ClientStateChangedRequest.class)) {
						
							// Can throw ProtocolException when the confirmation send fails, which
							// ends runMainLoop and leads to a reconnect in run.
							onStateResponse((ClientStateChangedRequest) receivedPacket);
						}
						else if (packetType.equals(OrderInfo.class)) {
							onOrderInfo((OrderInfo)receivedPacket);
						}
						else if (packetType.equals(PacketChangeFlagForAuto.class)) {
							onChangeFlagForAuto((PacketChangeFlagForAuto)receivedPacket);
						}
						else {
							// Only PacketUnknown is logged. Other unmatched packet classes are
							// dropped without a trace.
							if (receivedPacket instanceof PacketUnknown) {
								PacketUnknown unknown = (PacketUnknown) receivedPacket;
								
								int type = unknown.getSentPacketType();
								logger.info("Catched packet with unexpected type " + type + ", skiping");
							}
						}
					}
				} // while packets exists
				
				synchronized (queueLock) {
					try {
						// The check and the wait happen under queueLock, and onPacket and setState
						// notify under the same lock. A packet queued after the check therefore
						// wakes this wait instead of being missed.
						if (pendingPacketCount() == 0 && state == 3) queueLock.wait(); // ждем новых пакетов или смены состояния
					}
					catch (InterruptedException ex) {}
				} // lock
			} // while main
		}
		finally {
			keepAlive.shutdown();
		}
		
		logger.info("main loop out");
	}
	
	/**
	 * Only the hasNCOrder flag of the current client state changes. Nothing is saved to the state
	 * store here.
	 */
	private void onChangeFlagForAuto(PacketChangeFlagForAuto pcf) {
		//пакет пришел от сервера
		getClientState().setHasNCOrder(pcf.getFlagValue());
	}
	
	/** Обработка изменения данных текущего заказа */
	private void onOrderInfo(OrderInfo orderInfo) {
		logger.debug("onPacketOrderInfo order=" + orderInfo);
		logger.debug("state = " + clientState.getState() + ",subState = " + clientState.getSubState());
		// Applied only when the client is in state 6 with an order whose id is not 0. In any other
		// case the new order data is ignored.
		if (clientState.getState() == 6 && clientState.getOrderRecord() != null && clientState.getOrderRecord().getId() != 0) {
			logger.debug("change order");
			clientState.setOrderRecord(orderInfo.getOrderRecord());
			// The meter takes its fixed sum and tariff from the new order before the state is
			// saved and the screen reopened.
			taxometer.setFixedSum(clientState.getOrderRecord().getSummaTarifGrid());
			taxometer.setTariff(clientState.getOrderRecord().getTariff());
			stateStore.saveState(clientState);
			logger.debug("CatchError 9 OldState = " + getClientState().getState() + ",OldSubState = " + getClientState().getSubState());
			reopenCurrentScreen();
			showMessageNow(mediumDelay, "Внимание!", "Изменение данных по заказу!", true);
		}
	}
	
	public void reopenCurrentScreen() {
		showScreen(getClientState().getState(), getClientState().getSubState());
	}
	
	/**
	 * Opens frmToMainForm with CLEAR_TOP and passes both codes as extras. disconnectWithMessage
	 * calls it with state -1, and exitOrder with state 0.
	 */
	public void showScreen(int state, int substate) {
		logger.debug("closeAllActivityAndShowTempForm status={}, subCode={}", state, substate);

		Intent i = new Intent(getBaseContext(), frmToMainForm.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		i.putExtra("stateclient", state);
		i.putExtra("substateclient", substate);
		getApplication().startActivity(i);
	}

	/** Обработка получения нового статуса от сервера  */
	private void onStateResponse(ClientStateChangedRequest response) throws ProtocolException {
		// The server's state change is confirmed before anything is applied. If that send fails,
		// ProtocolException leaves the client state untouched.
		ClientStateChangedResponse resp = new ClientStateChangedResponse();
		resp.setSuccessful(true);
		sendPacket(resp); // подтверждаем получение статуса
		
		logger.debug("OldState = " + getClientState().getState() + ",OldSubState = "+ getClientState().getSubState());
		logger.debug("NewState = " + response.getState() + ",NewSubState = "+ response.getSubState());

		// True when the client leaves state 4 for any state other than 2 or 4. For example, going
		// from 4 to 6 clears the packet buffer, while going from 4 to 2 keeps it.
		boolean isWaiting4Confirm = getClientState().getState() == 4 && response.getState() != 4 && response.getState() != 2;
		
		if (isWaiting4Confirm) {
			packetBuffer.clear();
		}
		
		// Two cases change only the hasNCOrder flag: a state-6 update with toSend false while
		// already in 6, and any state other than 6, 131 or 151 arriving while the client is in
		// state 6 substate 8. Everything else goes through the full path below.
		if (response.getState() == 6 && getClientState().getState() == 6 && !response.isToSend()) {
			getClientState().setHasNCOrder(response.isHasNCOrder());
		} else
		if (getClientState().getState() == 6 && getClientState().getSubState() == 8
			&& response.getState() != 6
			&& response.getState() != 131
			&& response.getState() != 151)
		 {
			getClientState().setHasNCOrder(response.isHasNCOrder());
		}
		else {
			// A state of -1 keeps the current state object but still runs the wait-time copy,
			// sounds and screen below. Otherwise the new object replaces it while keeping the
			// previous substate. For example, a local substate of 7 is restored after the new
			// object arrives with substate 0.
			if (response.getState() != -1) {
				int lastSubstate = getClientState().getSubState(); // подстатус

				setClientState(response);

				getClientState().setSubState(lastSubstate);
			}
			
			logger.debug("Request response. State = " + getClientState().getState() + ", SubState = " + getClientState().getSubState());
			
			// The response must carry an order record with a non-null waiting list, because this
			// line reads it for every state.
			String[] orderWaitingArray = response.getOrderRecord().getWaitingList().split(",");
			
			for (int i = 0; i < orderWaitingArray.length; i++) {
				if(i >= settings.getWaitTimeList().length){
					break;
				}
				if(orderWaitingArray[i] != null && !orderWaitingArray[i].equals(""))
					settings.getWaitTimeList()[i] = Integer.parseInt(orderWaitingArray[i]); // разбираем массив по очереди
			}
			
			switch (clientState.getState()) {
				// проигрывание звука
				
				case 6:
					// In state 6 the accept sound plays only for substate 0 or a toSend update.
					// The break that follows ends the case in either event.
					if(getClientState().getSubState() == 0 || getClientState().isToSend())
					soundPlayer.playAccept();    break;
				case 11:
					soundPlayer.playError();
					
					// State 11 also plays the error sound and switches the meter's GPS mode to
					// none.
					taxometer.setMode(GpsMeter.GpsMode.none);
					break;
				case 12: soundPlayer.playAccept();    break;
				case 13:
				case 131: soundPlayer.playSirenPredv();    break;
			}
			
			// A state-6 update with a real order sets substate 0 to 6 and loads the order's fixed
			// sum and tariff into the meter before its screen opens. The warning appears only when
			// the substate is not 6 and the update is marked toSend; for example, substate 7 with
			// toSend shows it.
			if (clientState.getState() == 6 && clientState.getOrderRecord().getId() != 0) {
				if (clientState.getSubState() == 0)
					clientState.setSubState(6);
				
				taxometer.setFixedSum(clientState.getOrderRecord().getSummaTarifGrid());
				taxometer.setTariff(clientState.getOrderRecord().getTariff());
				
				logger.debug("CatchError 10 OldState = " + getClientState().getState()+ ",OldSubState = " + getClientState().getSubState());
				
				showScreen(getStateCode(), clientState.getSubState());
				
				if (getClientState().getSubState() != 6 && clientState.isToSend())
					showMessageNow(mediumDelay, "Внимание!", "Изменение данных по заказу!", true);
				
			}
			else {
				// Any state other than 6 drops the substate to 0. State 6 with an order id of 0
				// keeps its substate.
				if (clientState.getState() != 6) clientState.setSubState(0); // сбрасываем подстатус
				
				logger.debug("CatchError 11 OldState = " + getClientState().getState()+ ",OldSubState = " + getClientState().getSubState());
				
				showScreen(getStateCode(), clientState.getSubState());
			}

			// States 131 and 151 are never saved. The store keeps the state before them, and
			// acknowledgeState, doExit and successPredvar reload that state.
			if (response.getState() != 131
				&& response.getState() != 151)
			{
				logger.debug("call savestate in onpacket!");
				stateStore.saveState(getClientState());
			}
		}
	}
	
	/** Отправляет на сервер событие с сообщением об ошибке */
	public void sendEvent(final String type, final int orderId) {
		// The event is stored as current before sending. If the send fails, the stored event stays
		// and the next login reports it. A failure also shows an error window.
		logger.debug("sendEvent: " + type + ",orderid=" + orderId);

		PacketClientEventRequest event = new PacketClientEventRequest();
		event.setEvent(type);
		event.setOrderId(orderId);

		setCurrentEvent(event);
		scheduleSendWithError(event);
	}

	/** Отправляет на сервер событие без сохранения его как текущего */
	public void sendEventUnsaved(final String type, final int orderId) {
		// The event is not stored, so if its send fails nothing resends it. A failure shows an
		// error window.
		logger.debug("sendEvent: " + type + ",eventorderid=" + orderId);

		PacketClientEventRequest event = new PacketClientEventRequest();
		event.setEvent(type);
		event.setOrderId(orderId);
		scheduleSendUnsaved(event);
	}

	/** Отправляет на сервер событие без сообщения об ошибке и с восстановлением события после перезагрузки */
	public void sendEventQuiet(String type, int orderId) {
		// Stored like sendEvent, so a failed send is reported at the next login, but no error
		// window is shown.
		logger.debug("sendEvent: " + type + ",eventorderid=" + orderId);

		PacketClientEventRequest event = new PacketClientEventRequest();
		event.setEvent(type);
		event.setOrderId(orderId);

		setCurrentEvent(event);
		scheduleSend(event);
	}
	
	private int currentOrderId() { // возвратить orderid
		// Returns 0 when the client state has no order record.
		return getClientState().getOrderRecord() != null ? getClientState().getOrderRecord().getId() : 0;
	}
	
	/** Отправляем информацию серверу, что мы приехали на адрес */
	public void notifyArrived() {
		// The substate is saved before the event is sent, so a restart reopens substate 7 even
		// when the event is still waiting to be reported.
		getClientState().setSubState(7);
		stateStore.saveState(getClientState());
		sendEventQuiet("event_Arrived", currentOrderId());
	}
	
	/** Отправляем информацию серверу, что счетчик запущен */
	public void notifyTaxStart() {
		// State 6 substate 8 is the combination that resumeAfterRestart and showConnecting treat
		// as a running meter trip.
		getClientState().setState(6);
		getClientState().setSubState(8);
		stateStore.saveState(getClientState());
		sendEventQuiet("event_TaxStart", currentOrderId());
	}
	
	/** Отправляем информацию серверу, что счетчик остановлен */
	public void notifyTaxStop() {
		
		// Substate 9 is also treated as an active trip by resumeAfterRestart and showConnecting,
		// and login reconnects rather than disconnects on failure in this substate.
		getClientState().setSubState(9);
		stateStore.saveState(getClientState());
		sendEventQuiet("event_TaxStop", currentOrderId());
	}
	
	/** Выход из заказа с отправкой события на сервер */
	public void exitOrder() {
		// The tariff and tax sums are cleared before the do_Exit event is sent. The screen for
		// state 0 opens, but clientState itself is left as it was.
		taxometer.setTariff(null);
		taxometer.getTripLog().clearTaxSums();
		sendEvent("do_Exit", currentOrderId());
		logger.debug("CatchError 12 OldState = " + getClientState().getState()+ ",OldSubState = " + getClientState().getSubState());
		showScreen(0, getClientState().getSubState());
	}
	
	/** Выход из заказа с восстановлением сохраненного статуса */
	public void doExit() {
		sendEventQuiet("do_Exit", currentOrderId());
		
		// The saved state is reloaded after do_Exit is sent. A state that was never saved, such as
		// 131, is replaced by the one before it.
		setClientState(stateStore.loadState()); // сохраненный последний экран открываем
		logger.debug("savedStatus=" + getClientState().getState() + ", savedSubStatus=" + getClientState().getSubState());
		
		logger.debug("CatchError 13 OldState = " + getClientState().getState()+ ",OldSubState = " + getClientState().getSubState());
		showScreen(getClientState().getState(), getClientState().getSubState());
	}
	
	/** Закрытие статуса (11, 15): событие серверу, следующий статус присылает сервер */
	public void closeState() {
		// Only sends do_Exit with the error window on failure; the screen changes when the server
		// sends its next state.
		sendEvent("do_Exit", currentOrderId());
	}
	
	/** Подтверждение просмотра статуса 151: он не сохраняется, поэтому открывается сохраненный статус */
	public void acknowledgeState() {
		setClientState(stateStore.loadState());
		showScreen(getClientState().getState(), getClientState().getSubState());
	}
	
	/** Выход из программы: отключение (при silent=false с окном ошибки) и остановка сервиса */
	public void exit(boolean silent) {
		// The disconnect acts only in worker states 2 and 3. stopSelf then leads to onDestroy,
		// which ends the worker with state 4.
		disconnect(silent);
		stopSelf();
	}
	
	/** Отмена предварительного заказа */
	public void cancelPredvar() {
		int orderid = getClientState().getOrderRecord() != null ? getClientState().getOrderRecord().getId() : 0;
		// In state 13 the cancel is sent as a stored event with an error window. In every other
		// state the Tax variant is sent unsaved.
		if (getClientState().getState() == 13)
			sendEvent("do_PredvarCancel", orderid);
		else
			sendEventUnsaved("do_PredvarCancelTax", orderid);
	}

	/** Подтверждение заказа */
	public void successPredvar() {
		int orderid = getClientState().getOrderRecord() != null ? getClientState().getOrderRecord().getId() : 0;
		// In state 13 the success is sent as a stored event. Otherwise the Tax variant is sent
		// unsaved, and the saved state is reloaded and shown at once without waiting for the
		// server.
		if (getClientState().getState() == 13) {
			sendEvent("do_PredvarSuccess", orderid);
		} else {
			sendEventUnsaved("do_PredvarSuccessTax", orderid);
			setClientState(stateStore.loadState());
			logger.debug("savedStatus=" + getClientState().getState() + ", savedSubStatus=" + getClientState().getSubState());
			
			logger.debug("CatchError 14 OldState = " + getClientState().getState() + ",OldSubState = " + getClientState().getSubState());
			showScreen(getClientState().getState(), getClientState().getSubState());
		}
	}

	/** Отправка рейтинга на сервер */
	public void sendRating(final int oid, final int rating) {
		RatingRequest packet = new RatingRequest();
		packet.setOrderId(oid);
		packet.setRating(rating);
		// Sent on a timer thread. A failure is ignored, and the rating is not kept for a later
		// retry.
		scheduleSend(packet);
	}

	/** Отправка на сервер указанного состояния терминала */
	public void sendTerminalState(final byte value) {
		PacketTerminalStateChanged packet = new PacketTerminalStateChanged();
		packet.setState(value);

		scheduleSend(packet);
	}

	private void onDisplayPacket(MessageToClient message) {
		// Types 0 and 2 are shown the same way. Type 1 becomes an error window with the short
		// delay, and type 3 stays for longDelay with nodelay false. Any other type is ignored.
		switch(message.getType()) {
			case 0:
				showMessage(mediumDelay, message.getCaption(), message.getMessage());
			break;
			case 1:
				showError(message.getCaption(), message.getMessage());
			break;
			case 2:
				showMessage(mediumDelay, message.getCaption(), message.getMessage());
			break;
			case 3:
				showMessageNow(longDelay, message.getCaption(), message.getMessage(), false);
			break;
		}
	}
	
	/** Обработка принятия настроечного пакета от сервера */
	private void onPrefsPacket(CommonPrefs prefs) {
		logger.debug("Received prefs packet");
		
		// Every setting is copied straight from the server's prefs on each prefs packet, replacing
		// earlier values.
		settings.setGpsSendInterval(prefs.getIntervalSendGps());
		settings.setMessageTemplates(prefs.getMessageTempls());
		settings.setDefaultLogo(prefs.getDefaultLogo());
		settings.setTaxometerAfterNMin(prefs.getTaxometerAfterNMin());
		settings.setShowFreeOrderStrict(prefs.getShowFreeOrderStrict());
		settings.setLimDistEnableTax(prefs.getLimDistEnableTax());
		settings.setAskRating(prefs.getAskRating());
		settings.setIncompatiblePrgs(prefs.getIncompatiblePrgs());
		settings.setMaxFinishDistrictCount(prefs.getMaxFinishRayonCnt());
		settings.setTimeZoneOffset(prefs.getTimeZoneOffset());
		settings.setBreakingNewsId(prefs.getBreakingNewsId());
		settings.setLimetaxiPath(prefs.getLimetaxiPath());
		settings.setDistanceEnabled(prefs.getFreeShowDist());
		settings.setPayByCardEnabled(prefs.getPayByCardEnabled());
		settings.setCostEnabled(prefs.getFreeShowCost());
			
		settings.setCallClientDirect(prefs.getCallClientDirect());
		settings.setMeetOrder(prefs.getMeetOrder());
		settings.setMeetOrderForAuto(prefs.getMeetOrderForAuto());
		settings.setShowDynKoef(prefs.getShowDynKoef());
		settings.setShowDynKoefDetail(prefs.getShowDynKoefDetail());
		settings.setPredvarOrderForAuto(prefs.getPredvarOrderForAuto());
		settings.setShowFeatures(prefs.getShowFeatures());
		settings.setNotRestartTaxometer(prefs.getNotRestartTaxometer());
		settings.setShowNearestButton(prefs.getShowNearestButton());
		
		settings.setFcmSenderId(prefs.getFcmSenderId());

		// лог
		
		LimeLogConfigurator.Companion.getInstance().updateLogLevel(prefs.getLogLevel()); // уровень записи логов
		LimeLogConfigurator.Companion.getInstance().updateLogSendApiUrl(prefs.getLimetaxiPath());
		
		// время
		
		if (getClientState().getState() == 6 && getClientState().getSubState() == 8)
			logger.debug("Taxometer started, not modify the time."); // пока работает таксометр, время не обновляется
		else {
			ServerClock.setServerDate(prefs.getDateTimeServer());
			ServerClock.setServerTime(prefs.getDateTimeServer().getTime());
		}
		
		// Tariffs are stored before the state-6 branch below reloads the trip log and reopens the
		// meter screen.
		settings.setTariffs(prefs.getTariffs());
		
		logger.debug("onprefs state=" + getClientState().getState() + ", substate = " + getClientState().getSubState());
		// In state 6 with any substate, the trip is reloaded from the log and the current screen
		// reopened.
		if (getClientState().getState() == 6) {
			taxometer.loadTripFromLog();
			logger.debug("CatchError 15 OldState = " + getClientState().getState() + ",OldSubState = " + getClientState().getSubState());
			showScreen(getStateCode(), getClientState().getSubState());
		}
		
		// прочее
		
		settings.setCurrencyCode(prefs.getCurrency());
		settings.setViaRoute(prefs.getViaRoute());
		settings.setRegions(prefs.getAvailableDistricts());
	}
	
	//********************************* ОТПРАВКА ПАКЕТОВ *****************************//

	public void acknowledgeOffer() {
		// подтверждение получения предложения заказа
		OfferRequestAck ack = new OfferRequestAck();
		
		try {
			// A failed send has already triggered a reconnect inside sendPacket, so the exception
			// is dropped here.
			sendPacket(ack);
		}
		catch (ProtocolException ex) {}
	}
	
	/** Отправляет на сервер эхо-запрос для проверки связи */
	public void sendStatusPing() {
		EchoRequest echo = new EchoRequest();
		try {
			sendPacket(echo);
			// The receive time is reset after a successful send even though no reply has arrived
			// yet.
			markReceived();
		}
		catch (ProtocolException ex) { }
	}
	
	/** Ожидает указанное время (в милисекундах)
	 * @param 			time
	 * 					время ожидания
	 * */
	private void waitMillis(long time) {
		// No other code can notify this private lock, so the call lasts the full time unless the
		// thread is interrupted. For example, waitMillis(5000) blocks for about 5 s, and setState
		// does not shorten it.
		Object lock = new Object();
		synchronized(lock) {
			try { lock.wait(time); } catch (InterruptedException ex) {}
		}
	}

	public long idleTimeSinceSend() {
		return System.currentTimeMillis() - lastSentTime;
	}
	
	/**
	 * Отправляет указанный пакет серверу в отдельном потоке таймера
	 * @param packet
	 * Пакет для отправки на сервер
	 */
	private void scheduleSend(final Packet packet) {
		// Each call makes its own Timer and therefore its own thread. Two calls in quick
		// succession run in parallel and may reach the connection in either order.
		Timer t = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				try {
					sendPacket(packet); // посылает пакет
					
					// Only an event packet that was sent successfully clears the stored current
					// event. After a failure it stays stored, to be reported by the next login.
					if (packet.getClass().equals(PacketClientEventRequest.class)) {
						setCurrentEvent(null);
					}
				}
				catch (ProtocolException ex) {}
				t.cancel();
			}
		};
		
		// The period is 50*60*1000 = 3,000,000 ms, but the task cancels its timer after the first
		// run, so it runs once and the timer's thread ends.
		t.schedule(tt, 0, 50 * 60 * 1000);
	}

	/** Отправляет указанный пакет серверу в отдельном потоке таймера, при ошибке показывает сообщение */
	private void scheduleSendWithError(final Packet packet) {
		// Same as scheduleSend, but a failed send shows an error window.
		Timer t = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				try {
					sendPacket(packet);

					if (packet.getClass().equals(PacketClientEventRequest.class)) {
						setCurrentEvent(null);
					}
				} catch(ProtocolException ex) {
					showError("Ошибка", "Произошла ошибка при отправке данных");
				}
				t.cancel();
			}
		};
		
		t.schedule(tt, 0, 50 * 60 * 1000);
	}
	
	/** Отправляет указанный пакет серверу в отдельном потоке таймера, при ошибке показывает сообщение */
	private void scheduleSendUnsaved(final Packet packet) {
		// Sends without ever touching the stored current event, so a failed event is not kept for
		// the next login. A failure shows an error window.
		Timer t = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				try { sendPacket(packet); }
				catch(ProtocolException ex) {
					showError("Ошибка", "Произошла ошибка при отправке данных");
				}
				t.cancel();
			}
		};
		
		t.schedule(tt, 0, 50 * 60 * 1000);
	}

	private void sendPacket(Packet packet) throws ProtocolException {
		// The send time is marked before the attempt, so it is updated even when the send fails.
		markSent(); // пометка
		
		boolean wasSent = true;
		try {
			connection.send(packet);
		} catch (IOException e) {
			wasSent = false;
		}
		
		// An IOException starts a reconnect, then surfaces to the caller as ProtocolException.
		if (!wasSent) {
			logger.info("SendPacket error");
			reconnect();
			throw new ProtocolException();
		}
	}
	
	/** Отправляет на сервер пакет и возвращает ответ сервера на этот пакет */
	private <T extends Packet> T sendAndWait(Packet requestPacket, Class<T> responseClass) throws ProtocolException {
		
		markSent(); // пометка
		
		try {
			// The RequestSender matches the response of the given class to this request and
			// returns it.
			return packetSender.sendAndWait(requestPacket, responseClass);
		} catch (NoResponseException ex) {
			
		} catch (CancelledException ex) {
			logger.debug("SendPacketAndWait Cancel wait");
			// A cancelled wait is passed on without another reconnect, because cancelAll is only
			// called on paths that already disconnect or reconnect.
			throw new ProtocolException();
		} catch (Exception ex) {
			logger.info("error on sendpacket", ex);
		}
		logger.debug("SendPacketAndWait timeout");
		// A missing response or any other failure reconnects and then throws ProtocolException, so
		// callers of this method never see a timeout as a normal return.
		reconnect();
		throw new ProtocolException();
	}
	
	//********************************* УПРАВЛЕНИЕ СОЕДИНЕНИЕМ ****************************************************//
	
	private void setState(int state) {
		logger.debug("State changed to " + state);
		
		// Lock order is stateLock, then queueLock. Nothing here takes stateLock while holding
		// queueLock; doing so elsewhere could deadlock against this method.
		synchronized (stateLock) {
			this.state = state;

			// будим главный цикл
			synchronized (queueLock) {
				// Wakes runMainLoop if it waits for packets, so it can see that state has left 3.
				queueLock.notifyAll();
			}

			stateLock.notifyAll();
		}
	}

	
	/** Начинает соединение с сервером
	 * 
	 */
	public void startConnecting() {
		// Clears the reconnect flag and closes whatever connection exists before asking the worker
		// to connect again.
		reconnecting = false;
		connection.close();
		setState(2);          
	}
	
	/**
	 * Set by reconnectAfter and cleared by startConnecting. Nothing else in this class reads it.
	 */
	private boolean reconnecting = false;
	
	/** Переподключить */
	public void reconnect() {
		reconnectAfter(0L);
	}
	
	/** Переподключается к серверу, если соединение установлено
	 * 
	 * @param ms время ожидания (не используется)
	 */
	public void reconnectAfter(final long ms) {
		logger.info("reconnectStart");
		reconnecting = true;
		// Acts only in connected state 3. In states 0, 1, 2 and 4 (stopped) this is a no-op apart
		// from the flag.
		if (state != 2 && state != 1 && state != 0 && state != 4) {
			// Pending waits are cancelled and the socket closed before state 2 is set. The worker
			// then leaves runMainLoop, pauses, and runs tryConnect.
			packetSender.cancelAll();
			connection.close();
			setState(2);
		}
	}
	
	/** Отключение. Если silent=false, отображает окно ошибок */
	public void disconnect(boolean silent) {
		disconnectWithMessage("Отключено", "Отключено", silent);
	}
	
	/** Отключение. Если silent=false, отображает окно ошибок с заданным текстом */
	public void disconnectWithMessage(String caption, String message, Boolean silent) {
		logger.info("Вызываем disconnect");
		
		// Acts only while connecting or connected. In states 0, 1 and 4 nothing happens, not even
		// the error window.
		if (state == 3 || state == 2) {
			
			logger.debug("CatchError 16 OldState = " + getClientState().getState() + ",OldSubState = " + getClientState().getSubState());
			// The -1 screen opens before the worker is stopped. Pending sendAndWait calls are then
			// cancelled, state 1 stops the worker loop, and the socket is closed.
			showScreen(-1, getClientState().getSubState());
			
			packetSender.cancelAll();
			setState(1);
			connection.close();

			// silent is a Boolean object and is unboxed here, so callers must not pass null.
			if (!silent) {
				showError(caption, message);
			}
		}
	}

	public void setCurrentEvent(PacketClientEventRequest currentEvent) {
		this.currentEvent = currentEvent; // передается серверу в LoginRequest
		
		// Saved to the event store even when null, so onCreate restores exactly the last value
		// set.
		eventStore.saveEvent(currentEvent);
	}

	public PacketClientEventRequest getCurrentEvent() {
		return currentEvent;
	}

	/** Выполняет вход (запрос на сервер ответ на который - пакет LoginResponse
	 * 
	 */
	public void login(boolean openCloseSession) {
		logger.debug("login");
		
		loggedIn = false;
		
		// отправляем пакет
		LoginRequest request = new LoginRequest();
		request.setPozivnoy(settings.getCallSign());
		
		request.setVersion(AppInfo.getVersion());
		
		// The session key created by autoSession is stored in sessionKey.
		request.setSessionKey(settings.getSessionKey());
		// openCloseSession is passed to the server as the request to open a shift.
		request.setNeedOpenSmena(openCloseSession);
		
		PacketClientEventRequest currentEvent = getCurrentEvent();
		
		// The stored event travels as "event;orderId", for example "event_Arrived;1234", so an
		// event whose own send failed still reaches the server.
		if (currentEvent != null)
			request.setMtEvent(currentEvent.getEvent() + ";" + currentEvent.getOrderId()); // текст события и orderid
		
		try {
			LoginResponse response = sendAndWait(request, LoginResponse.class);
			// Any login response clears the stored event. Only a ProtocolException leaves it for
			// the next try.
			setCurrentEvent(null);
			
			if (response.getSuccessful()) {
				loggedIn = true;
				logger.debug("login success");
				
				// A failure here throws ProtocolException into the outer catch after loggedIn is
				// already true.
				sendClientInfo("TaxiAndroid ver: " + AppInfo.getVersionName());
			}
			else if (response.getClosedSmena()) {
				Intent i = new Intent(getBaseContext(), frmOpenSmena.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				i.putExtra("message", response.getMessage());
				getApplication().startActivity(i);
			}
			else {
				logger.debug("login failed");
				
				// During an active meter trip (state 6, substate 8 or 9) a failed login reconnects
				// instead of showing a login error and disconnecting.
				if (getClientState().getState() == 6 && (getClientState().getSubState() == 8 || getClientState().getSubState() == 9)) {
					reconnect();
				}
				else {
					disconnectWithMessage("Ошибка входа", "Ошибка! " + response.getMessage(), false);
				}
			}
			
		} catch (ProtocolException ex) {}
	}
	
	/** Создает автосессию **/
	public void autoSession(int pozivnoy, String password, int carId, int driverId, String pin) throws ProtocolException {
		CreateSessionRequest packet = new CreateSessionRequest();
		
		packet.setPoz(pozivnoy);
		packet.setPassword(password);
		packet.setVehicleId(carId);
		packet.setDriverId(driverId);
		packet.setPinCode(pin);
		
		CreateSessionResponse response = sendAndWait(packet, CreateSessionResponse.class);
		
		// Retcode 1 stores the new session key, moves any pending credentials into storage, then
		// logs in with that key.
		if (response != null && response.getRetcode() == 1) {
			settings.setSessionKey(response.getSessionKey());
			logger.debug("createAutoSession success");
			
			saveAutoSession();
			login(false);
		}
		else {
			if (response != null) {
				vehicles = response.getVehicles();
				drivers = response.getDrivers();
			}
			
			// The auth screen opens only when the server offered at least one vehicle and at least
			// one driver. The retcode is passed to it as the cause.
			if (vehicles != null && vehicles.size() != 0 &&
				drivers != null && drivers.size() != 0) {
				saveAutoSession();
				openAuthScreen(response.getRetcode());
			}
			else {
				if (response != null) {
					// The message text comes from frmAuth for the retcode. When that lookup gives
					// null, the message for retcode 5 is used instead.
					showLoginError("Ошибка! " + Objects.toString(frmAuth.Companion.getMessageFromRetCode(response.getRetcode()), frmAuth.Companion.getMessageFromRetCode(5)));
					
					// Retcode 2 also drops the stored credentials and the pending pair in
					// pendingLogin.
					if (response.getRetcode() == 2) {
						settings.clearCredentials();
						settings.setPendingLogin(null);
					}
				}
				else {
					disconnectWithMessage("Ошибка входа", "Ошибка!", false);
				}
			}
		}
	}
	
	private void saveAutoSession() {
		// Moves a pending call sign and password from pendingLogin into the stored credentials. It
		// does this only when the code is non-zero and the message is not empty.
		if (settings.getPendingLogin() != null && settings.getPendingLogin().getCallSign() != 0 && !TextUtils.isEmpty(settings.getPendingLogin().getPassword())) {
			settings.saveCallSign(settings.getPendingLogin().getCallSign());
			settings.setPassword(settings.getPendingLogin().getPassword());
			settings.setPendingLogin(null);
		}
	}
	
	public void checkInOnStoyan(final int idx) {
		// The time is recorded before the request, so the 2000 ms window that drops StoyanStatus
		// snapshots in runMainLoop starts even when the request fails.
		lastStoyanCheckIn = System.currentTimeMillis();
		
		EkipCheckOnStoyanRequestAlt requestAlt = new EkipCheckOnStoyanRequestAlt();
		
		requestAlt.setSid(idx);
		requestAlt.setCheck(true);
		
		try {
			EkipCheckOnStoyanResponse response = sendAndWait(requestAlt, EkipCheckOnStoyanResponse.class);
			
			// The old stand id is read before the loop, because the loop may overwrite it with
			// idx.
			int currentIdx=getStoyanStatus().getCurrentStoyanId();
			
			if (response.isSuccessful()) {
				
				// getStoyanList copies only the list, so the changes below reach the records
				// inside stoyanStatus. The one exception is the appended aggregate record, which
				// is built fresh on each call.
				List<StoyanRecord> filteredList = getStoyanList();
				
				// For example, moving from stand 3 (4 crews) to stand 7 (2 crews) raises stand 7
				// to 3 and sets the position to 3, then lowers stand 3 to 3. If idx equals the
				// current stand, that record is raised and lowered, but the position is still set
				// from the raised count.
				for (StoyanRecord record : filteredList) {
					if (record.getIdx() == idx) {
						record.setEkipCount(record.getEkipCount() + 1);
						getStoyanStatus().setCheckedOnStoyan(true);
						getStoyanStatus().setCurrentStoyanPosition(record.getEkipCount());
						getStoyanStatus().setCurrentStoyanId(idx);
					}
					
					if (record.getIdx() == currentIdx) {
						record.setEkipCount(record.getEkipCount() - 1);
					}
				}
				
			}
			
		} catch (ProtocolException ex) {
			showError("Ошибка", "Потеря связи");
		}
	}
	
	public void checkOutOfStoyan() {
		EkipCheckOnStoyanRequestAlt requestAlt = new EkipCheckOnStoyanRequestAlt();
		
		// Sid 0 with check false asks the server to take the crew off its current stand.
		requestAlt.setSid(0);
		requestAlt.setCheck(false);
		
		try {
			EkipCheckOnStoyanResponse response = sendAndWait(requestAlt, EkipCheckOnStoyanResponse.class);
			
			if (response.isSuccessful()) {
				
				List<StoyanRecord> filteredList = getStoyanList();
				
				for (StoyanRecord record : filteredList) {
					// The stand id is read again for each record. After the match it is 0, so
					// later records are compared against 0.
					if (record.getIdx() == getStoyanStatus().getCurrentStoyanId()) {
						record.setEkipCount(record.getEkipCount() - 1);
						getStoyanStatus().setCheckedOnStoyan(false);
						getStoyanStatus().setCurrentStoyanPosition(0);
						getStoyanStatus().setCurrentStoyanId(0);
					}
				}
				
			}
			
		} catch (ProtocolException ex) {
			showError("Ошибка", "Потеря связи");
		}
	}
	
	public void checkFinishStoyan(final int idx) {
		
		// Uses EkipCheckOnStoyanRequest rather than the Alt request, and changes no local stand
		// counts.
		EkipCheckOnStoyanRequest request = new EkipCheckOnStoyanRequest();
		
		request.setSid(idx);
		request.setCheck(true);
		
		try {
			EkipCheckOnStoyanResponse response = sendAndWait(request, EkipCheckOnStoyanResponse.class);
			
			// When the server refuses, its own message is shown in the error window.
			if (!response.isSuccessful()) {
				showError("Ошибка", response.getMessage());
			}
			
		} catch (ProtocolException ex) {
			showError("Ошибка", "Потеря связи");
		}
	}
	
	public void uncheckFinishStoyan(final int idx) {
		
		EkipCheckOnStoyanRequest request = new EkipCheckOnStoyanRequest();
		
		request.setSid(idx);
		request.setCheck(false);
		
		try {
			// The server's response is not checked. Only a lost connection shows an error.
			EkipCheckOnStoyanResponse response = sendAndWait(request, EkipCheckOnStoyanResponse.class);
			
		} catch (ProtocolException ex) {
			showError("Ошибка", "Потеря связи");
		}
	}
	
	/** Отправляет сообщение логисту или диспетчеру, возвращает true если все успешно
	 * @param forDisp
	 * рассылка: диспетчеру true или логисту false
	 * @param pozivnoy
	 * Если отвечаем, то сюда указываем номер того кому отвечаем
	 * @param message
	 * Сообщение
	 */
	public boolean sendMessage(boolean forDisp, int pozivnoy, String message) {
		MessageToServer msg = new MessageToServer();
		msg.setForDisp(forDisp);
		msg.setPozivnoy(pozivnoy);
		msg.setMessage(message);

		// true only means the packet was written to the connection; no server confirmation is
		// awaited.
		boolean isOk = true;
		
		try {
			sendPacket(msg);
		} catch(ProtocolException ex) {
			showError("Ошибка", "Произошла ошибка при отправке сообщения");
			isOk = false;
		}

		return isOk;
	}

	/** Запрашивает с сервера свободные заказы и возвращает их */
	public ListFreeOrdersResponse requestFreeOrders(int numberOfCar) {
		ListFreeOrdersRequest req = new ListFreeOrdersRequest();
		req.setSid(numberOfCar);

		// Returns null when the request fails, after showing a 10-second message.
		ListFreeOrdersResponse ret = null;
		
		try {
			ret = sendAndWait(req, ListFreeOrdersResponse.class);
		}
		catch (ProtocolException ex) {
			showMessage(10, "Ошибка", "Ошибка при получении списка свободных заказов");
		}
		
		return ret;
	}

	/** Запрашивает с сервера ближайшие заказы текущего района и возвращает их */
	public Vector requestNearOrders() {
		Vector<Object> nearOrders = null;

		try {
			// Returns an empty Vector when the response has no orders, and null when the request
			// fails. Only OrderRecord entries whose district matches the current region are kept.
			ListFreeOrdersResponse resp = sendAndWait(new SidOnlyPacket(), ListFreeOrdersResponse.class);
			nearOrders = new Vector<>();
			List<Object> ords = resp != null ? resp.getOrders() : null;
			if(ords != null)
				for(Object ord : ords){
					if(ord instanceof OrderRecord){
						if (((OrderRecord) ord).getDistrictIdx() == settings.getCurrentRegion().getIndex()) {
							nearOrders.addElement(ord);
						}
					}
				}
		}
		catch (ProtocolException ex) {
			showMessage(10, "Ошибка", "Ошибка при получении списка ближайших заказов");
			nearOrders = null;
		}
		
		return nearOrders;
	}

	/** Запрашивает с сервера предварительные заказы текущего района и возвращает их */
	public Vector requestPredvarOrders() {
		ListReservationOrderRequest req = new ListReservationOrderRequest();
		Vector<Object> preOrders = null;
		
		try {
			ListReservationOrderResponse resp = sendAndWait(req, ListReservationOrderResponse.class);
			
			preOrders = new Vector<>();
			List<Object> ords = resp != null ? resp.getOrders() : null;
			if(ords != null)
				for(Object ord : ords){
					if(ord instanceof OrderRecord){
						if (((OrderRecord) ord).getDistrictIdx() == settings.getCurrentRegion().getIndex()) {
							preOrders.addElement(ord);
						}
					}
				}
		}
		catch (Exception ex) {
			// Catches any exception, not only ProtocolException, so a failure while filtering also
			// ends in the message and a null result.
			logger.debug("getReservationOrders() error:" + ex.getMessage());
			showMessage(10, "Ошибка", "Ошибка при получении списка предварительных заказов");
			preOrders = null;
		}
		
		return preOrders;
	}
	
	public Vector requestHistory() {
		ListHistoryOrderRequest req = new ListHistoryOrderRequest();
		
		Vector ret = null;
		try {
			// Returns an empty Vector instead of null when the request fails.
			ret =  sendAndWait(req, ListHistoryOrderResponse.class).getOrders();
		}
		catch (ProtocolException ex) {
			showError("Ошибка", "Ошибка при получении истории заказов");
			ret = new Vector();
		}
		
		return ret;
	}

	public List<Message2> requestMessageHistory() {
		ListHistoryMessageRequest req = new ListHistoryMessageRequest();
		
		List<Message2> ret;
		try {
			// Returns an empty list instead of null when the request fails.
			ret = sendAndWait(req, ListHistoryMessageResponse.class).getMessages();
		}
		catch (ProtocolException ex) {
			showError("Ошибка", "Ошибка при получении истории сообщений");
			ret = new ArrayList<>();
		}
		
		return ret;
	}

	public FreeOrderTakeResponse takeOrder(OrderRecord order, byte type) {
		// A pre-built unsuccessful response is returned when the request fails. type is sent as
		// the wait time.
		FreeOrderTakeResponse packet = new FreeOrderTakeResponse();
		packet.setSuccessful(false);
		FreeOrderTakeRequest req = new FreeOrderTakeRequest();
		req.setOrderIdx(order.getId());
		req.setWaitTime(type); // взятие заказа водителем

		try {
			packet  = sendAndWait(req, FreeOrderTakeResponse.class);
		} catch (ProtocolException ex) {
			showError("Ошибка", "Ошибка при взятии заказа");
		}
		
		return packet;
	}
	
	public PacketTakeReservOrderResponse takeReservation(OrderRecord order) {
		// On failure the pre-built unsuccessful response carries the lost-connection text instead
		// of showing an error window.
		PacketTakeReservOrderResponse packet = new PacketTakeReservOrderResponse();
		packet.setSuccessful(false);
		ReservationTakeRequest req = new ReservationTakeRequest();
		req.setOrderIdx(order.getId());
		req.setWaitTime((byte) 0);
		
		try {
			packet  = sendAndWait(req, PacketTakeReservOrderResponse.class);
		}
		catch (ProtocolException ex) {
			packet.setMessage("Потеря связи");
		}
		
		return packet;
	}
	
	public ReservationCancelResponse cancelReservation(OrderRecord order) {
		// Same pattern as takeReservation: an unsuccessful response carrying the lost-connection
		// text on failure.
		ReservationCancelResponse packet = new ReservationCancelResponse();
		packet.setSuccessful(false);
		ReservationCancelRequest req = new ReservationCancelRequest();
		req.setOrderIdx(order.getId());
		req.setWaitTime((byte) 0);
		
		try {
			packet  = sendAndWait(req, ReservationCancelResponse.class);
		}
		catch (ProtocolException ex) {
			packet.setMessage("Потеря связи");
		}
		
		return packet;
	}
	
	/** Отправляет на сервер GPS-точку (если выполнен вход) и передает ее настройкам */
	public void sendGpsPoint(GpsPoint point) {
		if (loggedIn) {
			ListGPSPointRequest packet = new ListGPSPointRequest();
			// Each point is sent alone in a one-element list.
			packet.getGpsPoints().add(point);
			
			try {
				sendPacket(packet);
			}
			catch (ProtocolException ex) {}
		}
		
		// The settings get the point even when the client is not logged in or the send failed.
		settings.updateTheme(point);
	}
	
	public PacketClientStateAddInfoCreditResponse requestAddInfoCredit() {
		// A failure is silent; the caller gets an unsuccessful response with an empty message.
		PacketClientStateAddInfoCreditResponse response = new PacketClientStateAddInfoCreditResponse();
		response.setMessage("");
		response.setSuccessful(false);
		PacketClientStateAddInfoCreditRequest request = new PacketClientStateAddInfoCreditRequest();
		
		try {
			response = sendAndWait(request, PacketClientStateAddInfoCreditResponse.class);
		}
		catch (ProtocolException ex) {}
		
		return response;
	}
	
	public PacketClientStateAddInfoBaseRequest requestAddInfoPhotoOsmotr() {
		// The response class is the base add-info packet, and a failure returns an unsuccessful
		// one with an empty message.
		PacketClientStateAddInfoBaseRequest response = new PacketClientStateAddInfoBaseRequest();
		response.setMessage("");
		response.setSuccessful(false);
		PacketClientStateAddInfoPhotoOsmotrRequest request = new PacketClientStateAddInfoPhotoOsmotrRequest();
		
		try {
			response = sendAndWait(request, PacketClientStateAddInfoBaseRequest.class);
		}
		catch (ProtocolException ex) {}
		
		return response;
	}
	
	/** Запрашивает список экипажей на стоянке и показывает его */
	public void showEkipList(int stoyanId, String stoyanName) {
		EkipListOnStoyanRequest request = new EkipListOnStoyanRequest();
		request.setSid(stoyanId);
		
		try {
			EkipListOnStoyanResponse response = sendAndWait(request, EkipListOnStoyanResponse.class);
			String ekips = "";
			// Builds "a, b, " with a trailing separator after the last crew. An empty list
			// produces an empty message.
			for (int i = 0; i < response.getEkips().size(); i++) {
				ekips = ekips + response.getEkips().elementAt(i).toString() + ", ";
			}
			showMessage(30, "Список экипажей на стоянке " + stoyanName, ekips);
		}
		catch (ProtocolException ex) {}
	}
	
	public boolean sendTrip(TripSummary trip) {
		
		boolean successFinish = false;
		
		try {
			// Returns false without sending anything when the client is not logged in.
			if (loggedIn) {
				PacketTripFinishedInfoRequest packet = new PacketTripFinishedInfoRequest();
				
				packet.setOrderId(trip.getOrderId());
				packet.setCost(String.valueOf(trip.getCost()));
				packet.setDistance(String.valueOf(trip.getDistance()));
				packet.setAllDistance(String.valueOf(trip.getAllDistance()));
				// Durations in milliseconds are sent as decimal minutes. For example, 90000 ms
				// becomes "1.5".
				packet.setIdlePeriod(String.valueOf(trip.getIdleTime()/60000.0));
				packet.setTimeTrip(String.valueOf(trip.getTripTime()/60000.0));
				packet.setTripMInfoList(trip.getRoutes());
				packet.setTariffName(trip.getTariffData());
				packet.setStartTime(trip.getStart());
				packet.setEndTime(trip.getEnd());
				packet.setFreeStand(String.valueOf(trip.getFreeStanding()/60000.0));
				packet.setTariffId(trip.getGroupCost());
				packet.setCostFix(String.valueOf(trip.getCostFix()));
				packet.setCostTax(String.valueOf(trip.getCostTax()));
				packet.setTimeMove(String.valueOf(trip.getMoveTime()/60000.0));
				
				PacketTripFinishedInfoResponse response;
				response = sendAndWait(packet, PacketTripFinishedInfoResponse.class);
				
				// Counts as finished only when the server reports success and also returns a
				// non-empty message.
				if (response.isSuccessful())
					if (response.getMessage().length() > 0)
					successFinish = true;
			}
		}
		catch (ProtocolException ex) {}
		
		return successFinish;
	}
	
	public void showMessageForm(int time, String caption, String message, boolean nodelay) {
		Intent i = new Intent(getBaseContext(), frmMessageRoot.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// frmMessageRoot is started first, then frmMessage with the text, time and nodelay extras.
		startActivity(i);
		
		i = new Intent(getBaseContext(), frmMessage.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("time", time);
		i.putExtra("caption", caption);
		i.putExtra("message", message);
		i.putExtra("nodelay", nodelay);
		
		startActivity(i);
	}

	/** Показывает сообщение пользователю, указанное интервал времени
	 * @param 		time
	 * 				Интервал времени в секундах, в течении которого сообщение будет показано
	 * @param 		caption
	 * 				Заголовок сообщения
	 * @param 		message
	 * 				Сообщение
	 */
	public void showMessage(int time, String caption, String message) {
		// Always uses nodelay true and plays the accept sound through showMessageNow.
		showMessageNow(time, caption, message, true);
	}
	
	/** Проигрывает звук и показывает сообщение пользователю */
	public void showMessageNow(int time, String caption, String message, boolean nodelay) {
		soundPlayer.playAccept();
		showMessageForm(time, caption, message, nodelay);
	}
	
	/** Показывает сообщение об ошибке
	 * @param 		caption
	 * 				Заголовок сообщения об ошибке
	 * @param 		message
	 * 				Сообщение об ошибке
	 */
	public void showError(String caption, String message) {
		soundPlayer.playError();
		// Plays the error sound and shows the window for shortDelay seconds.
		showMessageForm(shortDelay, caption, message, true);
	}
	
	public void showInfo(String caption, String message) {
		// Plays no sound and shows the window for longDelay seconds.
		showMessageForm(longDelay, caption, message, true);
	}

	//*********************ОБРАБОТКА СОБЫТИЙ СВЯЗИ**********************************//

	@Override
	public void onError(String message, Exception ex) {
		if (ex != null) logger.info("Ошибка связи (onConnectionError)", ex);
		
		// Any connection error reconnects. That only takes effect while connected (state 3).
		reconnect();
	}
	
	@Override
	public void onPacket(Packet packet) {
		logger.debug("onReadPacket " + packet.toString());
		// Every packet, echoes included, resets the receive idle time.
		markReceived();
		
		synchronized(packetQueue) {
			packetQueue.addElement(packet);
		}
		
		synchronized(queueLock) {
			// The notify is done under queueLock, which the main loop holds while checking the
			// queue and entering its wait.
			queueLock.notifyAll(); // будим главный цикл для обработки очереди
		}
	}
	
	synchronized public int pendingPacketCount() {
		// Locks this object rather than the queue; Vector.size is itself synchronized.
		return packetQueue == null ? 0 : packetQueue.size();
	}
	
	public Packet pollPacket() {
		synchronized(packetQueue) {
			Packet packet;
			// Returns null when the queue is empty and otherwise removes the oldest packet.
			if (pendingPacketCount() == 0) {
				packet = null;
			} else {
				packet = (Packet) packetQueue.elementAt(0);
				packetQueue.removeElementAt(0);
			}
			return packet;
		}
	}

	/**
	 * Отправляет на сервер ответ водителя на предложение заказа
	 * @param currentOrder заказ
	 * @param accepted принят ли заказ
	 * @param minutes значение, передаваемое в поле действия
	 */
	public OfferResponseAck requestOrderAction(OrderRecord currentOrder, boolean accepted, int minutes) throws ProtocolException {
		OfferResponse packet = new OfferResponse();
		packet.setAccepted(accepted); // нажатие принято
		packet.setOrderIdx(currentOrder.getId()); // сюда пишем id заказа
		// minutes is narrowed to a byte. Values above 127 wrap, so 200 would be sent as -56.
		packet.setWaitTime((byte) minutes);
		return sendAndWait(packet, OfferResponseAck.class);
	}

	/** Отправляет на сервер информацию используемой версии */
	public void sendClientInfo(String version) throws ProtocolException {
		PacketVersionInfoRequest packet = new PacketVersionInfoRequest();
		packet.setVersion(version);
		// Sent without waiting. A failure reconnects and throws ProtocolException to the caller.
		sendPacket(packet);
	}

	/** Запрос баланса */
	public CreditResponse requestBalance() {
		CreditRequest packet = new CreditRequest();
		CreditResponse response = new CreditResponse();
		// The caller gets an unsuccessful response when the request fails.
		response.setSuccessful(false);
		
		try {
			response = sendAndWait(packet, CreditResponse.class);
		}
		catch (ProtocolException ex) {}
		
		return response;
	}
	
	/** Отправляет на сервер список чекбоксов выбранных пользователем  */
	public boolean sendPhotoSizes(List<Integer> photoSizes) {
		FirstOsmotrRequest request = new FirstOsmotrRequest();

		request.setLenPhotoList(photoSizes);

		boolean successful = false;
		
		try {
			RegularOsmotrResponse response = sendAndWait(request, RegularOsmotrResponse.class);

			// Returns the server's success flag, or false when the request fails.
			successful = response.isSuccessful();
		}
		catch (ProtocolException ex) {}
		
		return successful;
	}
	
	// отправка фото частями
	public void sendPhotoChunk(final byte[] chunk, int position, int photoNum) {
		InspectionWithPhotoRequest packet = new InspectionWithPhotoRequest();
		
		packet.setNumberPacket(position);
		// Base64.DEFAULT inserts line breaks into long output.
		packet.setBuffer(Base64.encodeToString(chunk, Base64.DEFAULT)); // данные в Base64
		packet.setNumPhoto(photoNum);
		
		// Resets the receive idle time before each chunk so that a long upload is not counted as
		// silence.
		markReceived();
		
		try {
			// A failed chunk is dropped without notice; only the reconnect inside sendPacket
			// follows.
			sendPacket(packet);
		}
		catch (ProtocolException ex) {}
	}
	
	// завершение отправки фото
	public boolean finishPhotoSend(int totalSize) {
		FinishOsmotrRequest request = new FinishOsmotrRequest();
		request.setLenPhoto(totalSize);

		boolean successful = false;
		
		try {
			FinishOsmotrResponse response = sendAndWait(request, FinishOsmotrResponse.class);

			// Returns the server's success flag, or false when the request fails.
			successful = response.isSuccessful();
		}
		catch (ProtocolException ex) {}
		
		return successful;
	}
	
	public void setMeetOrderForAuto(boolean flag) throws ProtocolException {
		PacketChangeFlagForAuto autoflag = new PacketChangeFlagForAuto();
		// Flag type 0 here, 1 in setPredvarOrderForAuto. Both send the given value.
		autoflag.setFlagType(0);
		autoflag.setFlagValue(flag);
		
		sendPacket(autoflag);
	}
	
	public void setPredvarOrderForAuto(boolean flag) throws ProtocolException {
		PacketChangeFlagForAuto autoflag = new PacketChangeFlagForAuto();
		// Flag type 1 sends the given value for the reservation setting.
		autoflag.setFlagType(1);
		autoflag.setFlagValue(flag);
		
		sendPacket(autoflag);
	}
	
	public DelayPhotoInspectionResponse delayPhotoInspection(boolean flag) throws ProtocolException {
		DelayPhotoInspectionRequest packet = new DelayPhotoInspectionRequest();
		packet.setFlagValue(flag);
		// Waits for the server's response, and a failure reaches the caller as ProtocolException.
		return sendAndWait(packet, DelayPhotoInspectionResponse.class);
	}
	
	public void registerPushToken() {
		// FirebaseInstanceId.getToken with a sender id blocks, so it runs on its own thread. Any
		// exception there is printed and dropped.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					
					FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
					
					// The sender id comes from settings.getFcmSenderId(), which onPrefsPacket
					// fills from the server prefs.
					String token = instance.getToken(settings.getFcmSenderId(), "FCM");
					
					// A null token is not sent.
					if (token != null) {
						FCMTokenRequest packet = new FCMTokenRequest();
						packet.setToken(token);
						sendPacket(packet);
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
			}
		});
		
		thread.start();
	}
	
	public int getPredvarOrderCount() {
		int predvarCount = 0;
		
		StoyanStatus status = getStoyanStatus();
		
		List<DistrictPredvar> districtPredvarOrders = status.getPreliminaryOrders();
		// Uses the first entry for the current region and returns 0 when there is none.
		for (DistrictPredvar districtPredvarOrder : districtPredvarOrders) {
			if (districtPredvarOrder.getDistrictIdx() == settings.getCurrentRegion().getIndex()) {
				predvarCount = districtPredvarOrder.getPredvarOrderCount();
				break;
			}
		}
		
		return predvarCount;
	}
	
	public Double getNearestOrderDistance() {
		StoyanStatus status = getStoyanStatus();
		
		Double distance = null;
		
		List<DistrictDistance> districtDistances = status.getNearestOrderDistances();
		
		// Returns null when no entry matches the current region.
		for(DistrictDistance districtDistance : districtDistances) {
			if (districtDistance.getIndex() == settings.getCurrentRegion().getIndex()) {
				distance = districtDistance.getNearestOrderDistance();
				break;
			}
		}
		
		return distance;
	}
	
	public void setStoyanListReceived(boolean received) {
		// A received list also allows frmConnecting to be shown again at the next showConnecting.
		if (received) {
			connectingShown = false;
		}
		
		this.stoyanListReceived = received;
		
	}
	
	public void showConnecting() {
		// The received flag is cleared even when the screen is not shown below.
		stoyanListReceived = false;
		
		if (connectingShown) return;
		
		// не показываем окно соединения во время выполнения заказа
		if (getStateCode() == 6 && (
			getClientState().getSubState() == 6 ||
			getClientState().getSubState() == 7 ||
			getClientState().getSubState() == 8 ||
			getClientState().getSubState() == 9))
			
		{
			return;
		}
		
		Intent i = new Intent(getBaseContext(), frmConnecting.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		getApplication().startActivity(i);
		
		connectingShown = true;
	}
	
	public void resumeAfterRestart() {
		// After a restart during a meter trip (state 6, substate 8 or 9), the trip is reloaded
		// from the log and the meter screen reopened.
		if (getStateCode() == 6 && (
			getClientState().getSubState() == 8 ||
			getClientState().getSubState() == 9))
		{
			taxometer.loadTripFromLog();
			logger.debug("CatchError 17 OldState = " + getClientState().getState()+ ",OldSubState = " + getClientState().getSubState());
			showScreen(getStateCode(), getClientState().getSubState()); // экран таксометра
		}
	}
	
	public int getRetryCount() { return retryCount; }
	
	public List<StoyanRecord> getStoyanList() {
		
		List<StoyanRecord> filteredList;
		
		// Copies the records of the current snapshot into a new list, so adding the aggregate
		// record does not change the snapshot.
		filteredList = new ArrayList(getStoyanStatus().getStoyanOrders());
		
		// Stands are filtered to the current region only when more than one region is known.
		if (settings.getRegions().size() > 1) {
			filteredList = filterStoyans(filteredList); // выборка стоянок в регионе
		}
		
		// кнопка ближе
		if (settings.isShowNearestButton()){
			// The extra record sums the order counts of the stands listed. For example, counts 2,
			// 0 and 5 give an aggregate of 7.
			int total = 0;
			for (StoyanRecord record : filteredList) {
				total += record.getOrderCount();
			}
			filteredList.add(createAggregate(total));
		}
		return filteredList;
	}
	
	private List<StoyanRecord> filterStoyans(List<StoyanRecord> stoyans) {
		
		List<StoyanRecord> filteredList = new ArrayList();
		
		for (StoyanRecord stoyanRecord : stoyans) {
			// Keeps the stands whose district index equals the current region's index.
			if (stoyanRecord.getIdxDistrict() == settings.getCurrentRegion().getIndex()) {
				filteredList.add(stoyanRecord);
			}
		}
		
		return filteredList;
	}
	
	private StoyanRecord createAggregate(int total) {
		StoyanRecord stoyanRecord = new StoyanRecord();
		// Index -1 marks the aggregate record; checkInOnStoyan matches records by their index.
		stoyanRecord.setIdx(-1);
		stoyanRecord.setName("Ближ.");
		stoyanRecord.setOrderCount(total);
		stoyanRecord.setColor(getStoyanStatus().getFreeNearestOrderColor());
		
		return stoyanRecord;
	}
	
	private void showLoginError(String caption) {
		int loginPozivnoy;
		String loginPassword;
		
		// The welcome screen is refilled with the pending pair from pendingLogin if present,
		// otherwise with the stored credentials.
		if (settings.getPendingLogin() != null) {
			loginPozivnoy = settings.getPendingLogin().getCallSign();
			loginPassword = settings.getPendingLogin().getPassword();
		}
		else {
			loginPozivnoy = settings.getCallSign();
			loginPassword = settings.getPassword();
		}
		
		Intent i = new Intent(getBaseContext(), frmWelcome.class);
		// CLEAR_TASK together with NEW_TASK clears the existing task before frmWelcome starts.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		i.putExtra("ext_error_message", caption);
		i.putExtra("ext_pozivnoy", loginPozivnoy);
		i.putExtra("ext_password", loginPassword);
		
		getApplication().startActivity(i);
	}

//****************************** Вспомогательные методы *******************************//
	
	public GpsTripMeter getTaxometerInstance() {
		return taxometer;
	}
	
	public ClientStateChangedRequest getClientState() {
		return clientState;
	}
	
	public void setClientState(ClientStateChangedRequest clientState) {
		// Replaces the object without saving it; callers that need it to survive a restart call
		// stateStore.saveState.
		this.clientState = clientState;
	}
	
	public int getStateCode() {
		// Reads the state code of the current client state object, which must not be null.
		return getClientState().getState();
	}

}
