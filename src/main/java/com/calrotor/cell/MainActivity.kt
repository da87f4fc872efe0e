/*
 * Hosts the app's Compose UI for a Bluetooth-connected device together with a Yandex MapKit map.
 * onCreate initializes MapKit, renders four vector drawables into marker image providers and a
 * shared icon style, then hands the UI to MainActivityRoot. The lifecycle callbacks forward start
 * and stop to MapKit, and on resume they refresh the device list while no device is connected.
 * DeviceOps builds the scaffold with its drawer and bars and switches the page body from the view
 * model's appPage flow, while DeviceList asks for permissions and lists paired devices. On the map
 * page, flows from MainViewModel drive camera moves and markers, and a tap on a placemark whose
 * userData is a Waypoint or TeamLocation opens a window after a short delay.
 */
package com.calrotor.cell

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.BottomAppBar
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.calrotor.cell.db.Waypoint
import com.calrotor.cell.ui.maps.ExtDialog
import com.calrotor.cell.ui.maps.ExtDialogResult
import com.calrotor.cell.ui.maps.PageOfflineMaps
import com.calrotor.cell.ui.messages.PageMessages
import com.calrotor.cell.ui.settings.PageSettings
import com.calrotor.cell.ui.terminal.PageTerminal
import com.calrotor.cell.ui.theme.UPrimary
import com.calrotor.cell.ui.theme.UraganCellTheme
import com.calrotor.cell.ui.theme.components.ErrorCard
import com.calrotor.cell.ui.theme.components.UButton
import com.calrotor.cell.ui.waypoints.PageWaypoints
import com.calrotor.cell.ui.waypoints.WaypointDialog
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.layers.ObjectEvent
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.user_location.UserLocationObjectListener
import com.yandex.mapkit.user_location.UserLocationView
import com.yandex.runtime.image.ImageProvider
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The activity also implements the MapKit user-location and placemark-tap listener interfaces; the
 * user-location callbacks only log, and taps are dispatched by the type of the tapped object's
 * userData.
 */
class MainActivity: ComponentActivity(),  UserLocationObjectListener, MapObjectTapListener {

    /**
     * Resolved on first use from the application singleton, so it is first touched when onCreate
     * builds the marker bitmaps.
     */
    private val app: UraganApplication by lazy { UraganApplication.instance }

    /**
     * Activity-scoped view model shared by every page and composable here; it survives
     * configuration changes while this activity's UI is rebuilt.
     */
    internal val viewModel by viewModels<MainViewModel>()

    /**
     * Assigned in onCreate before setContent, so the map composables can read these without
     * checks; reading one earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var imageProviderCross: ImageProvider
    internal lateinit var imageProviderAndroid: ImageProvider
    internal lateinit var imageProviderWaypoint: ImageProvider
    internal lateinit var imageProviderTeam: ImageProvider
    
    internal lateinit var iconStyle: IconStyle

    /**
     * Each placemark is created by the first non-null location from its flow and is only moved
     * after that; null means no placemark has been added yet.
     */
    internal var markerCross: PlacemarkMapObject? = null
    internal var markerAndroid: PlacemarkMapObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapKit has to be initialized before any MapView is created, which happens later when the
        // map page composes.
        MapKitFactory.initialize(this)

        // Each drawable is rasterized at its intrinsic size by the helper below; a missing
        // resource throws from its !! before any UI is set.
        imageProviderCross = ImageProvider.fromBitmap(getBitmapFromVectorDrawable(app, R.drawable.ic_pin_cur))
        imageProviderAndroid = ImageProvider.fromBitmap(getBitmapFromVectorDrawable(app, R.drawable.ic_android))
        imageProviderWaypoint = ImageProvider.fromBitmap(getBitmapFromVectorDrawable(app, R.drawable.ic_hand))
        imageProviderTeam = ImageProvider.fromBitmap(getBitmapFromVectorDrawable(app, R.drawable.ic_base))

        // The anchor (0.5, 1.0) puts the bottom centre of the icon on the geographic point, so a
        // pin's tip marks the spot; scale 1.2 enlarges every marker by 20 percent, and
        // setFlat(false) keeps icons facing the screen rather than lying on the map plane.
        iconStyle = IconStyle().setFlat(false).setScale(1.2f).setAnchor(PointF(0.5f, 1.0f))

