/*
 * Drives a Bluetooth serial link to a Modbus device and publishes its state, together with phone
 * location, saved waypoints and a message list, as StateFlows for the UI. Requests are built by
 * rcModbus, written by sendCmd or getGPS and recorded in commands. The read loop in connect takes
 * each incoming chunk as the reply to the oldest recorded command and branches on its
 * ModbusCommand. Multi-step exchanges, such as sending or fetching a message, wait in cmdQueue and
 * advance one step per reply, while the GPS_AUTO, DATA_LENGTH_AUTO and LOAD_MESSAGE_SIZE replies
 * issue the next request themselves. Nothing reaches the device until connect has an open socket,
 * and incoming messages of the form '@initials|lat|lon' update the team map.
 */
package com.calrotor.cell

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calrotor.cell.db.Waypoint
import com.calrotor.cell.ext.toHex
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.location.Location
import com.yandex.mapkit.location.LocationListener
import com.yandex.mapkit.location.LocationManager
import com.yandex.mapkit.location.LocationStatus
import java.io.IOException
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.sf.marineapi.nmea.parser.DataNotAvailableException
import net.sf.marineapi.nmea.parser.SentenceFactory
import net.sf.marineapi.nmea.parser.UnsupportedSentenceException
import net.sf.marineapi.nmea.sentence.GGASentence
import net.sf.marineapi.nmea.sentence.Sentence
import timber.log.Timber

/**
 * All long work runs in viewModelScope coroutines: the 15-second poll, each frame write and the
 * blocking read loop started by connect. The UI gets only read-only StateFlows backed by private
 * MutableStateFlows.
 */
class MainViewModel : ViewModel() {

    private val TAG = "MainViewModel"

    internal val app : UraganApplication by lazy { UraganApplication.instance }

    /**
     * Created on first use, so MapKit is asked for a location manager only once getCurrentLocation
     * runs.
     */
    private val locationManager: LocationManager by lazy { MapKitFactory.getInstance().createLocationManager() }

    private val modbusInstance : rcModbus by lazy { rcModbus.getInstance() }

    /**
     * The single live link. connect sets it from its IO coroutine and disconnect clears it;
     * sendCmd, getGPS and the poll loop read it and treat null or an unconnected socket as
     * offline. connect's read loop also checks by identity whether it still owns this socket.
     */
    private var btSocket: BluetoothSocket? = null

    var devClick = 0

    /**
     * Commands already written and awaiting a reply, oldest first. The read loop polls exactly one
     * entry per received chunk, so entries must be added in the same order as their frames are
     * written; a chunk that arrives with nothing pending is shown as [?].
     */
    private var commands = ConcurrentLinkedQueue<ModbusCommand>()

    /**
     * Steps of a multi-step exchange not yet written, each with its request bytes.
     * processCommandQueue takes one step per call, and the read loop calls it after every chunk,
     * so queued steps go out one reply apart.
     */
    private var cmdQueue = ConcurrentLinkedQueue<Pair<ModbusCommand, ByteArray>>()

    /**
     * Shared NMEA parser used by convertNmeaToLocation.
     */
    private val sentenceFactory = SentenceFactory.getInstance()

    /**
     * In-memory record of every frame written (marked >) and every non-empty chunk read (marked
     * <), joined into text by shareLog; entries are only ever added while the ViewModel lives.
     */
    private val log : ArrayList<String> = arrayListOf()

