package com.calrelix.hiddenleaf.engine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.calrelix.hiddenleaf.OnlineRestartActivity
import com.calrelix.hiddenleaf.data.EngineSettings
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.data.OnlineLobby
import com.calrelix.hiddenleaf.data.Renderer
import com.calrelix.hiddenleaf.touch.NinjaPadView
import com.calrelix.hiddenleaf.touch.PadMap
import com.calrelix.hiddenleaf.touch.PadMapStore
import com.calrelix.hiddenleaf.touch.PadTranslator
import com.calrelix.hiddenleaf.touch.TouchConfig
import com.calrelix.hiddenleaf.touch.TouchListener
import com.calrelix.hiddenleaf.touch.TouchMode
import com.calrelix.hiddenleaf.touch.TouchStore

/**
 * The game screen, in the ":game" process: loads the engine library that EngineBridge picks,
 * lays the touch pad over it and hands the engine the pad and gamepad input, the settings and the
 * run state. MENU (or the gamepad's menu combo) opens the in-game menu; an online session file
 * attaches the online match, a training request the training queue.
 */
class GameActivity : Activity(), TouchListener, GameMenuActions {
    private lateinit var paths: GamePaths
    private lateinit var settings: EngineSettings
    private lateinit var touchStore: TouchStore
    private lateinit var padStore: PadMapStore
    private lateinit var root: FrameLayout
    private lateinit var pad: NinjaPadView
    private lateinit var translator: PadTranslator
    private lateinit var menuState: GameMenuState
    private lateinit var menu: GameMenuHost
    private var graphics: GraphicsMenuHost? = null
    private var onlineMenu: OnlineMenuHost? = null
    private var online: OnlineGame? = null
    private var training: TrainingQueueOverlay? = null

    // The touch pad's last state; the gamepad's lives in the translator.
    private var touchButtons = 0
    private var touchLx = 128
    private var touchLy = 128

