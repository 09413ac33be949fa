package com.bravelio.platform;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BtLe implements BluetoothAdapter.LeScanCallback
{
	static private PrivateUtilities _util = new PrivateUtilities();

	static public void setDebug( boolean enable )
	{
		_util.setLogPrefix( "BLE" );
		_util.enableLogging( enable );
	}

	private static final int ANDROIDAPI_21				= 21;
	private static final int STATUS_NONE				= 0;

	// Log levels
	private static final int LOG_BTLE					= 1;
	private static final int LOG_MSG					= 1;
	private static final int LOG_VRB					= 2;
	private static final int LOG_ERR					= 3;

// Callback constants
	public static final int CALLBACKSIGNATURE_IP =	1;			// IP = (int,Peripheral)

	// Error codes
	private static final int ERROR_NULL_CONTEXT = -21;										// Internal only. User context for task not found
	private static final int ERROR_BLUETOOTH_NOT_SUPPORTED = -22;							// Bluetooth is not supported by the platform
	private static final int ERROR_BLUETOOTH_LE_NOT_SUPPORTED = -23;						// Bluetooth LE is not supported by the platform
	private static final int ERROR_BLUETOOTH_OFF = -24;										// Bluetooth adapter is off
	private static final int ERROR_INVALID_ARGUMENT = -25;									// A function argument is wrong.
	private static final int ERROR_NULL_GATT = -26;											// Internal only. A gatt was required but was null
	private static final int ERROR_IMMEDIATE_FAILURE = -27;								// A Gatt operation was attempted but immediately failed, callbacks will not be called
	private static final int ERROR_UNKNOWN_BTHLEOP = -28;									// Unknown BLE op was detected.
	private static final int ERROR_INVALID_PERIPHERAL = -29;								// Referenced peripheral, bad handle
	private static final int ERROR_CHARACTERISTIC_NOTFOUND = -30;							// Referenced characteristic not found

	private static final int M_BTHLEPROPERTY_BROADCAST             = 1;
	private static final int M_BTHLEPROPERTY_READ                  = 2;
	private static final int M_BTHLEPROPERTY_WRITEWITHOUTRESPONSE  = 4;
	private static final int M_BTHLEPROPERTY_WRITE                 = 8;
	private static final int M_BTHLEPROPERTY_NOTIFY               = 16;
	private static final int M_BTHLEPROPERTY_INDICATE             = 32;

	private static final int M_BTHLEWRITE_REQUESTRESPONSE			= 1;
	private static final int BTHLEOPTION_NOTIFYSET					= 1;
	private static final int BTHLEOPTION_NOTIFYCLEAR				= 2;
	private static final int ERROR_OPQ_RUNAGAIN						=99;

	/**
	 * The Client Characteristic Configuration descriptor defined by the Bluetooth specification.
	 * The peripheral sends notifications only after this descriptor is written.
	 */
	private static final UUID UUID_DESCRIPTOR_NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	private static final long SCAN_PERIOD = 10000;
	private static final long SCAN_DELAY_BETWEEN_PERIODS = 2000;

	private Context _context;												// Android 'base context' - the application itself
	private BluetoothAdapter bluetoothAdapter = null;						// Bluetooth adapter
	private Timer heartbeatTimer = null;									// A timer for heartbeats (callbacks made)
	private int heartbeatTimerInterval = 0;									// How often the heartbeat timer fires (in milliseconds)
	private int heartbeatUsageCount = 0;									// How many users there are of the heartbeat
	private int androidAPI = 0;												// Android API level of the device
	private Boolean btIsOff = false;
	private Boolean scanState;
	private final Object scanToken = new Object();							// Marks the scan cycle's delayed runnables
	private Handler mainThreadHandler;

	private IntentFilter bluetoothFilter = null;
	private Boolean hasBluetoothLE = false;

	private BluetoothLeScanner scanLeScanner = null;
	private ScanSettings scanSettings = null;
	private List<ScanFilter> scanFilters = null;
	private String[] scanUUIDs = null;
	private BluetoothAdapter.LeScanCallback scanCallback18 = null;

	private ScanCallback scanCallback21 = null;

	private Discover discoverCurDiscover = null;
	private String discoverCurServiceString = null;

	// Listens for Bluetooth adapter state changes
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// ACTION_FOUND is also in the filter, but only adapter state changes are handled.
			if ( action.equals( BluetoothAdapter.ACTION_STATE_CHANGED ))
			{
				final int btState = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );
				switch ( btState )
				{
					case BluetoothAdapter.STATE_TURNING_ON:
					case BluetoothAdapter.STATE_TURNING_OFF:
						break;

					case BluetoothAdapter.STATE_OFF:
						// btIsOff gates every start and stop scan call in scanLeDevice.
						btIsOff = true;
						// Connection state signal: adapter turned off
						btLeSigFromJava( 6710895, null );
						break;

					case BluetoothAdapter.STATE_ON:
						btIsOff = false;
						// Connection state signal: adapter turned on
						btLeSigFromJava( 28271, null );
						break;

					default:
						_util.log( "BroadcastReceiver unk-state: " + btState );
						break;
				}
			}
		}

	};

	@TargetApi( ANDROIDAPI_21 )
	public BtLe( Context context )
	{
		_util.setLogPrefix( "BLE" );

		_context = context;

		// Gives the calling thread a Looper if it has none. mainThreadHandler uses the main looper
		// either way.
		if ( Looper.myLooper() == null )
		{
			Looper.prepare();
		}
		mainThreadHandler = new Handler( Looper.getMainLooper() );

		bluetoothFilter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
		bluetoothFilter.addAction( BluetoothDevice.ACTION_FOUND );

		heartbeatTimer = null;
		heartbeatUsageCount = 0;

		this.scanState = false;
		final BluetoothManager bluetoothManager = ( BluetoothManager ) _context.getSystemService( Context.BLUETOOTH_SERVICE );
		bluetoothAdapter = bluetoothManager.getAdapter();
		hasBluetoothLE = _context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE );
		// This object itself is the scan callback used below API 21 (onLeScan).
		scanCallback18 = this;
		// Must be matched by exactly one destroy(); unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		context.registerReceiver( mReceiver, bluetoothFilter );

		androidAPI = Build.VERSION.SDK_INT;
		if( androidAPI >= Build.VERSION_CODES.LOLLIPOP )
		{
			scanCallback21 = new ScanCallback() {
				@Override
				public void onScanResult ( int callbackType, ScanResult result ) {
					// We are searching for everything, something needs to hear advertising to connect
					if ( result != null && scanState ) {
						BluetoothDevice d = result.getDevice();
						final int rssi = result.getRssi();
						if ( d != null ) {
							// Results are posted so that parseScanRecord and its native call run
							// on the main thread.
							mainThreadHandler.post( new Runnable() {
								@Override
								public void run () {
									parseScanRecord( d, rssi );
								}
							} );
						}
					}
				}

				@Override
				public void onBatchScanResults ( final List < ScanResult > results ) {
					if ( scanState ) {
						mainThreadHandler.post( new Runnable() {
							@Override
							public void run () {
								for ( ScanResult sr : results ) {
									BluetoothDevice d = sr.getDevice();
									if ( d == null ) {
										break;
									}
									int rssi = sr.getRssi();
									parseScanRecord( d, rssi );
								}
							}
						} );
					}
				}

				@Override
				public void onScanFailed ( int errorCode ) {
					_util.error( "onScanFailed ec: " + errorCode );
					switch ( errorCode ) {
						case SCAN_FAILED_ALREADY_STARTED:
							break;
						case SCAN_FAILED_FEATURE_UNSUPPORTED:
							break;
						case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
						case SCAN_FAILED_INTERNAL_ERROR:
							// These failures restart discovery with the saved arguments.
							// Already-started and unsupported errors are only logged.
							restartDiscovery();
							break;
						default:
							break;
					}
				}
			};
		}
	}

	public void destroy()
	{
		if ( mReceiver != null )
		{
			_context.unregisterReceiver( mReceiver );
		}
	}

	@Override
	// Scan callback used below API 21
	public void onLeScan( final BluetoothDevice device, final int rssi, byte[] scanRecord )
	{
		_util.log( "onLeScan!" );
		if ( scanState )
		{
			mainThreadHandler.post( new Runnable() {
				@Override
				public void run()
				{
					parseScanRecord(device, rssi);
				}
			} );
		}
	}

	private int heartbeat()
	{
		// Heartbeat signal
		btLeSigFromJava( 1952540002, null );
		return 0;
	}


	// Toggle the heartbeat
	public int setHeartbeat( int onoff )
	{
		if ( onoff != 0 )
		{
			// The count of users is kept across calls. Only the first enable creates the timer,
			// and later enables just add to the count.
			if ( heartbeatUsageCount++ == 0 )
			{
				if ( heartbeatTimer != null )
				{
					heartbeatTimer.cancel();
					heartbeatTimer = null;
				}

				// Ticks every 32 ms, with the first tick after 1 ms. Fixed-rate scheduling runs
				// late ticks back to back, so posts can pile up while the main thread is busy.
				heartbeatTimerInterval = 32;
				heartbeatTimer = new Timer();
				heartbeatTimer.scheduleAtFixedRate( new TimerTask() {
					@Override
					public void run()
					{
						// The timer thread only posts, so heartbeat() and its native signal always
						// run on the main thread.
						mainThreadHandler.post( new Runnable() {
							@Override
							public void run()
							{
								heartbeat();
							}
						} );
					}
				}, 1, heartbeatTimerInterval );
			}
		}
		else
		{
			--heartbeatUsageCount;
			// Clamped at 0 so that surplus disables cannot push the count negative. The timer
			// stops when the last user disables.
			if ( heartbeatUsageCount <= 0 )
			{
				heartbeatUsageCount = 0;
				if ( heartbeatTimer != null )
				{
					heartbeatTimer.cancel();
					heartbeatTimer = null;
				}
			}
		}
		return 0;
	}

	// Scans for a discoverable device. Below API 21 the adapter's startLeScan()/stopLeScan() are used,
	// from API 21 on the BluetoothLeScanner is used. Each scan period is followed by a short pause
	// before scanning again while scanning is enabled.
	@TargetApi( ANDROIDAPI_21 )
	private void scanLeDevice( final boolean enable )
	{
		// scanState is set before anything else so that pending delayed runnables and scan
		// callbacks see the new value.
		scanState = enable;
		// Drops the pending stop and restart of an earlier cycle, so that only one cycle runs.
		mainThreadHandler.removeCallbacksAndMessages( scanToken );
		if ( scanState )
		{
			try
			{
				if ( androidAPI < ANDROIDAPI_21 )
				{
					if ( ! btIsOff && bluetoothAdapter != null && scanCallback18 != null )
					{
						_util.log( "Starting scan! (API < 21)" );
						bluetoothAdapter.startLeScan( scanCallback18 );
					}
					else
					{
						_util.error( "Could not start scan! (API < 21) "
								+ ( btIsOff ? "bluetooth is off... " : "" )
								+ ( bluetoothAdapter == null ? "no bluetooth adapter... " : "" )
								+ ( ( scanCallback18 == null ) ? "no callback... " : "" ) );
						return;
					}
				}
				else
				{
					// Recreate the mandatory operative scan field
					scanLeScanner = bluetoothAdapter.getBluetoothLeScanner();
					scanSettings = new ScanSettings.Builder()
									.setScanMode( ScanSettings.SCAN_MODE_BALANCED )
									.build()
							;
					if (discoverCurServiceString != null && ! discoverCurServiceString.isEmpty() )
					{
						scanUUIDs = discoverCurServiceString.split( "," );
					}

					if ( ! btIsOff && scanLeScanner != null && scanCallback21 != null )
					{
						_util.log( "Starting scan! (API >= 21)" );
						// scanFilters is null, so every advertiser is reported and parseScanRecord
						// drops devices without a name.
						scanLeScanner.startScan( scanFilters, scanSettings, scanCallback21 );
					}
					else
					{
						// Returning here schedules no stop and no restart, and scanState stays
						// true.
						return;
					}
				}
			}
			catch (IllegalStateException ex)
			{
				// After this exception the stop/restart cycle below is still scheduled, so the
				// next period tries again.
				_util.error( "scanLeDevice - startScan illegalState" );
			}

			// Each cycle scans for SCAN_PERIOD (10000 ms), stops, waits SCAN_DELAY_BETWEEN_PERIODS
			// (2000 ms) and starts again, which repeats every 12 s while scanState is true.
			mainThreadHandler.postAtTime( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if ( androidAPI < ANDROIDAPI_21 )
						{
							if ( btIsOff || bluetoothAdapter == null || scanCallback18 == null )
							{
								// With the adapter off, both the stop and the restart are skipped,
								// which ends the cycle.
								return;
							}
							bluetoothAdapter.stopLeScan( scanCallback18 );
						}
						else
						{
							if ( btIsOff || scanLeScanner == null || scanCallback21 == null )
							{
								return;
							}
							scanLeScanner.stopScan( scanCallback21 );
						}
					}
					catch ( IllegalStateException ex )
					{
						_util.error( "scanLeDevice - stopScan1 illegalState" );
					}

					// Pause between scan periods, then scan again if still enabled
					mainThreadHandler.postAtTime( new Runnable() {
						@Override
						public void run ()
						{
							if ( scanState )
							{
								scanLeDevice( true );
							}
						}
					}, scanToken, SystemClock.uptimeMillis() + SCAN_DELAY_BETWEEN_PERIODS );
				}
			}, scanToken, SystemClock.uptimeMillis() + SCAN_PERIOD );
		}
		else
		{
			try
			{
				if ( androidAPI < ANDROIDAPI_21 )
				{
					if ( ! btIsOff && bluetoothAdapter != null && scanCallback18 != null )
					{
						bluetoothAdapter.stopLeScan( scanCallback18 );
					}
				}
				else
				{
					if ( ! btIsOff && scanLeScanner != null && scanCallback21 != null )
					{
						scanLeScanner.stopScan( scanCallback21 );
					}
				}
			}
			catch (IllegalStateException ex)
			{

				_util.error( "scanLeDevice - stopScan2 illegalState" );
			}
		}
	}

	// External function - when discover is called, this function requests the device start discover.
	// When a device composite name is discovered, an event is fired.
	@TargetApi( ANDROIDAPI_21 )		// Catch specifies the higher API
	public int startDiscovery( final Discover startDisc, final String startServiceString )
	{
		// Discovery starts the scan process. Save the service and the response to fire when
		// a discovery activity is detected.
		discoverCurDiscover = startDisc;
		// Both values are saved before the checks, so restartDiscovery can reuse them even when
		// this start fails.
		discoverCurServiceString = startServiceString;

		_util.log( "startDiscovery() API: " + androidAPI );

		int retVal = 0;

		if ( bluetoothAdapter == null )
		{
			_util.error( "Could not start scanning, Could not get a Bluetooth Manager. Is Bluetooth supported on this device?" );
			retVal = ERROR_BLUETOOTH_NOT_SUPPORTED;
		}
		else if ( ! hasBluetoothLE )
		{
			_util.error( "Could not start scanning, device does not have Bluetooth LE" );
			retVal = ERROR_BLUETOOTH_LE_NOT_SUPPORTED;
		}
		else if ( ! bluetoothAdapter.isEnabled() )
		{
			_util.error( "Could not start scanning, Bluetooth is disabled" );
			// Connection state signal: adapter turned off
			btLeSigFromJava( 6710895, null );
			retVal = ERROR_BLUETOOTH_OFF;
		}
		else
		{
			scanLeDevice( true );
		}

		return retVal;
	}

	// External function - when discover is called, this function requests the device stop discover
	public int stopDiscovery()
	{
		scanLeDevice( false );

		// Once stopped, there is no save state, it must be re-started
		discoverCurDiscover = null;
		discoverCurServiceString = null;
		return 0;
	}

	// Call if the scanner encounters an error
	public int restartDiscovery()
	{
		// Copied before stopDiscovery() clears the fields. Returns -1 when there is no discovery
		// to restart.
		Discover d = discoverCurDiscover;
		String s = discoverCurServiceString;
		stopDiscovery();

		return ( ( d != null ) ? startDiscovery( d, s ) : - 1 );
	}

	// Callbacks from the Android Bluetooth LE GATT stack
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange( final BluetoothGatt gatt, final int status, final int newState )
		{
			final BluetoothDevice d = gatt.getDevice();
			if ( d == null )
			{
				_util.error( "onConnectionStateChange - device is null, newState: " + newState );
				return;
			}

			_util.log( "onConnectionStateChange - state: " + newState + ", address: " + d.getAddress() );

			final Peripheral p = getPeripheralFromBluetoothDevice( d );
			if ( p == null )
			{
				_util.log( "onConnectionStateChange - device: " + d.getAddress() + " is null, newState: " + newState );
			}
			else
			{
				// After any connection state change, queued and in-flight operations are dropped,
				// and no completion callbacks are waited for.
				synchronized ( p.opQLock )
				{
					p.opQCurItemType = 0;
					p.opQ.clear();
				}
			}

			mainThreadHandler.post( new Runnable() {
				@Override
				public void run()
				{
					switch( newState )
					{
						case BluetoothProfile.STATE_CONNECTED:
							_util.log( "connected: " + d.getAddress() );
							if ( p != null )
							{
								p.isConnected = 1;
							}
							startServiceDiscovery( gatt );
							break;
						case BluetoothProfile.STATE_DISCONNECTED:
							_util.log( "disconnected: " + d.getAddress() );
							if ( p != null )
							{
								// isConnected still 0 on disconnect means the link never reached
								// STATE_CONNECTED. With status 133 the cache is refreshed and the
								// gatt is closed; with any other status the same gatt reconnects.
								if ( p.isConnected == 0 )
								{
									if ( status == 133 )
									{
										refreshDeviceCache( gatt );
										gatt.disconnect();
										gatt.close();
									}
									else
									{
										gatt.connect();
									}
								}
								else
								{
									// A link that was connected and then dropped is marked down
									// and closed. Nothing reconnects it here.
									p.isConnected = 0;
									gatt.disconnect();
									gatt.close();
								}
							}
							else
							{
								gatt.disconnect();
								gatt.close();
							}
							break;
						default:
							break;
					}

					if ( -1 != newState )
					{
						if ( null != p )
						{
							// Runs after the local handling above, so the native side sees
							// isConnected already updated for this state.
							handleConnectionStateChange( p, newState );
						}
					}
				}
			} );
		}


		@Override
		public void onServicesDiscovered( final BluetoothGatt gatt, final int status )
		{
			_util.log( "onServicesDiscovered - status: " + status );
			if ( status != BluetoothGatt.GATT_SUCCESS ) {
				_util.error( "onServicesDiscovered - status failure: " + status );
			}
			else
			{
				final int servicecount = gatt.getServices().size();
				// A successful discovery with no services is treated as a bad connection.
				if ( servicecount == 0 )
				{
					gatt.disconnect();
					gatt.close();

					// No services found: close this gatt, fetch the device UUIDs again and reconnect
					gatt.getDevice().fetchUuidsWithSdp();
					final Peripheral peri = getPeripheralFromBluetoothDevice( gatt.getDevice() );
					final BluetoothGatt newGatt = gatt.getDevice().connectGatt( _context, false, mGattCallback );
					if ( peri != null && newGatt != null )
					{
						peri.setGatt( newGatt );
					}

					return;
				}

				// Discover all characteristics and make them available to the application
				final Peripheral p = getPeripheralFromBluetoothDevice( gatt.getDevice() );
				if ( p == null ) {
					_util.error( "onServicesDiscovered - peripheral not found!" );
				}
				else
				{
					mainThreadHandler.post( new Runnable() {
						@Override
						public void run()
						{
							_util.log( "gat.getServices " + gatt.getServices() );
							for ( BluetoothGattService s : gatt.getServices() )
							{
								for ( BluetoothGattCharacteristic c : s.getCharacteristics() )
								{
									_util.log( "discovered characteristic: " + c.getUuid().toString() + " (hash: " + p.hashCode() + ")" );
									p.addCharacteristic( s, c );
									notifyCharacteristicFound( p, s.getUuid().toString(), c.getUuid().toString() );
								}
							}

							// Scanning is no longer needed once the services are known
							stopDiscovery();
						}
					} );
				}
			}
		}

		@Override
		public void onCharacteristicWrite( final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status )
		{
			final Peripheral p = getPeripheralFromBluetoothDevice( gatt.getDevice() );
			if ( p != null )
			{
				synchronized ( p.opQLock )
				{
					// The callback should match the operation in flight. A mismatch is only
					// logged, and the marker is cleared either way so the queue does not stall.
					if ( p.opQCurItemType != 1 )
					{
						_util.error( "onCharacteristicWrite() opQCurItemType:" + p.opQCurItemType );
					}
					p.opQCurItemType = 0;
				}

				// Send over to the ui thread now that the bluetooth callback is complete
				mainThreadHandler.post( new Runnable() {
					@Override
					public void run()
					{
						notifyCharacteristicWrite( p, characteristic.getUuid().toString(), status );
					}
				} );

				// Continue if anything to process
				while ( executeOpQ( p ) == ERROR_OPQ_RUNAGAIN )
				{

				}
			}
		}

		@Override
		public void onCharacteristicRead( final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status )
		{
			final Peripheral p = getPeripheralFromBluetoothDevice( gatt.getDevice() );
			if ( p != null )
			{
				synchronized ( p.opQLock )
				{
					if ( p.opQCurItemType != 2 )
					{
						_util.error( "onCharacteristicRead() opQCurItemType:" + p.opQCurItemType );
					}
					p.opQCurItemType = 0;
				}

				// Taken now rather than inside the posted runnable, since the characteristic may
				// hold a newer value by the time the runnable runs.
				final byte[] valueNow = characteristic.getValue();
				mainThreadHandler.post( new Runnable()
				{
					@Override
					public void run()
					{
						notifyCharacteristicUpdated(p, characteristic.getUuid().toString(), valueNow, status);
					}
				} );

				// Continue if anything to process
				while ( executeOpQ( p ) == ERROR_OPQ_RUNAGAIN )
				{

				}
			}
		}

		@Override
		public void onDescriptorWrite( final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status ) {
			final Peripheral p = getPeripheralFromBluetoothDevice( gatt.getDevice() );
			if ( p != null )
			{
				synchronized ( p.opQLock )
				{
					if ( p.opQCurItemType != 3 )
					{
						_util.error( "onDescriptorWrite() opQCurItemType:" + p.opQCurItemType );
					}
					p.opQCurItemType = 0;
				}

				final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
				mainThreadHandler.post( new Runnable() {
					@Override
					public void run()
					{
						notifyDescriptorWrite( p, characteristic.getUuid().toString(), status );
					}
				} );

				// Continue if anything to process
				while ( executeOpQ( p ) == ERROR_OPQ_RUNAGAIN )
				{

				}
			}

		}

		@Override
		public void onCharacteristicChanged( final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic )
		{
			final Peripheral p = getPeripheralFromBluetoothDevice( gatt.getDevice() );
			if ( p != null )
			{
				final byte[] valueNow = characteristic.getValue();
				mainThreadHandler.post( new Runnable() {
					@Override
					public void run()
					{
						// Notifications carry no status, so 0 is passed.
						notifyCharacteristicUpdated(p, characteristic.getUuid().toString(), valueNow, 0);
					}
				} );
			}
		}
	};


	// A discovery signal is created, send this signal to the platform layer
	private native void handleDiscoveryString( final String discoveryString );
	private native void handleConnectionStateChange( final Peripheral p, final int newState );
	private native void notifyCharacteristicFound( final Peripheral p, final String serviceUuid, final String characteristicUuid );
	private native void notifyCharacteristicUpdated( final Peripheral p, final String characteristicUuid, final byte[] valueNow, final int status );
	private native void notifyCharacteristicWrite( final Peripheral p, final String characteristicUuid, final int status );
	private native void notifyDescriptorWrite( final Peripheral p, final String characteristicUuid, final int status );

	// Sends a request from the java layer that needs to go to the native layer
	private native void btLeSigFromJava( final int sig, final Peripheral peripheral );

	// Return the Java Peripheral for a bluetooth device object.
	private native Peripheral getPeripheralFromBluetoothDevice( final BluetoothDevice d );

	// Removed the Java peripheral from use.
	private native void removePeripheralNow( final Peripheral remPeripheral, final long gThis );

	// Help to clear a stale cache in Gatt characterstics
	private boolean refreshDeviceCache( BluetoothGatt gatt )
	{
		try
		{
			// refresh() is not public API and is looked up by reflection. Any exception, including
			// its absence, gives false.
			Method refreshMethod = gatt.getClass().getMethod( "refresh" );

			if (refreshMethod != null)
			{
				return ( Boolean ) refreshMethod.invoke( gatt );
			}
		}
		catch (Exception e)
		{
		}
		return false;
		}

	private void startServiceDiscovery(final BluetoothGatt gatt)
	{
		new Handler( Looper.getMainLooper() )
			.post( new Runnable() {
				@Override
				public void run() {
				// Retry starting service discovery until it is accepted or the retries run out
				final int timeout = 500;

				// Makes up to 501 back-to-back calls to discoverServices() with no delay between
				// them (currTime 0 through 500), on the main thread, and stops at the first call
				// that is accepted.
				int currTime = 0;
				while (currTime++ <= timeout)
				{
					if (gatt.discoverServices())
					{
						break;
					}
				}
			}
		} );
	}

	// Hex digits used by bytesToHex()
	final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
	private static String bytesToHex( byte[] bytes )
	{
		// Two hex digits per byte, high nibble first; for example {0x1F, 0xA0} gives "1FA0", and
		// an empty array gives "".
		char[] hexChars = new char[ bytes.length * 2 ];
		int v;
		for ( int j = 0; j < bytes.length; j++ ) {
			v = bytes[ j ] & 0xFF;
			hexChars[ j * 2 ] = hexArray[ v >>> 4 ];
			hexChars[ j * 2 + 1 ] = hexArray[ v & 0x0F];
		}
		return new String( hexChars );
	}

	private void parseScanRecord( BluetoothDevice device, int rssi )
	{
		// Get advertising
		String n = device.getName();
		// Devices without a name are never reported.
		if (n == null)
		{
			return;
		}

		String a = device.getAddress();
		if (a == null)
		{
			return;
		}

		// Locale.US keeps the number ASCII. For example, name "Dev", address "AA:BB:CC:DD:EE:FF"
		// and rssi -60 give "Dev/L/AA:BB:CC:DD:EE:FF/-60".
		String discoveryString = String.format(Locale.US, "%s/L/%s/%d", n, a, rssi );

		// The native layer is the single place where discovery records get parsed
		handleDiscoveryString( discoveryString );
	}

	// The connectPeripheral() is called with the Java peripheral
	public int connectPeripheralCalledFromMainThread( final Peripheral p )
	{
		// Only logs when called off the main thread; the connect still goes ahead.
		if ( Looper.myLooper() != Looper.getMainLooper() )
		{
			_util.error( "connectPeripheralCalledFromMainThread() - not on main thread - must be on main thread" );
		}

		// This cancels the adapter's discovery. The LE scan run by scanLeDevice is stopped
		// separately, by stopDiscovery() once services are found.
		bluetoothAdapter.cancelDiscovery();
		String address = p.getAddress();
		BluetoothDevice d;
		d = bluetoothAdapter.getRemoteDevice( address );
		if ( null == d )
		{
			_util.error( "connectPeripheralOnMainThread() d is null for " + address + " h:" + d.hashCode() );
			return -1;
		}

		_util.log( "connectPeripheral() d=" + address + " h:" + d.hashCode() );

		// A device already attached to the peripheral means a connect is under way. A second call
		// returns 0 without connecting again.
		if (p.getDevice() != null)
		{
			// Already connecting
			_util.log("connectGatt (called twice) d=" + d.getAddress());
			return 0;
		}

		// The device is attached before connectGatt so that a repeated call is caught by the check
		// above.
		p.setDevice( d );

		_util.log("connectGatt d=" + d.getAddress());

		BluetoothGatt gatt = null;

		// Prefer the connectGatt() overload that takes a transport (LE), looked up by reflection
		Method connectGattMethod = null;
		try
		{
			connectGattMethod = d.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
		}
		catch (Exception e)
		{
			connectGattMethod = null;
			// Method is not found, fall back to the default, do not alert the user
		}

		if (connectGattMethod != null)
		{
			try
			{
				gatt = (BluetoothGatt) connectGattMethod.invoke(d, _context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

				Method refreshMethod = gatt.getClass().getMethod("refresh");
				if (refreshMethod != null)
				{
					final int timeout = 500;

					// The same 501-attempt pattern as in startServiceDiscovery, applied to the
					// hidden refresh() method right after connecting.
					int currTime = 0;
					while (currTime++ <= timeout)
					{
						if ((Boolean) refreshMethod.invoke(gatt))
						{
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure here, in the reflective connectGatt or in the refresh loop, closes a
				// gatt that was already opened and falls back to the three-argument connectGatt below.
				if (gatt != null)
				{
					gatt.close();
				}
				gatt = null; //resort to default
			}
		}

		if (gatt == null)
		{
			_util.log("connectGatt 'old' d=" + d.getAddress());
			gatt = d.connectGatt(_context, false, mGattCallback);
		}

		if (gatt != null)
		{
			p.setGatt( gatt );
		}
		else
		{
			_util.error("connectPeripheral() gatt is null for " + d.getAddress());
		}

		return 0;
	}

	// Upon a request, always post this to the main thread
	public int connectPeripheral( final Peripheral p )
	{
		// Cannot connect if the bluetooth adapter is off
		int btState = bluetoothAdapter.getState();
		// The adapter state is checked first, so a null peripheral with the adapter off yields
		// ERROR_BLUETOOTH_OFF, not -1.
		if ( btState == BluetoothAdapter.STATE_TURNING_OFF || btState == BluetoothAdapter.STATE_OFF )
		{
			_util.error( "Could not connect peripheral, Bluetooth adapter is off" );
			return ERROR_BLUETOOTH_OFF;
		}

		if ( _context == null )
		{
			return ERROR_NULL_CONTEXT;
		}

		if ( p == null )
		{
			return -1;	// No error message for invalid peripheral
		}

		if ( Looper.myLooper() != Looper.getMainLooper() )
		{
			mainThreadHandler.post( new Runnable() {
				@Override
				public void run()
				{
					connectPeripheralCalledFromMainThread(p);
				}
			});
		}
		else
		{
			connectPeripheralCalledFromMainThread( p );
		}

		// 0 only means the connect was run or posted. The result of
		// connectPeripheralCalledFromMainThread is not passed back.
		return 0;
	}

	// The disconnectPeripheral() is called with the Java peripheral
	public int disconnectPeripheral( final Peripheral p, final long gThis )
	{
		BluetoothGatt gatt;
		gatt  = p.getGatt();
		if ( gatt == null )
		{
			return ERROR_NULL_GATT;
		}
		// Only disconnects. close() happens later, in onConnectionStateChange on
		// STATE_DISCONNECTED.
		gatt.disconnect();

		return 0;
	}

	// The removePeripheral() is called with the Java peripheral
	public int destroyPeripheral( Peripheral p, final long gThis )
	{
		removePeripheralNow( p, gThis );
		return 0;
	}


	// Run serialization operations of reading / writing / setting notifications. Android
	// does not support too many ops running at the same time, so operations are
	// serialized per connected peripheral.
	public int executeOpQ( Peripheral p )
	{
		// Per-peripheral queue protocol: opQCurItemType is 0 when idle, or 1 (write), 2 (read) or
		// 3 (descriptor write) while one GATT call awaits its callback. It returns -1 when busy, 0
		// when the queue is empty, and ERROR_OPQ_RUNAGAIN when the popped item ended without a
		// callback and more items wait, so callers loop until some other value comes back.
		opQItem item;
		synchronized ( p.opQLock )
		{
			// Busy, cannot send command at present
			if ( p.opQCurItemType != 0 )
			{
				return -1;
			}

			if ( p.characteristics.isEmpty() )
			{
				_util.error( "executeOpQ no characteristics " + p.getAddress() + " h:" + p.hashCode() + " c:" + p.isConnected );
			}

			// No items to send, return quickly
			if ( p.opQ.isEmpty() )
			{
				return 0;
			}

			// Pop the operation from the queue
			item = p.opQ.remove( 0 );
			if ( null == item )
			{
				return -2;
			}
			// Marking the peripheral busy before the lock is released makes a concurrent caller
			// return -1 instead of issuing a second GATT call. The matching
			// onCharacteristicWrite/Read or onDescriptorWrite sets it back to 0.
			p.opQCurItemType = item.opQItemType;
		}

		BluetoothGatt gatt;
		gatt  = p.getGatt();
		if ( gatt == null )
		{
			_util.error( "Peripheral does not have a gatt, is the device connected?" );
			return endOpQItem( p, true, ERROR_NULL_GATT );
		}

		ServiceCharacteristic serviceCharacteristic = p.getServiceCharacteristicForUuid( item.uuid );
		if ( serviceCharacteristic == null )
		{
			_util.error( "Peripheral does not have service-characteristic for " + item.uuid.toString() );
			return endOpQItem( p, true, ERROR_CHARACTERISTIC_NOTFOUND );
		}

		BluetoothGattCharacteristic ch;
		ch = serviceCharacteristic.ch;
		boolean done = false;
		int retval = 0;
		switch ( item.opQItemType )
		{
			case 1:		// write
				int workingFlagTranslation = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
				// Only the M_BTHLEWRITE_REQUESTRESPONSE bit of flags matters here. Set, it selects
				// an acknowledged write (WRITE_TYPE_DEFAULT); clear, it selects a write without
				// response. For example, flags 3 gives an acknowledged write and flags 0 does not.
				if ( ( item.opt & M_BTHLEWRITE_REQUESTRESPONSE ) != 0 )
				{
					workingFlagTranslation = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
				}
				try
				{

					ch.setWriteType( workingFlagTranslation );
					ch.setValue( item.byteData );
					boolean writeret = gatt.writeCharacteristic( ch );
					if ( ! writeret )
					{
						_util.error( "could not writeCharacteristic() - immediate failure" );
						retval = ERROR_IMMEDIATE_FAILURE;
						done = true;
					}
				}
				catch ( Exception ex )
				{
					ex.printStackTrace();
				}
				break;

			case 2:		// read
				boolean readret = gatt.readCharacteristic( ch );
				if ( ! readret )
				{
					retval = ERROR_IMMEDIATE_FAILURE;
					done = true;
					_util.error( "readCharacteristic() immediate failure\n" );
				}
				break;

			case 3:		// set characteristic options
				switch ( item.opt )
				{
					case BTHLEOPTION_NOTIFYCLEAR:
					case BTHLEOPTION_NOTIFYSET:
					{
						BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID_DESCRIPTOR_NOTIFY);
						if ( descriptor == null )
						{
							_util.error( "setCharacteristicOptions 3" );
							done = true;
							retval = ERROR_INVALID_ARGUMENT;
							break;
						}

						// Both NOTIFYSET and NOTIFYCLEAR take this path; only the value written to
						// the descriptor differs.
						boolean isNotifyCharacteristicsOn = ( item.opt == BTHLEOPTION_NOTIFYSET );

						// Enable or disable local notifications for the characteristic
						boolean notifyState = gatt.setCharacteristicNotification(ch, isNotifyCharacteristicsOn );
						if ( ! notifyState )
						{
							// The operation failed synchronously, no callbacks will come
							String s = ( isNotifyCharacteristicsOn
									?  "notify-set"
									: "notify-clear"
							);

							_util.error( "setCharacteristicOptions() setCharacteristicNotification() to " + s + " had immediate failure" );
							done = true;
							break;
						}

						boolean updateState;
						byte[] enableDisableNotifyArray = isNotifyCharacteristicsOn
								? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
								: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
								;
						updateState = descriptor.setValue( enableDisableNotifyArray );
						if ( ! updateState )
						{
							String str = isNotifyCharacteristicsOn ? "set" : "clear";
							_util.error( "setCharacteristicOptions() setValue() to " + str + " had immediate failure" );
							done=true;
							break;
						}

						// Write the descriptor; Android reports completion through onDescriptorWrite
						boolean writeState = gatt.writeDescriptor( descriptor );
						if ( ! writeState )
						{
							String str = isNotifyCharacteristicsOn ? "true" : "false" ;
							_util.error( "descriptor write for setting notify to " + str + " had immediate failure" );
							done = true;
							retval = ERROR_IMMEDIATE_FAILURE;
						}
						break;
					}
					case 0:
						// Option "none" has no behavior
						_util.error("Not handling set characteristic option " + item.opt + ", none has no behavior ");
						done = true;
						retval = -1;
						break;
					default:
						_util.error("Not handling set characteristic option %d, it is not known");
						done = true;
						retval = ERROR_UNKNOWN_BTHLEOP;
						break;
				}
				break;

			default:
				break;
		}

		return endOpQItem( p, done, retval );
	}

	// Enter back the op code as complete
	private int endOpQItem( Peripheral p, boolean done, int retval )
	{
		synchronized ( p.opQLock )
		{
			// When done is set or retval is negative, Android will send no callback for this item,
			// so the busy marker is cleared here. Otherwise it stays set until the callback
			// arrives.
			if ( done || retval < 0 )
			{
				p.opQCurItemType = 0;
			}

			// Another item can start right away only if the peripheral is idle again. The caller's
			// loop takes this value as the signal to call again.
			if ( p.opQCurItemType == 0 && ! p.opQ.isEmpty() )
			{
				retval = ERROR_OPQ_RUNAGAIN;
			}
		}

		return retval;
	}

	// The write characteristic request is added to the queue and executed when the peripheral is free
	public int writeCharacteristic( final Peripheral p, final String characteristicUuid, int flags, byte[] data )
	{
		if ( p == null )
		{
			return -1;
		}

		opQItem item = new opQItem();
		item.opQItemType = 1;
		item.uuid = characteristicUuid;
		item.opt = flags;
		item.byteData = data;

		synchronized ( p.opQLock )
		{
			// Only enqueued under the lock; executeOpQ runs it now if the peripheral is idle,
			// otherwise a later completion callback does.
			p.opQ.add( item );
		}

		while ( executeOpQ( p ) == ERROR_OPQ_RUNAGAIN )
		{

		}
		return 0;
	}

	// The read characteristic request is added to the queue and executed when the peripheral is free
	public int readCharacteristic( final Peripheral p, final String characteristicUuid )
	{
		if ( p == null )
		{
			return -1;
		}

		opQItem item = new opQItem();
		item.opQItemType = 2;
		item.uuid = characteristicUuid;

		synchronized ( p.opQLock )
		{
			p.opQ.add( item );
		}

		while ( executeOpQ( p ) == ERROR_OPQ_RUNAGAIN )
		{

		}
		return 0;


	}

	// The set characteristic options request is added to the queue and executed when the peripheral is free
	public int setCharacteristicOptions( final Peripheral p, final String characteristicUuid, int characteristicOptions )
	{
		if ( p == null )
		{
			return -1;
		}

		opQItem item = new opQItem();
		item.opQItemType = 3;
		item.uuid = characteristicUuid;
		item.opt = characteristicOptions;

		synchronized ( p.opQLock )
		{
			p.opQ.add( item );
		}

		while ( executeOpQ( p ) == ERROR_OPQ_RUNAGAIN )
		{

		}
		return 0;
	}

	// Return the set of properties defined by the BLE specification
	public int getPropertiesCharacteristic( Peripheral p, String characteristicUuid )
	{
		if (p == null) {
			return -1;
		}

		if (characteristicUuid == null) {
			return -2;
		}

		BluetoothGatt gatt;
		gatt = p.getGatt();
		if ( gatt == null )
		{
			_util.error( "Peripheral does not have a gatt, is the device connected?" );
			return ERROR_NULL_GATT;
		}

		ServiceCharacteristic sc;
		sc = p.getServiceCharacteristicForUuid( characteristicUuid );
		if ( sc == null )
		{
			return ERROR_INVALID_ARGUMENT;
		}

		BluetoothGattService svc;
		// The characteristic is looked up again through the gatt's current services. -3 means the
		// service is gone and -4 means the characteristic is gone.
		svc = gatt.getService( sc.serviceUUID );
		if (svc == null)
		{
			return -3;
		}

		BluetoothGattCharacteristic ch;
		ch = svc.getCharacteristic(sc.charactertisicUUID);
		if (ch == null)
		{
			return -4;
		}

		int rval = 0;
		int props = ch.getProperties();
		// Maps Android property bits to the M_BTHLEPROPERTY_ values; for example, READ and NOTIFY
		// give 2 | 16 = 18.
		if ((props & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
			rval |= M_BTHLEPROPERTY_BROADCAST;
		}
		if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
			rval |= M_BTHLEPROPERTY_READ;
		}
		if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
			rval |= M_BTHLEPROPERTY_WRITEWITHOUTRESPONSE;
		}
		if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
			rval |= M_BTHLEPROPERTY_WRITE;
		}
		if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			rval |= M_BTHLEPROPERTY_NOTIFY;
		}
		if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
			rval |= M_BTHLEPROPERTY_INDICATE;
		}

		return rval;
	}

	// External function - inquiry of various states of the bluetooth adapter.
	public int getBtLeInternalOp( int op )
	{
		int rval = 0;
		// op is ignored. Returns -1 only when an adapter exists and is disabled; with no adapter
		// it returns 0.
		if ( ( null != bluetoothAdapter ) && ! bluetoothAdapter.isEnabled() )
		{
			rval = -1;
		}
		return rval;
	}

}