    /**
     * Prefixes each entry with the current local time as day.month.year hours:minutes:seconds,
     * followed by the direction mark and the hex text.
     */
    private fun addLog(mode: String, text: String) {
        val simpleDate = SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Date())
        log.add("$simpleDate $mode $text")
    }

    /**
     * Latest known position per peer, keyed by the id taken from an '@' message. The read loop's
     * IO coroutine fills it, and refreshTeam is bumped after each change because the map itself is
     * not observable.
     */
    val team = ConcurrentHashMap<String,TeamLocation>()

    private val _grantedGPS = MutableStateFlow(false)
    val grantedGPS: StateFlow<Boolean> get() = _grantedGPS.asStateFlow()

    private val _grantedBluetooth = MutableStateFlow(false)
    val grantedBluetooth: StateFlow<Boolean> get() = _grantedBluetooth.asStateFlow()

    /**
     * Starts as the result of isEmulator(), so on an emulator the UI sees a connected state while
     * btSocket is still null; in that state sendCmd and getGPS write nothing.
     */
    private val _connectedBluetooth = MutableStateFlow(UraganApplication.instance.isEmulator())
    val connectedBluetooth: StateFlow<Boolean> get() = _connectedBluetooth.asStateFlow()

    private val _progress = MutableStateFlow(false)
    val progress: StateFlow<Boolean> get() = _progress.asStateFlow()

    private val _successMessage = MutableStateFlow("")
    val successMessage = _successMessage.asStateFlow()
    private fun setSuccessMessage(value: String) { _successMessage.value = value }
    fun clearSuccessMessage() { _successMessage.value = "" }

    /**
     * Byte count from the last two-byte DATA_LENGTH or DATA_LENGTH_AUTO reply. getDataValue sizes
     * its read from it, so it must be set before that request.
     */
    private val _dataLen = MutableStateFlow(0)
    val dataLen = _dataLen.asStateFlow()

    private val _warningMessage = MutableStateFlow("")
    val warningMessage = _warningMessage.asStateFlow()
    fun clearWarningMessage(){ _warningMessage.value = "" }
    private fun setWarningMessage(value: String) { _warningMessage.value = value }

    /**
     * A counter, not a flag: each doRefreshTeam yields a new value, so collectors see every team
     * update, even two in a row.
     */
    private val _refreshTeam = MutableStateFlow(0)
    val refreshTeam = _refreshTeam.asStateFlow()
    private fun doRefreshTeam() { _refreshTeam.value += 1 }

    private val _errorMessage = MutableStateFlow("")
    val errorMessage = _errorMessage.asStateFlow()
    fun clearErrorMessage(){ _errorMessage.value = "" }
    private fun setErrorMessage(value: String) { _errorMessage.value = value }

    private val _incoming = MutableStateFlow(arrayListOf<String>())
    val incoming: StateFlow<ArrayList<String>> get() = _incoming.asStateFlow()

    // The terminal's lines. _incoming publishes a copy after each change, because a list that is
    // changed in place and set again equals the value it replaces and is not emitted.
    private val incomingList = arrayListOf<String>()

    private val _geoPointMapCenter = MutableStateFlow<Location?>(null)
    val geoPointMapCenter = _geoPointMapCenter.asStateFlow()

    /**
     * Moves the map center to a saved waypoint; a waypoint missing either coordinate leaves the
     * center unchanged.
     */
    fun setMapCenter(waypoint: Waypoint){
        if (waypoint.latitude != null && waypoint.longitude != null) {
            _geoPointMapCenter.value =
                Location(Point(waypoint.latitude!!, waypoint.longitude!!), null, 0.0, null, null, null, 0, 0)
        }
    }

    /**
     * Last position parsed from the device's GGA reply.
     */
    private val _geoPointCross = MutableStateFlow<Location?>(null)
    val geoPointCross = _geoPointCross.asStateFlow()

    /**
     * Last position from the phone's own location service, set by getCurrentLocation.
     */
    private val _geoPointAndroid = MutableStateFlow<Location?>(null)
    val geoPointAndroid = _geoPointAndroid.asStateFlow()

    /**
     * Sent and received chat lines in order; every change assigns a new ArrayList so that the flow
     * emits.
     */
    private val _messages = MutableStateFlow<ArrayList<CrossMessage>>(arrayListOf())
    val messages = _messages.asStateFlow()

    private val _messageText = MutableStateFlow("")
    val messageText = _messageText.asStateFlow()
    fun setMessageText(value: String) { _messageText.value = value }

    /**
     * True while a single location request is outstanding. getCurrentLocation refuses to start
     * another request until either listener callback clears it.
     */
    private val _lookingForLocation = MutableStateFlow(false)
    val lookingForLocation = _lookingForLocation.asStateFlow()

    /**
     * Bonded devices. It is null until refreshDeviceList finds a Bluetooth adapter, and briefly
     * null during each refresh.
     */
    private val _pairedDevices = MutableStateFlow<Set<BluetoothDevice>?>(null)
    val pairedDevices: StateFlow<Set<BluetoothDevice>?> get() = _pairedDevices.asStateFlow()

    /**
     * Seeded from the stored preference; checkDevMode re-reads it and setDevMode turns it on and
     * saves it.
     */
    private val _devMode = MutableStateFlow(app.sysPrefs.devMode)
    val devMode: StateFlow<Boolean> get() = _devMode.asStateFlow()

    private val _appPage = MutableStateFlow(AppPage.ONLINE_MAP)
    val appPage = _appPage.asStateFlow()

    private val _waypoints = MutableStateFlow<List<Waypoint>>(arrayListOf())
    val waypoints: StateFlow<List<Waypoint>> get() = _waypoints.asStateFlow()

    /**
     * Recomputes both permission flags from the system. The flows change only when this runs, for
     * example at creation or when it is called again after a permission prompt.
     */
    fun checkPermissions(){
        Log.d(TAG,"checkPermissions start")
        // Below Android 12 (code S), BLUETOOTH_CONNECT and BLUETOOTH_SCAN are not runtime
        // permissions, so Bluetooth counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d(TAG,"checkPermissions SDK >= code S")
            _grantedBluetooth.value = ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        }
        else{
            Log.d(TAG,"checkPermissions SDK < code S")
            _grantedBluetooth.value = true
        }
        Log.d(TAG,"checkPermissions granted BT: ${_grantedBluetooth.value}")

        // GPS counts as granted only when both fine and coarse location are held; either one alone
        // gives false.
        _grantedGPS.value = ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        Log.d(TAG,"checkPermissions granted GPS: ${_grantedGPS.value}")
    }

    /**
     * Fixed request frame for reading the device position, written as is by getGPS rather than
     * built by rcModbus.
     */
    private val cmdGetGPS = byteArrayOf(1, 6, 0, 200.toByte(), 0, 1, 201.toByte(), 244.toByte())

    /**
     * Reads permissions and loads waypoints once at creation, before the poll loop starts.
     */
    init {
        checkPermissions()
        loadWaypoints()
        // This is the background poll. It waits 15 s before the first run and every 15 s after
        // that. It runs only while the socket is connected and no multi-step exchange is pending
        // in cmdQueue, so that periodic requests do not interleave with queued steps. Messages are
        // requested before GPS; with both, the GPS request waits in cmdQueue behind the message
        // steps, as both switch the modem's one function-code register and data buffer.
        viewModelScope.launch {
            delay(15000)
            while (true) {
                if (btSocket != null && btSocket!!.isConnected && cmdQueue.isEmpty()){
                    if (app.sysPrefs.requestMessages){
                        getMessage()
                    }
                    if (app.sysPrefs.requestGps){
                        if (app.sysPrefs.requestMessages) addCommandQueue(ModbusCommand.GPS_AUTO, cmdGetGPS) else getGPS(true)
                    }
                }
                delay(15000)
            }
        }
    }

    /**
     * Writes the fixed GPS frame itself instead of going through sendCmd. With automatic true it
     * records GPS_AUTO, whose reply starts the length-then-data chain that ends in a parsed
     * position; with false it records GPS, whose reply is only shown. Nothing happens without a
     * connected socket, and only manual requests post a success message.
     */
    fun getGPS(automatic: Boolean){
        val socket = btSocket
        if (socket != null) {
            if (socket.isConnected) {
                viewModelScope.launch(Dispatchers.IO) {
                    _progress.value = true
                    try {
                        // Recorded before the write so that a reply arriving at once already finds
                        // its entry in commands.
                        addCommand(if(automatic) ModbusCommand.GPS_AUTO else ModbusCommand.GPS, cmdGetGPS)
                        socket.outputStream.write(cmdGetGPS)
                        addLog(">",cmdGetGPS.toHex(cmdGetGPS.size))
                        Timber.d("command sent: ${cmdGetGPS.toHex(cmdGetGPS.size)}")
                        if (!automatic){
                            setSuccessMessage("Отправлен запрос на чтение координат")
                        }
                        _progress.value = false
                    } catch (e: Exception) {
                        _progress.value = false
                        Timber.d("Error: ${e.message}!")
                        setErrorMessage("Не удалось отправить команду!")
                    }
                }
            }
        }
    }

    /**
     * Notes that a reply to command is expected and echoes the frame to the terminal. Each caller
     * of sendCmd here calls this just before it, which keeps commands in step with the frames
     * written.
     */
    private fun addCommand(command: ModbusCommand, data: ByteArray){
        commands.add(command)
        incomingList.add(">> ${data.toHex(data.size)} [$command]")
        _incoming.value = ArrayList(incomingList)
    }

    /**
     * Only stores the step; nothing is written until processCommandQueue runs.
     */
    private fun addCommandQueue(command: ModbusCommand, data: ByteArray){
        cmdQueue.add(Pair(command, data))
    }

    /**
     * Removes the next step at once, then, after COMMAND_DELAY on the main thread, records it and
     * writes it. With an empty queue it does nothing, which is the usual case after a reply that
     * is not part of a sequence.
     */
    private fun processCommandQueue(){
        cmdQueue.poll()?.let {
            viewModelScope.launch(Dispatchers.Main){
                delay(Constants.COMMAND_DELAY)
                addCommand(it.first,it.second)
                sendCmd(it.second)
            }
        }
    }

    /**
     * Reads one register at MB_VERSION. The VERSION branch of the read loop shows a two-byte reply
     * as two numbers; for example, bytes 1 and 4 show as 1.4.
     */
    fun getVersion() {
        val cmd = modbusInstance.getRequest(1, 3, Constants.MB_VERSION, 1)
        addCommand(ModbusCommand.VERSION, cmd)
        sendCmd(cmd)
    }

    /**
     * Reads one register at MB_SN; the reply is shown in hex.
     */
    fun getSerialNumber() {
        val cmd = modbusInstance.getRequest(1, 3, Constants.MB_SN, 1)
        addCommand(ModbusCommand.SN, cmd)
        sendCmd(cmd)
    }

    /**
     * With automatic true, the reply is tagged DATA_LENGTH_AUTO and goes on to call getDataValue;
     * a manual request only updates dataLen and the terminal.
     */
    fun getDataLength(automatic: Boolean) {
        val cmd = modbusInstance.getRequest(1, 3, Constants.MB_DATA_LENGTH, 1)
        addCommand(if (automatic) ModbusCommand.DATA_LENGTH_AUTO else ModbusCommand.DATA_LENGTH, cmd)
        sendCmd(cmd)
    }

    fun getDataValue() {
        // Registers hold two bytes each, so the count rounds the byte length up: dataLen 45 gives
        // 45/2 + 45%2 = 22 + 1 = 23 registers, or 46 bytes. While dataLen is still 0, the count is
        // 0.
        val cmd = modbusInstance.getRequest(1, 3, Constants.MB_DATA_VALUE, (dataLen.value/2 + dataLen.value % 2).toShort())
        addCommand(ModbusCommand.DATA_VALUE, cmd)
        sendCmd(cmd)
    }

    /**
     * Queues three writes in order: the SMS frame into the data buffer, its length, then function
     * code 3. Only the first is written here; each following step goes out after the device
     * answers the one before it.
     */
    fun sendMessage(message: String){
        // Ids outside 1..255 fall back to 1, so 0 or 300 become 1. toByte keeps the low eight
        // bits, so 200 becomes the signed byte -56 with the same bit pattern.
        val netId = if (app.sysPrefs.userId in 1..255) app.sysPrefs.userId else 1
        val rawMsgData = SMS(netId.toByte(),0,0,0,message.toByteArray()).getByteArray()
        Timber.d("MSG_OUT raw message: ${rawMsgData.toHex(rawMsgData.size)}")

        // 1. записываем посылку
        val cmdSendMessage = ModbusCommand.SET_MESSAGE
        val requestSendMessage = modbusInstance.getRequestWriteMulBytes(1, Constants.MB_DATA_VALUE,rawMsgData)
        addCommandQueue(cmdSendMessage, requestSendMessage)

        // 2. устанавливаем размер
        val cmdSetMessageSize = ModbusCommand.SET_MESSAGE_SIZE
        // Writes the byte count of the whole frame returned by getByteArray, not of the text
        // alone.
        val requestSetMessageSize =  modbusInstance.getRequestWrite1byte(1, Constants.MB_DATA_LENGTH, rawMsgData.size.toShort())
        addCommandQueue(cmdSetMessageSize, requestSetMessageSize)

        // 3. устанавливаем функ код 3
        val cmdSetMessageFun = ModbusCommand.SET_FUN_CODE
        val requestSetMessageFun = modbusInstance.getRequestWrite1byte(1, 0xc8, 0x03)
        addCommandQueue(cmdSetMessageFun, requestSetMessageFun)

        processCommandQueue()

        // Listed as outgoing at once, without waiting for any of the three replies.
        _messages.value = ArrayList(_messages.value + CrossMessage(message,CrossMessageType.OUTGOING))
    }

    /**
     * Starts the inbound-message chain with two queued steps: setting function code 2 and reading
     * the message length. The LOAD_MESSAGE_SIZE reply then sends the buffer read itself, and the
     * LOAD_MESSAGE_FROM_BUF reply yields the text. A length of 0 ends the chain there.
     */
    fun getMessage() {
        // 1 Перепишем функциональный код на =2
        val cmdLoadMessageCode = ModbusCommand.LOAD_MESSAGE
        val requestLoadMessage = modbusInstance.getRequestWrite1byte(1, 0xC8, 0x02)
        addCommandQueue(cmdLoadMessageCode, requestLoadMessage)
        // 2. Читаем размер посылки
        val cmdMessageLen = ModbusCommand.LOAD_MESSAGE_SIZE
        val requestMessageLen = modbusInstance.getRequest(1, 3, Constants.MB_DATA_LENGTH, 1)
        addCommandQueue(cmdMessageLen, requestMessageLen)
        processCommandQueue()
    }

    /**
     * Writes one frame on the IO dispatcher and does nothing when btSocket is null or not
     * connected. A failed write only raises the error message; the socket is not closed here.
     */
    private fun sendCmd(cmd: ByteArray){
        val socket = btSocket
        if (socket != null) {
            if (socket.isConnected) {
                viewModelScope.launch(Dispatchers.IO) {
                    _progress.value = true
                    try {
                        socket.outputStream.write(cmd)
                        addLog(">",cmd.toHex(cmd.size))
                        Timber.d("command sent: ${cmd.toHex(cmd.size)}")
                        _progress.value = false
                    } catch (e: Exception) {
                        _progress.value = false
                        Timber.d("Error: ${e.message}!")
                        setErrorMessage("Не удалось отправить команду!")
                    }
                }
            }
        }
    }

    /**
     * Clearing the terminal and both queues first keeps expectations left over from an earlier
     * link from being paired with replies on the new one. The work runs on IO because connect()
     * and read() block; after a successful connect, the same coroutine stays in the read loop
     * until the stream fails.
     */
    fun connect(btDevice: BluetoothDevice){
        incomingList.clear()
        commands.clear()
        cmdQueue.clear()
        _incoming.value = arrayListOf()
        _progress.value = true
        viewModelScope.launch(Dispatchers.IO) {
            val btUUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            try {
                // Discovery is cancelled first, since an ongoing scan slows Bluetooth connections.
                BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
                btSocket = btDevice.createRfcommSocketToServiceRecord(btUUID)
                btSocket?.let {
                    it.connect()
                    if (it.isConnected) {
                        _connectedBluetooth.value = true
                        Timber.d("Connected to ${btDevice.address}")
                        _progress.value = false
                        // One buffer is reused for every read, so only the first bytes entries of
                        // each read are new; inData is the trimmed copy of them.
                        val buffer: ByteArray = ByteArray(1024)
                        val inputStream = it.inputStream
                        var bytes: Int
                        while (true) {
                            // read blocks until data arrives. The IOException raised when the link
                            // drops or disconnect closes the socket ends the loop.
                            bytes = try {
                                inputStream.read(buffer)
                            } catch (e: IOException) {
                                Timber.d("Input stream was disconnected")
                                break
                            }
                            val hexString = buffer.toHex(bytes)
                            Timber.d("BluetoothData: $hexString")
                            val inData = buffer.copyOf(min(buffer.size, bytes))
                            val res = modbusInstance.getResponse(inData)
                            Timber.d("Modbus: ${res.toHex(bytes)}")
                            if (bytes > 0){
                                addLog("<",inData.toHex(bytes))
                            }
                            // Each chunk is taken as the reply to the oldest pending command, so
                            // the pairing relies on one reply arriving per read.
                            val command = commands.poll()
                            command?.let { ic ->
                                when (ic) {
                                    ModbusCommand.VERSION -> {
                                        val version = modbusInstance.getResponse(buffer)
                                        if (version.size == 2) {
                                            incomingList.add("<< Version: ${version[0]}.${version[1]}")
                                        } else {
                                            incomingList.add("<< Version: ${version.toHex(version.size)}")
                                        }
                                    }
                                    ModbusCommand.SN -> {
                                        val sn = modbusInstance.getResponse(buffer)
                                        incomingList.add("<< Serial number: ${sn.toHex(sn.size)}")
                                    }
                                    ModbusCommand.GPS -> {
                                        incomingList.add("<< $hexString [$ic]")
                                    }
                                    ModbusCommand.GPS_AUTO -> {
                                        incomingList.add("<< $hexString [$ic]")
                                        // Waits COMMAND_DELAY on the main thread before asking for
                                        // the length; getDataLength(true) tags the request
                                        // DATA_LENGTH_AUTO so that the chain continues.
                                        viewModelScope.launch(Dispatchers.Main){
                                            delay(Constants.COMMAND_DELAY)
                                            getDataLength(true)
                                        }
                                    }
                                    ModbusCommand.DATA_LENGTH -> {
                                        val dataLen = modbusInstance.getResponse(buffer)
                                        if (dataLen.size == 2) {
                                            // The register is read big-endian and masked to stay
                                            // unsigned: bytes 0x01 and 0x2C give 1*256 + 44 = 300,
                                            // and a byte 0x96 counts as 150, not -106.
                                            val len = (dataLen[0].toInt() and 0xFF) * 256 + (dataLen[1].toInt() and 0xFF)
                                            incomingList.add("<< Data length: $len")
                                            _dataLen.value = len
                                        } else {
                                            incomingList.add("<< Data length: ${dataLen.toHex(dataLen.size)}")
                                        }
                                    }
                                    ModbusCommand.DATA_LENGTH_AUTO -> {
                                        val dataLen = modbusInstance.getResponse(buffer)
                                        if (dataLen.size == 2) {
                                            val len = (dataLen[0].toInt() and 0xFF) * 256 + (dataLen[1].toInt() and 0xFF)
                                            incomingList.add("<< Data length: $len")
                                            _dataLen.value = len
                                            // Only a two-byte reply continues the chain to
                                            // getDataValue; any other length stops the GPS chain
                                            // here.
                                            viewModelScope.launch(Dispatchers.Main){
                                                delay(Constants.COMMAND_DELAY)
                                                getDataValue()
                                            }
                                        } else {
                                            incomingList.add("<< Data length: ${dataLen.toHex(dataLen.size)}")
                                        }
                                    }
                                    // The reply holds NMEA text. A GGA sentence yields a position;
                                    // any other parsed type returns null and reaches the error
                                    // message below, and parser exceptions are sorted by type in
                                    // the catch.
                                    ModbusCommand.DATA_VALUE -> {
                                        val data = modbusInstance.getResponse(buffer)
                                        incomingList.add("<< ${String(data,Charsets.US_ASCII)} [$ic]")
                                        Timber.d("Device location NMEA: ${String(data,Charsets.US_ASCII)}")
                                        try {
                                            val deviceLocation = convertNmeaToLocation(String(data,Charsets.US_ASCII).trim())
                                            deviceLocation?.let {
                                                // A parsed position moves both the device marker and
                                                // the map center, and is saved in preferences as
                                                // Float values.
                                                _geoPointCross.value = deviceLocation
                                                _geoPointMapCenter.value = deviceLocation
                                                app.sysPrefs.lastLat = deviceLocation.position.latitude.toFloat()
                                                app.sysPrefs.lastLon = deviceLocation.position.longitude.toFloat()
                                                if (app.sysPrefs.broadcastGps){
                                                    viewModelScope.launch(Dispatchers.Main){
                                                        delay(Constants.COMMAND_DELAY)
                                                        // Sent in the same text format that the
                                                        // LOAD_MESSAGE_FROM_BUF branch parses; for example,
                                                        // initials AB at 55.75, 37.61 gives @AB|55.75|37.61.
                                                        sendMessage("@${app.sysPrefs.userInitials}|${deviceLocation.position.latitude}|${deviceLocation.position.longitude}")
                                                    }
                                                }
                                            } ?: setErrorMessage("Ошибка при получении координат, формат координат не соответствует GNGGA")
                                        } catch (e: Exception){
                                            when (e) {
                                                is DataNotAvailableException -> setErrorMessage("Не удалось получить координаты. Возможно устройство не подключено к спутникам.")
                                                is UnsupportedSentenceException -> {
                                                    setErrorMessage("Ошибка при получении координат, формат координат не соответствует шаблону, и/или не поодерживается: ${e.message}")
                                                    e.printStackTrace()
                                                }
                                                is IllegalStateException -> {
                                                    setErrorMessage("Ошибка при парсинге данных со спутника: ${e.message}")
                                                    e.printStackTrace()
                                                }
                                                else -> {
                                                    setErrorMessage("Ошибка при получении координат: ${e.message}")
                                                    e.printStackTrace()
                                                }
                                            }
                                        }
                                    }
                                    ModbusCommand.NET_ID -> {
                                        val data = modbusInstance.getResponse(buffer)
                                        // BigInteger reads the bytes as signed big-endian, so 0x00
                                        // 0x05 shows as 5 and 0xFF 0xFF shows as -1.
                                        incomingList.add("<< Net ID: ${BigInteger(data).toInt()}")
                                    }
                                    ModbusCommand.PASS_INDEX -> {
                                        val data = modbusInstance.getResponse(buffer)
                                        incomingList.add("<< Pass index: ${BigInteger(data).toInt()}")
                                    }
                                    ModbusCommand.FREQUENCY_INDEX -> {
                                        val data = modbusInstance.getResponse(buffer)
                                        incomingList.add("<< Frequency index: ${BigInteger(data).toInt()}")
                                    }
                                    ModbusCommand.SET_MESSAGE_SIZE -> {
                                        val res = modbusInstance.getResponse(buffer)
                                        incomingList.add("<< Set message size response: ${res.toHex(res.size)} [$ic]")
                                    }
                                    ModbusCommand.SET_MESSAGE -> {
                                        val res = modbusInstance.getResponse(buffer)
                                        incomingList.add("<< Set message response: ${res.toHex(res.size)} [$ic]")
                                    }
                                    // Shown as the raw chunk in hex, without calling getResponse.
                                    ModbusCommand.SET_FUN_CODE -> {
                                        incomingList.add("<< Set fun code response: $hexString [$ic]")
                                    }
                                    // Last step of the inbound chain: the buffer contents, read
                                    // using the length from LOAD_MESSAGE_SIZE.
                                    ModbusCommand.LOAD_MESSAGE_FROM_BUF -> {
                                        val res = modbusInstance.getResponse(buffer)
                                        Timber.d("MSG_IN stage3 raw message: ${res.toHex(res.size)}")
                                        incomingList.add("<< $ Load msg from buf response : ${res.toHex(res.size)} [$ic]")

                                        // 8 служебных байт в начале и 2 байта CRC в конце
                                        if (res.size > 10){
                                            // Example: a 15-byte reply gives messageSize 5, copied
                                            // from indexes 8 to 12, since copyInto's end index 13
                                            // is exclusive. A reply of 10 bytes or fewer carries
                                            // no text and is only logged.
                                            val messageSize = res.size - 10
                                            val messagePayload = ByteArray(messageSize)
                                            res.copyInto(messagePayload,0,8,res.size - 2)
                                            Timber.d("MSG_IN stage3 payload: ${messagePayload.toHex(messagePayload.size)} size: ${messagePayload.size}")
                                            val inMsg = String(messagePayload,Charsets.UTF_8)
                                            _messages.value = ArrayList(_messages.value + CrossMessage(inMsg,CrossMessageType.INCOMING))

                                            // Messages starting with @ are position reports; they
                                            // also appear in the message list above as plain text.
                                            if (inMsg.startsWith("@")){
                                                Timber.d("Got special message")
                                                val parts = inMsg.split("|")
                                                // Exactly three fields are required: @AB|55.75|37.61
                                                // gives the id AB. A fourth | anywhere makes four
                                                // parts, and the report is dropped.
                                                if (parts.size == 3){
                                                    val userId = parts[0].drop(1)
                                                    val latStr = parts[1]
                                                    val lonStr = parts[2]
                                                    try {
                                                        val lat = latStr.toDouble()
                                                        val lon = lonStr.toDouble()
                                                        val point = Point(lat,lon)
                                                        val time = Date().time
                                                        // Stamped with the phone's current time, because the
                                                        // report carries none.
                                                        val location = Location(point,null,null,null,null,null,time,0)
                                                        // The previous entry's marker is carried over, so
                                                        // the peer's existing marker object is kept rather
                                                        // than lost.
                                                        team[userId] = TeamLocation(userId,location).also { it.marker = team[userId]?.marker }
                                                        doRefreshTeam()
                                                    } catch (e: Exception){
                                                        Timber.d("Error parsing coordinates: $e")
                                                    }
                                                } else {
                                                    Timber.d("Error parsing coordinates: wrong size")
                                                }
                                            }

                                        } else {
                                            Timber.d("MSG_IN stage1 message size (${res.size}) too small")
                                        }
                                    }
                                    // Second step of the inbound chain. A positive length makes
                                    // this branch send the buffer read directly, outside cmdQueue;
                                    // for example, 7 bytes gives 7/2 + 7%2 = 4 registers. A length
                                    // of 0 sends nothing.
                                    ModbusCommand.LOAD_MESSAGE_SIZE -> {
                                        val loadMessageSize = modbusInstance.getResponse(buffer)
                                        if (loadMessageSize.size == 2) {
                                            // регистр - беззнаковое 16-битное число
                                            val len = (loadMessageSize[0].toInt() and 0xFF) * 256 + (loadMessageSize[1].toInt() and 0xFF)
                                            incomingList.add("<< Message length: $len")
                                            if (len > 0) {
                                                Timber.d("MSG_IN stage2 length = $len")
                                                val cmdLoadMessageLen = modbusInstance.getRequest(1, 3, Constants.MB_DATA_VALUE, (len / 2 + (len % 2)).toShort())
                                                addCommand(ModbusCommand.LOAD_MESSAGE_FROM_BUF, cmdLoadMessageLen)
                                                sendCmd(cmdLoadMessageLen)
                                            } else {
                                                Timber.d("MSG_IN stage2 length = 0")
                                            }

                                        } else {
                                            incomingList.add("<< Message length: ${loadMessageSize.toHex(loadMessageSize.size)}")
                                        }
                                    }
                                    ModbusCommand.LOAD_MESSAGE -> {
                                        val res = modbusInstance.getResponse(buffer)
                                        Timber.d("MSG_IN stage1 raw response: ${res.toHex(res.size)}")
                                        incomingList.add("<< Load message response: ${res.toHex(res.size)} [$ic]")
                                    }
                                }
                            } ?: run {
                                incomingList.add("<< $hexString [?]")
                            }
                            // Runs after every chunk, matched or not; this is what moves cmdQueue
                            // forward one step per reply.
                            processCommandQueue()
                            _incoming.value = ArrayList(incomingList)
                        }
                        // When the link drops rather than disconnect() closing it, the socket
                        // is closed here and the connected flag cleared, so the device list
                        // shows again.
                        if (btSocket === it) {
                            btSocket = null
                            _connectedBluetooth.value = false
                            it.close()
                        }
                    } else{
                        // Reached when connect() returns without throwing but the socket reports
                        // that it is not connected.
                        btSocket = null
                        _connectedBluetooth.value = false
                        Timber.d("Error: failed to connect!")
                        _progress.value = false
                        setErrorMessage("Не удалось подключиться к устройству!")
                    }
                } ?: run {
                    // Reached only if createRfcommSocketToServiceRecord returned null.
                    _connectedBluetooth.value = false
                    Timber.d("Error: failed to connect!")
                    _progress.value = false
                    setErrorMessage("Не удалось подключиться к устройству!")
                }
            } catch (e: Exception) {
                Timber.d("Error: $e ${e.message}")
                // Only an IOException, such as a failed connect(), resets the socket and the
                // flags; other exception types only post their text.
                when (e) {
                    is IOException -> {
                        // runCatching is used because close may itself throw on a socket that
                        // never connected.
                        runCatching { btSocket?.close() }
                        btSocket = null
                        _connectedBluetooth.value = false
                        _progress.value = false
                        setErrorMessage("Не удалось подключиться к устройству!")
                    }
                    else -> setErrorMessage("Ошибка:\n$e\n${e.message}")
                }
            }
        }
    }

    /**
     * Closing the socket makes the blocked read in connect throw and end its loop. Because
     * btSocket is null here, that loop's own cleanup is skipped. The connected flag is cleared
     * even when no socket was open.
     */
    fun disconnect(){
        btSocket?.let {
            it.close()
            btSocket = null
            Timber.d("Disconnected")
            setSuccessMessage("Подключение разорвано")
        }
        _connectedBluetooth.value = false
    }

    /**
     * Asks MapKit for one phone position. The lookingForLocation flag turns repeated calls into
     * no-ops until a callback arrives.
     */
    fun getCurrentLocation(){
        if (_lookingForLocation.value) {
            Timber.d("Location: Already looking for location")
            return
        }
        Timber.d("Location: Request location update")
        _lookingForLocation.value = true
        locationManager.requestSingleUpdate(object : LocationListener{
            override fun onLocationUpdated(location: Location) {
                _lookingForLocation.value = false
                Timber.d("Location: updated = ${location.position.latitude} ${location.position.longitude}")
                setSuccessMessage("Получены координаты ${location.position.latitude} ${location.position.longitude}")
                _geoPointAndroid.value = location
                _geoPointMapCenter.value = location
            }

            // A status change also ends the search, so the next call can start a new request even
            // though no position came.
            override fun onLocationStatusUpdated(locationStatus: LocationStatus) {
                _lookingForLocation.value = false
                Timber.d("Location: status updated = $locationStatus")
            }
        })
    }

    /**
     * Parses one NMEA sentence. Only GGA gives a Location; any other supported type returns null.
     * Unknown sentences and missing fields raise the library's exceptions, which the DATA_VALUE
     * branch catches and turns into messages.
     */
    private fun convertNmeaToLocation(nmeaString: String): Location? {
        val sentence: Sentence = sentenceFactory.createParser(nmeaString)
        when (sentence) {
            is GGASentence -> {
                val latitude: Double = sentence.position.latitude
                val longitude: Double = sentence.position.longitude
                val altitude: Double = sentence.altitude
                val time: Long = sentence.time.milliseconds
                val accuracy: Double = sentence.horizontalDOP

                Timber.d("Device location updated, latitude : $latitude, longitude : $longitude")
                return Location(Point(latitude,longitude), accuracy,altitude,null,null,null,time,0)
            }

            else -> {
                // Не поддерживаемый тип предложения
            }
        }
        return null
    }

    /**
     * The list is reset to null first, so assigning the bonded set afterwards counts as a change
     * even when it equals the last one. Without the Bluetooth permission nothing is touched;
     * without an adapter the list stays null.
     */
    fun refreshDeviceList() {
        if (_grantedBluetooth.value){
            _pairedDevices.value = null
            val pairedDevices: Set<BluetoothDevice>? = BluetoothAdapter.getDefaultAdapter()?.bondedDevices
            pairedDevices?.let { _pairedDevices.value = it }
        }
    }

    fun checkDevMode(){
        _devMode.value = app.sysPrefs.devMode
    }

    /**
     * Turns dev mode on in both the flow and preferences; nothing here turns it off.
     */
    fun setDevMode() {
        _devMode.value = true
        app.sysPrefs.devMode = true
    }

    fun setAppPage(value: AppPage) {
        _appPage.value = value
    }

    /**
     * Saves on IO and then reloads the whole list, so waypoints reflects the database including
     * the new entry.
     */
    fun saveWaypoint(waypoint: Waypoint) {
        viewModelScope.launch(Dispatchers.IO) {
            app.database()?.storageDao()?.save(waypoint)
            loadWaypoints()
        }
    }

    /**
     * The list is emptied at once and filled when the IO query returns; if database() or the DAO
     * is null, it stays empty.
     */
    fun loadWaypoints() {
        _waypoints.value = arrayListOf()
        viewModelScope.launch(Dispatchers.IO) {
            app.database()?.storageDao()?.getAll()?.let{
                _waypoints.value = it
            }
        }
    }

    /**
     * Like getPassIndex and getFrequencyIndex, this reads one register and relies on the read-loop
     * branch of the same name to show the reply as a signed number.
     */
    fun getNetIdIndex() {
        val cmd = modbusInstance.getRequest(1, 3, Constants.NET_ID, 1)
        addCommand(ModbusCommand.NET_ID, cmd)
        sendCmd(cmd)
    }

    fun getPassIndex() {
        val cmd = modbusInstance.getRequest(1, 3, Constants.PASS_INDEX, 1)
        addCommand(ModbusCommand.PASS_INDEX, cmd)
        sendCmd(cmd)
    }

    fun getFrequencyIndex() {
        val cmd = modbusInstance.getRequest(1, 3, Constants.FREQUENCY_INDEX, 1)
        addCommand(ModbusCommand.FREQUENCY_INDEX, cmd)
        sendCmd(cmd)
    }

    /**
     * Runs the same three-step send as sendMessage, but with net id 1 and the fixed payload bytes
     * '1', '2', '3' instead of user text.
     */
    fun testMessageBroadcast() {

        val rawMsgData = SMS(1,0,0,0,byteArrayOf('1'.code.toByte(),'2'.code.toByte(),'3'.code.toByte())).getByteArray()
        Timber.d("Outgoing test message: ${rawMsgData.toHex(rawMsgData.size)}")

        // 1. записываем посылку
        val cmdSendMessage = ModbusCommand.SET_MESSAGE
        val requestSendMessage = modbusInstance.getRequestWriteMulBytes(1, Constants.MB_DATA_VALUE,rawMsgData)
        addCommandQueue(cmdSendMessage, requestSendMessage)

        // 2. устанавливаем размер
        val cmdSetMessageSize = ModbusCommand.SET_MESSAGE_SIZE
        val requestSetMessageSize =  modbusInstance.getRequestWrite1byte(1, Constants.MB_DATA_LENGTH, rawMsgData.size.toShort())
        addCommandQueue(cmdSetMessageSize, requestSetMessageSize)

        // 3. устанавливаем функ код 3
        val cmdSetMessageFun = ModbusCommand.SET_FUN_CODE
        val requestSetMessageFun = modbusInstance.getRequestWrite1byte(1, 0xc8, 0x03)
        addCommandQueue(cmdSetMessageFun, requestSetMessageFun)

        processCommandQueue()

        _messages.value = ArrayList(_messages.value + CrossMessage("[Broadcast test] 123",CrossMessageType.OUTGOING))
    }

    /**
     * Shares the whole frame log as plain text through the system chooser; it needs a live
     * activity because it starts one.
     */
    fun shareLog(activity: ComponentActivity) {
        val text = log.joinToString("\n")

        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(share, "Отправить лог"))
    }

}