    private external fun nativeStart(root: String, freshStart: Boolean)
    private external fun nativeInput(buttons: Int, lx: Int, ly: Int, rx: Int, ry: Int)
    private external fun nativeSetting(key: String, value: Int)
    private external fun nativePause(paused: Boolean)
    private external fun nativeQuit()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paths = GamePaths(this)
        System.loadLibrary(EngineBridge.libraryFor(this, paths.activeMods))
        settings = EngineSettings(paths.settings)
        Renderer.apply(settings, paths)
        nativeStart(paths.root.path, intent.getBooleanExtra("fresh_start", false))
        touchStore = TouchStore(paths.root)
        padStore = PadMapStore(paths.root)
        translator = PadTranslator(padStore.load())
        root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        pad = NinjaPadView(this, touchStore.load())
        pad.listener = this
        root.addView(pad, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        online = OnlineGame.from(this, paths)
        menuState = GameMenuState(settings.snapshot(), pad.config, translator.map, online = online != null,
            maxRefresh = DisplayCaps.maxRefresh(this), rendererInUse = rendererName())
        menuState.look = MenuLook.of(this)
        menu = GameMenuHost(this, menuState, this)
        root.addView(menu, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        online?.attach(root)
        if (online == null) TrainingQueue.consume(paths)?.let { req ->
            training = TrainingQueueOverlay(this, paths, req).also { it.attach(root) }
        }
        setContentView(root)
        // Not a ComponentActivity: the window's root needs the owners that Compose looks up there.
        menu.installOwners(window.decorView)
    }

    override fun onResume() {
        super.onResume()
        nativePause(menu.isOpen && online == null)
    }

    override fun onPause() {
        super.onPause()
        nativePause(true)
    }

    override fun onDestroy() {
        training?.stop()
        super.onDestroy()
    }

    private fun rendererName(): String = if (settings.get("gpu_api", 0) == 1) "OpenGL ES" else "Vulkan"

    /** Touch and gamepad together: buttons are ORed, a moved gamepad stick wins over the touch one. */
    private fun sendInput() {
        val t = translator
        val padStick = t.lx != 128 || t.ly != 128
        nativeInput(touchButtons or t.buttons(), if (padStick) t.lx else touchLx,
            if (padStick) t.ly else touchLy, t.rx, t.ry)
    }

    private fun openMenu(byPad: Boolean) {
        if (menu.isOpen) return
        menuState.controllers = InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
            .filter { !it.isVirtual && it.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD }
            .map { it.name }
        menuState.engine = settings.snapshot()
        menu.show(byPad)
        // An online match runs on while the menu is open; offline the game waits.
        if (online == null) nativePause(true)
    }

    // ---- TouchListener -------------------------------------------------------------------

    override fun onPad(buttons: Int, lx: Int, ly: Int, rx: Int, ry: Int) {
        touchButtons = buttons; touchLx = lx; touchLy = ly
        sendInput()
    }

    override fun onMenu() = openMenu(byPad = false)

    override fun onOptions() = openOnlineMenu()

    override fun onConfigChanged(config: TouchConfig) {
        touchStore.save(config)
        menuState.touch = config
    }

    override fun onEditDone() {
        pad.editing = false
        onConfigChanged(pad.config)
        menu.comeBack()
    }

    // ---- GameMenuActions -----------------------------------------------------------------

    override fun resume() {
        menu.hide()
        nativePause(false)
    }

    override fun editLayout() {
        menu.stepAside()
        pad.editing = true
    }

    override fun touch(c: TouchConfig) {
        pad.config = c
        onConfigChanged(c)
    }

    override fun padMap(m: PadMap) {
        translator.map = m
        menuState.padMap = m
        padStore.save(m)
    }

    override fun setting(key: String, value: Int) {
        settings.set(key, value)
        nativeSetting(key, value)
        menuState.engine = settings.snapshot()
    }

    override fun openGraphicsMenu() {
        menu.stepAside()
        lateinit var host: GraphicsMenuHost
        host = GraphicsMenuHost(this, settings.snapshot(), rendererName(), ::setting) {
            root.removeView(host)
            graphics = null
            menu.comeBack()
        }
        graphics = host
        root.addView(host, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        host.focus()
    }

    override fun openOnlineMenu() {
        if (online != null || onlineMenu != null) return
        if (menu.isOpen) menu.stepAside()
        val fp = Online.fingerprint(this, paths)
        lateinit var host: OnlineMenuHost
        host = OnlineMenuHost(this, OnlineLobby(application), fp, close = {
            root.removeView(host)
            onlineMenu = null
            if (menu.isOpen) menu.comeBack()
        }, start = ::restartForOnlineMatch)
        onlineMenu = host
        root.addView(host, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        host.focus()
    }

    override fun quit() = quitToApp()

    /** Leaves the game (an online match first, with its ranked forfeit) and returns to the launcher. */
    fun quitToApp() {
        training?.stop()
        val done = {
            nativeQuit()
            // The launcher (MainActivity) runs in the app's main process.
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
            finish()
            // The engine keeps its state for the life of the process; the next game gets a new one.
            Process.killProcess(Process.myPid())
        }
        online?.forfeitAndLeave(done) ?: done()
    }

    /** Restarts the game for the online match whose session file was just written. */
    fun restartForOnlineMatch() {
        nativeQuit()
        startActivity(Intent(this, OnlineRestartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
        Process.killProcess(Process.myPid())
    }

    // ---- keys and gamepad ----------------------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN
        // A mapping row waiting for a key takes the next bindable one.
        val row = menuState.capture
        if (row != null && menu.isShowing && PadMap.bindable(code)) {
            if (down) {
                padMap(menuState.padMap.bind(PadMap.BUTTONS[row], code))
                menuState.capture = null
            }
            return true
        }
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
            if (!down) back(code == KeyEvent.KEYCODE_MENU)
            return true
        }
        if (menu.isShowing || graphics != null || onlineMenu != null) return super.dispatchKeyEvent(event)
        if (!translator.key(code, down)) return super.dispatchKeyEvent(event)
        val combo = translator.map.menuCombo.keys
        if (down && combo.isNotEmpty() && translator.holdsAll(combo)) {
            translator.reset(); sendInput()
            openMenu(byPad = true)
            return true
        }
        if (pad.config.mode == TouchMode.AUTO) pad.hiddenForPad = true
        sendInput()
        return true
    }

    /** Back closes the innermost layer; MENU toggles the menu. Either opens it over the game. */
    private fun back(menuKey: Boolean) {
        when {
            graphics != null -> graphics?.back()
            onlineMenu != null -> onlineMenu?.back()
            pad.editing -> onEditDone()
            menu.isOpen -> if (menuKey || !menuState.back()) resume()
            else -> openMenu(byPad = menuKey)
        }
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        if (!ev.isFromSource(InputDevice.SOURCE_JOYSTICK) || ev.action != MotionEvent.ACTION_MOVE ||
            menu.isShowing) return super.dispatchGenericMotionEvent(ev)
        translator.axes(ev.getAxisValue(MotionEvent.AXIS_HAT_X), ev.getAxisValue(MotionEvent.AXIS_HAT_Y),
            maxOf(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER), ev.getAxisValue(MotionEvent.AXIS_BRAKE)),
            maxOf(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER), ev.getAxisValue(MotionEvent.AXIS_GAS)),
            ev.getAxisValue(MotionEvent.AXIS_X), ev.getAxisValue(MotionEvent.AXIS_Y),
            ev.getAxisValue(MotionEvent.AXIS_Z), ev.getAxisValue(MotionEvent.AXIS_RZ))
        if (pad.config.mode == TouchMode.AUTO) pad.hiddenForPad = true
        sendInput()
        return true
    }
}