        setContent {
            UraganCellTheme {
                // The connection flag decides the root screen, under the view model's messages
                // and progress.
                MainActivityRoot(this).invoke()
            }
        }

        // Shown on every onCreate, so it appears again whenever the activity is recreated, for
        // example after rotation.
        if (UraganApplication.instance.isEmulator()){
            Toasty.info(this, "Обнаружен запуск в эмуляторе!\nПриложение работает в отладочном режиме, без доступа к Bluetooth.").show()
        }

    }

    override fun onStart() {
        super.onStart()
        // MapKit needs onStart and onStop forwarded from the activity lifecycle; without them map
        // rendering and location updates would not start and stop with the screen.
        MapKitFactory.getInstance().onStart()
    }

    override fun onStop() {
        super.onStop()
        MapKitFactory.getInstance().onStop()
    }

    /**
     * Runs on first display and after returning from system settings or permission screens, so a
     * device paired meanwhile shows up; when a device is already connected the list is left as it
     * is.
     */
    override fun onResume() {
        super.onResume()
        // Если устройство не подключено - обновляем список доступных устройств
        if (!viewModel.connectedBluetooth.value) viewModel.refreshDeviceList()
    }

    // преобразование Vector Drawable в Bitmap для маркеров на карте
    private fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap {
        // getDrawable returns null for an unknown resource id, which the !! turns into a
        // NullPointerException.
        val drawable = ContextCompat.getDrawable(context, drawableId)!!

        // Intrinsic width and height are in pixels for the current density; a drawable reporting
        // -1 or 0 makes createBitmap throw IllegalArgumentException. ARGB_8888 keeps the
        // transparent area around the icon.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // A drawable draws into its bounds, which start empty; setting them to the canvas size
        // makes the icon fill the bitmap exactly instead of leaving it transparent.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    // Общая верхняя панель для контента - видимость задается через state
    @Composable
    fun TopBar(scaffoldState: ScaffoldState, state: MutableState<Boolean>) {
        // The scope belongs to this composable, so a drawer open launched from the menu icon is
        // cancelled if the bar leaves composition.
        val coroutineScope = rememberCoroutineScope()

        // An offset of -it starts and ends the bar one full bar height above its place, so it
        // slides in from and out to the top edge as the caller's state flips.
        AnimatedVisibility(
            visible = state.value,
            enter = slideInVertically(initialOffsetY = { -it }),
            exit = slideOutVertically(targetOffsetY = { -it })
        ) {
            TopAppBar(
                title = { Text(text = stringResource(id = R.string.app_name)) },
                navigationIcon = {
                    IconButton(onClick = { coroutineScope.launch { scaffoldState.drawerState.open() } }) {
                        Icon(Icons.Filled.Menu, contentDescription = null)
                    }
                }
            )
        }
    }

    // Нижняя панель для контента
    @Composable
    fun BottomBar(state: MutableState<Boolean>) {
        // Mirrors TopBar with a positive offset, so this bar slides in from and out to the bottom
        // edge; it shows the version string from the application.
        AnimatedVisibility(
            visible = state.value,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it })
        ) {
            BottomAppBar {
                Text(text = app.getVersion(), modifier = Modifier.padding(horizontal = 16.dp))
            }
        }
    }

    // Элементы навигации в Drawer
    @Composable
    fun DrawerContent(scaffoldState: ScaffoldState) {
        val coroutineScope = rememberCoroutineScope()
        val scrollState = rememberScrollState()
        // Collected as Compose state, so the developer menu entry and the version-tap behaviour
        // update as soon as setDevMode changes the flow.
        val devMode = viewModel.devMode.collectAsState()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Top),
            horizontalAlignment = Alignment.Start
        ) {
            // верхняя часть панели - лого и версия
            Column(modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Top),
                horizontalAlignment = Alignment.CenterHorizontally) {

                Image(painter = painterResource(id = R.mipmap.ic_launcher_round),
                    contentDescription = null,
                    Modifier.size(72.dp),
                    contentScale = ContentScale.Fit)

                Text(text = stringResource(id = R.string.app_name), style = MaterialTheme.typography.h6)
                Text(text = app.getVersion(),
                    style = MaterialTheme.typography.subtitle2,
                    modifier = Modifier.clickable {
                        // Counts taps on the version text: while devClick is below 4 each tap adds
                        // one, and the tap that finds it at 4 calls setDevMode; starting from 0
                        // that is the fifth tap. Once dev mode is on, taps only show a notice.
                        if (devMode.value){
                            app.showInfo(this@MainActivity, "Вы уже разработчик")
                        }else{
                            if (viewModel.devClick < 4){
                                viewModel.devClick++
                            }else{
                                viewModel.setDevMode()
                                app.showSuccess(this@MainActivity, "Вы стали разработчиком")
                            }
                        }
                    })
            }

            // The selected-item highlight follows appPage, so a page switch made anywhere moves
            // the highlight too.
            val appPage = viewModel.appPage.collectAsState()

            // меню навигации
            if (devMode.value) {
                // Each menu item launches the drawer close and then sets the page; the close
                // animates in the coroutine while the page change shows on the next recomposition.
                // The terminal entry is composed only in developer mode.
                UButton(text = "Терминал",
                    selected = (appPage.value == AppPage.TERMINAL),
                    modifier = Modifier.fillMaxWidth()) {
                    coroutineScope.launch { scaffoldState.drawerState.close() }
                    viewModel.setAppPage(AppPage.TERMINAL)
                }
                MenuItemHint(text = "режим разработчика")
            }

            UButton(text = "Онлайн карта",
                selected = (appPage.value == AppPage.ONLINE_MAP),
                modifier = Modifier.fillMaxWidth()) {
                coroutineScope.launch { scaffoldState.drawerState.close() }
                viewModel.setAppPage(AppPage.ONLINE_MAP)
            }
            MenuItemHint(text = "для использования карт в местах с доступной связью")

            UButton(text = "Сохраненные точки",
                selected = (appPage.value == AppPage.WAYPOINTS),
                modifier = Modifier.fillMaxWidth()) {
                coroutineScope.launch { scaffoldState.drawerState.close() }
                viewModel.setAppPage(AppPage.WAYPOINTS)
            }
            MenuItemHint(text = "просмотр и редактирование списка сохраненных точек")

            UButton(text = "Сообщения",
                selected = (appPage.value == AppPage.MESSAGES),
                modifier = Modifier.fillMaxWidth()) {
                coroutineScope.launch { scaffoldState.drawerState.close() }
                viewModel.setAppPage(AppPage.MESSAGES)
            }
            MenuItemHint(text = "отправка сообщений через устройство")

            UButton(text = "Настройки",
                selected = (appPage.value == AppPage.SETTINGS),
                modifier = Modifier.fillMaxWidth()) {
                coroutineScope.launch { scaffoldState.drawerState.close() }
                viewModel.setAppPage(AppPage.SETTINGS)
            }
            MenuItemHint(text = "изменение параметров работы")

            // Runs disconnect inside the drawer's coroutine scope and, unlike the other items,
            // neither closes the drawer nor sets a page; what the screen shows afterwards follows
            // from the view model's state.
            UButton(text = "Отключение",
                modifier = Modifier.fillMaxWidth()) {
                coroutineScope.launch { viewModel.disconnect() }
            }
            MenuItemHint(text = "завершение работы с устройством")

        }
    }

    /**
     * Caption under each drawer button; its bottom padding adds to the column's 8 dp spacing to
     * separate one item from the next.
     */
    @Composable
    fun MenuItemHint(text: String) {
        Text(text = text,
            style = MaterialTheme.typography.caption,
            modifier = Modifier.padding(bottom = 8.dp)
        )
    }

    /**
     * Screen for a connected device: a scaffold whose bars, drawer and page body are driven by
     * local state plus the view model's appPage flow.
     */
    @Composable
    fun DeviceOps() {

        val scaffoldState = rememberScaffoldState()
        // Both bars start visible; nothing in this class changes these states, they are only
        // passed to the bars, which read them.
        val topState = remember { mutableStateOf(true) }
        val bottomState = remember { mutableStateOf(true) }
        // Starts false so an edge swipe cannot open the drawer; it turns true only while the
        // drawer is open, which lets a swipe close it.
        val drawerGestureState = remember { mutableStateOf(false) }

        val appPage = viewModel.appPage.collectAsState()

        // жесты Drawer включены только пока он открыт
        LaunchedEffect("drawerState"){
            // snapshotFlow emits whenever drawerState.isOpen changes; the constant key starts this
            // collector once and keeps it running until DeviceOps leaves composition.
            snapshotFlow { scaffoldState.drawerState.isOpen }.collect { drawerGestureState.value = it }
        }

        Scaffold(
            scaffoldState = scaffoldState,
            topBar = { TopBar(scaffoldState, topState) },
            bottomBar = { BottomBar(bottomState) },
            floatingActionButton = {
                if (appPage.value == AppPage.ONLINE_MAP) {
                    // The location button is composed only on the online map page; getGPS(true) is
                    // the same request the extended dialog's cross choice makes.
                    FloatingActionButton(onClick = { viewModel.getGPS(true) }, backgroundColor = UPrimary) {
                        Icon(Icons.Filled.LocationOn, contentDescription = null)
                    }
                }
            },
            isFloatingActionButtonDocked = true,
            drawerContent = { DrawerContent(scaffoldState) },
            drawerGesturesEnabled = drawerGestureState.value
        ) { pv ->
            Column(modifier = Modifier
                .padding(pv)
                .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {

                // Any page value without a branch here leaves the body empty under the bars.
                when(appPage.value){
                    AppPage.TERMINAL -> PageTerminal(viewModel)
                    AppPage.ONLINE_MAP -> PageOnlineMaps()
                    AppPage.OFFLINE_MAP -> PageOfflineMaps()
                    AppPage.MESSAGES -> PageMessages(viewModel)
                    AppPage.WAYPOINTS -> PageWaypoints(viewModel)
                    AppPage.SETTINGS -> PageSettings(viewModel)
                    else -> {}
                }
            }

        }
    }

    /**
     * Map page: the map fills a box, with a menu button over its top-right corner and two dialogs
     * opened by local flags.
     */
    @Composable
    private fun PageOnlineMaps() {

        var showExtDialog by remember { mutableStateOf(false) }
        var showSaveDialog by remember { mutableStateOf(false)}
        // Holds the waypoint prepared from the chosen position; each save choice replaces it with
        // a fresh Waypoint, so nothing from an earlier dialog carries over.
        var waypoint by remember { mutableStateOf(Waypoint()) }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

            YandexMaps()

            FloatingActionButton(onClick = { showExtDialog = true },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp),
                backgroundColor = UPrimary,
                content = { Icon(Icons.Filled.MoreVert, contentDescription = null) }
            )

            // The dialog closes on any result; only a confirmed result saves, and it saves the
            // waypoint object currently held in state.
            if(showSaveDialog){
                WaypointDialog(waypoint) { saveRes ->
                    showSaveDialog = false
                    if (saveRes.confirmSave) viewModel.saveWaypoint(waypoint)
                }
            }

            // A choice closes ExtDialog first and then acts: the two LOCATION choices request a
            // fix for the cross or for the phone, and the two SAVE choices copy the matching
            // marker's last known position into a new Waypoint and open the save dialog.
            if (showExtDialog) {
                ExtDialog(viewModel) { res ->
                    showExtDialog = false
                    when(res){
                        ExtDialogResult.LOCATION_CROSS -> viewModel.getGPS(true)
                        ExtDialogResult.LOCATION_ANDROID -> viewModel.getCurrentLocation()
                        ExtDialogResult.SAVE_CROSS -> {
                            // If the cross has never reported a position the flow value is null
                            // and an error toast is shown instead of the save dialog; only
                            // latitude and longitude are filled, other fields keep Waypoint
                            // defaults.
                            if (viewModel.geoPointCross.value != null){
                                val geoPoint = viewModel.geoPointCross.value!!
                                waypoint = Waypoint().apply {
                                    latitude = geoPoint.position.latitude
                                    longitude = geoPoint.position.longitude
                                }
                                showSaveDialog = true
                            }else app.showError(this@MainActivity, "Координаты еще не определены!")
                        }
                        ExtDialogResult.SAVE_ANDROID -> {
                            if (viewModel.geoPointAndroid.value != null){
                                val geoPoint = viewModel.geoPointAndroid.value!!
                                waypoint = Waypoint().apply {
                                    latitude = geoPoint.position.latitude
                                    longitude = geoPoint.position.longitude
                                }
                                showSaveDialog = true
                            }else app.showError(this@MainActivity, "Координаты еще не определены!")
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Shown before connecting: asks for the Bluetooth and location permissions and, once both are
     * granted, lists the view model's paired devices as buttons.
     */
    @Composable
    fun DeviceList() {
        val grantedBluetooth = viewModel.grantedBluetooth.collectAsState()
        val grantedGPS = viewModel.grantedGPS.collectAsState()

        // Both launchers handle a result the same way: any denied entry in the result map shows an
        // error toast, and checkPermissions is called in every case so the granted flows are
        // re-read from the system.
        val bluetoothLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()) { isGranted ->
            Timber.d("permissionLauncher result: $isGranted")
            if(isGranted.containsValue(false)){
                Toasty.error(this, "Требуется разрешение на получение списка доступных Bluetooth устройств!").show()
            }
            viewModel.checkPermissions()
        }

        val gpsLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()) { isGranted ->
            Timber.d("permissionLauncher result: $isGranted")
            if(isGranted.containsValue(false)){
                Toasty.error(this, "Требуется разрешение на геолокацию для корректной работы онлайн карт!").show()
            }
            viewModel.checkPermissions()
        }

        when {
            (grantedBluetooth.value && grantedGPS.value) -> {

                // SideEffect runs after every successful composition of this branch, so the device
                // list is refreshed on entering it and again on each recomposition while both
                // permissions are granted.
                SideEffect { viewModel.refreshDeviceList() }

                Column(modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .fillMaxSize()
                    .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // The card's action triggers a manual refresh, for devices paired in system
                    // settings after this list was built.
                    ErrorCard("Если нужного устройства нет в списке - сперва попробуйте произвести " +
                            "сопряжение смартфона с ним через системные настройки Bluetooth") {
                        viewModel.refreshDeviceList()
                    }

                    Text(
                        text = "Выберите устройство для подключения",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.h6
                    )

                    // A null list composes no buttons; each button connects to the device it was
                    // built for.
                    viewModel.pairedDevices.collectAsState().value?.forEach {
                        UButton(it.name, modifier = Modifier.fillMaxWidth()) {
                            viewModel.connect(it)
                        }
                    }
                }
            }

            else -> {
                Column(modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (!grantedBluetooth.value) {
                        Text(
                            text = "Требуется разрешение на получение списка доступных Bluetooth устройств",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.h6
                        )
                        UButton("Разрешить") {
                            // From Android 12 (API 31) Bluetooth scanning and connecting need the
                            // runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions; below that
                            // the older BLUETOOTH and BLUETOOTH_ADMIN are requested instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                bluetoothLauncher.launch(arrayOf(
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT))
                            } else {
                                bluetoothLauncher.launch(arrayOf(
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.BLUETOOTH_ADMIN))
                            }
                        }
                    }

                    // Fine and coarse location are requested together, so the result map holds an
                    // entry for each and either denial shows the toast.
                    if (!grantedGPS.value) {
                        Text(
                            text = "Требуется разрешение на геолокацию",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.h6
                        )
                        UButton("Разрешить") {
                            gpsLauncher.launch(arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION))
                        }
                    }
                }
            }
        }
    }

    // Карта
    @Composable
    fun YandexMaps() {

        // получаем текущий Context - нужно для MapView()
        val context = LocalContext.current

        // На экране показываем MapView с завязкой на его события
        // создаем MapView один раз
        val view = remember(context) {
            // remember(context) keeps one MapView per context, so recompositions reuse it and its
            // camera; the first camera uses the last latitude and longitude from system
            // preferences, with azimuth and tilt 0, animated smoothly over one second.
            MapView(context).apply {
                // выставляем позицию камеры при запуске
                this.map.move(
                    CameraPosition(
                        Point(app.sysPrefs.lastLat.toDouble(), app.sysPrefs.lastLon.toDouble()),
                        Constants.INITIAL_ZOOM,
                        0.0f,
                        0.0f
                    ),
                    Animation(Animation.Type.SMOOTH, 1f)
                ) { }
            }
        }

        // --- GPS КАРТЫ
        // геолокация - центр карты
        LaunchedEffect("gpsCenter") {
            // Each non-null centre keeps the current zoom and resets azimuth and tilt to 0; null
            // emissions are skipped. The constant key keeps this collector running for as long as
            // the map stays composed.
            viewModel.geoPointMapCenter.collect { location ->
                location?.let {
                    view.map.move(
                        CameraPosition(it.position, view.map.cameraPosition.zoom, 0.0f, 0.0f),
                        Animation(Animation.Type.SMOOTH, 1f),
                        null
                    )
                }
            }
        }

        // геолокация - крест
        LaunchedEffect("gpsCross") {
            // The first non-null position adds the cross placemark with the shared style and
            // stores it in markerCross; later positions only move it, so this collector adds one
            // placemark at most. A null position leaves the marker where it was.
            viewModel.geoPointCross.collect { location ->
                location?.let {
                    // Copied to a local because the field is a mutable var, so the null check
                    // below can smart-cast the local.
                    val marker = markerCross
                    if (marker == null) {
                        markerCross = view.map.mapObjects.addPlacemark(it.position, imageProviderCross, iconStyle)
                    } else {
                        marker.geometry = it.position
                    }
                }
            }
        }

        // геолокация - смартфон
        LaunchedEffect("gpsAndroid") {
            // Same add-once-then-move handling as the cross, applied to the phone's own position
            // and markerAndroid.
            viewModel.geoPointAndroid.collect { location ->
                location?.let {
                    val marker = markerAndroid
                    if (marker == null) {
                        markerAndroid = view.map.mapObjects.addPlacemark(it.position, imageProviderAndroid, iconStyle)
                    } else {
                        marker.geometry = it.position
                    }
                }
            }
        }

        // ПИНЫ
        // отображение пинов с точками
        LaunchedEffect("wp") {
            // The collector gets the map view and this activity; what it draws for each emitted
            // list is decided inside WaypointsCollector.
            viewModel.waypoints.collect(WaypointsCollector(view, this@MainActivity))
        }

        // отображение пинов с координатами людей
        LaunchedEffect("team") {
            // refreshTeam only acts as a trigger. The positions are read from the view model's
            // team at the moment it emits.
            viewModel.refreshTeam.collect(TeamLocationsCollector(this@MainActivity, view))
        }

        // отображение Composable с MapView
        AndroidView(
            factory = { view },
            modifier = Modifier.fillMaxSize()
        )
    }

    /**
     * The UserLocationObjectListener callbacks only write a debug log line and change nothing
     * else.
     */
    override fun onObjectAdded(userLocationView: UserLocationView) {
        Timber.d("onObjectAdded $userLocationView")
    }

    override fun onObjectRemoved(userLocationView: UserLocationView) {
        Timber.d("onObjectRemoved $userLocationView")
    }

    override fun onObjectUpdated(userLocationView: UserLocationView, objectEvent: ObjectEvent) {
        Timber.d("onObjectUpdated $userLocationView")
    }

    /**
     * Branches on userData: a Waypoint opens the waypoint window, a TeamLocation the teammate
     * window, and anything else, including null, does nothing. It returns true in every case,
     * which tells MapKit the tap was handled.
     */
    override fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean {
        Timber.d("MapKit onMapObjectTap() object=$mapObject point=$point")
        if (mapObject.userData != null){
            when(mapObject.userData){
                is Waypoint -> showWaypoint(mapObject.userData as Waypoint)
                is TeamLocation -> showTeamMate(mapObject.userData as TeamLocation)
            }
        }
        return true
    }

    /**
     * setMapCenter is called first and the window is posted to the main looper 250 ms later, so
     * the centre request is already under way when the window appears.
     */
    private fun showWaypoint(waypoint: Waypoint) {
        // сначала двигаем центр карты, потом показываем диалог
        viewModel.setMapCenter(waypoint)
        Handler(Looper.getMainLooper()).postDelayed({
            rcMapkitWindowWaypoint.Builder(this, waypoint)
                .setCanceledOnTouchOutside()
                .build()
                .show()
        }, 250)
    }

    // Показ окна по координатам товарища
    private fun showTeamMate(teamMate: TeamLocation) {
        // Unlike showWaypoint the camera is not moved; only the 250 ms delay comes before the
        // teammate window is built with cancel-on-outside-touch and shown.
        Handler(Looper.getMainLooper()).postDelayed({
            rcMapkitWindowTeammate.Builder(this, teamMate)
                .setCanceledOnTouchOutside()
                .build()
                .show()
        }, 250)
    }
}
