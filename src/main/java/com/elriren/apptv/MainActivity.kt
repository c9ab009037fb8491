/*
 * Runs a full-screen live TV player. Playback is gated behind a terms dialog and a login, after
 * which the user's channel list is loaded and the selected stream URL is played in an ExoPlayer.
 * Channels change through remote keys, touch swipes or the slide-in channel list. Every change
 * goes through playChannel, which restarts the player, resets the burn-in timer and shows a short
 * logo-and-name overlay. Worker threads repeatedly fetch EPG data and a now-playing line and hand
 * the results to the main thread, where the shared channel list and EPG map feed both the list
 * adapter and the EPG overlay. Main-looper handlers drive the refresh loops, overlay fades and
 * burn-in shift, and onPause, onStop and onDestroy each clear all four handlers and release the
 * player.
 */
package com.elriren.apptv

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds all player, overlay and list state on the main thread. Worker threads only do network
 * reads and post their results back through runOnUiThread or a main-looper Handler.
 */
class MainActivity : ComponentActivity() {
    private lateinit var playerView: PlayerView
    private lateinit var channelLogo: ImageView
    private lateinit var channelName: TextView
    private lateinit var channelListView: ListView
    private lateinit var channelAdapter: ChannelAdapter
    /**
     * Index into channels of the channel on screen. Every zap computes the next value from it with
     * wraparound, so it has to stay between 0 and channels.size - 1.
     */
    private var currentChannelIndex = 0
	/**
	 * Created in initPlayer, and it must exist before the first playChannel call. The lifecycle
	 * methods check isInitialized before releasing it.
	 */
	private lateinit var player: ExoPlayer
	
    /**
     * Passed to ChannelAdapter in setupChannelList. demokanal keeps one placeholder entry in it
     * until chload replaces the contents.
     */
    private val channels = mutableListOf<TVChannel>()
    /**
     * Written only on the main thread by the EPG fetches. showEpgOverlay looks up programmes by
     * channel.name.
     */
    private val epgData = mutableMapOf<String, EpgProgramme>() // Name → Programm
	/**
	 * The index last passed to a full playChannel start. The value -1 means nothing has played
	 * yet, so the first call always starts playback; a repeat call with the same index only shows
	 * the overlay again.
	 */
	private var lastPlayedChannelIndex = -1
	
	// EPG-Overlay
    lateinit var epgOverlay: LinearLayout
    private lateinit var epgChannelLogo: ImageView
    private lateinit var epgChannelName: TextView
    private lateinit var epgProgramInfo: TextView
    /**
     * Shared by the channel overlay and the EPG overlay. Each of them clears all pending posts
     * here before scheduling its own fade, so showing one overlay drops the other's pending hide
     * timer.
     */
    private lateinit var overlayHandler: Handler
	
	/**
	 * The last fade-out started by showChannelOverlay, kept so that the next call can cancel it
	 * before showing the overlay again.
	 */
	private var currentAnimator: ObjectAnimator? = null
	
	/**
	 * Bound to the main looper, so the delayed refreshEpg call posted from the worker thread runs
	 * on the UI thread, which then starts a fresh worker.
	 */
	private val epgRefreshHandler = Handler(Looper.getMainLooper())
	private val epgRefreshInterval = 10 * 1000L // 10 Sekunden
	
	//spieler in score Leiste
	private lateinit var nowPlayingOverlay: LinearLayout
    private lateinit var nextTitleTextView: TextView
    private lateinit var uhrTitleTextView: TextView
    private val nowPlayingHandler = Handler(Looper.getMainLooper())
    private val nowPlayingInterval = 10 * 1000L
	
	/**
	 * Runs burnInRunnable. playChannel removes and reposts it, so every zap restarts the 30-minute
	 * wait before the first shift.
	 */
	private val burnInHandler = Handler(Looper.getMainLooper())
	private val burnInRunnable = object : Runnable {
		override fun run() {
			// Herausschieben animieren
			// The fade goes 500 px to the right over 3 s and back after 20 min; this runnable
			// reschedules itself every 2 h.
			nowPlayingOverlay.animate()
			.translationX(500f)
			.alpha(0f)
			.setDuration(3000)
			.withEndAction {
				// Nach 20 Minuten wieder zurück
				burnInHandler.postDelayed({
					nowPlayingOverlay.animate()
						.translationX(0f)
						.alpha(1f)
						.setDuration(3000)
						.start()
					}, 20 * 60 * 1000) // 20 Minuten
				}.start()
			  // Anzeige alle 2 Stunden Pixel verschieben
			  burnInHandler.postDelayed(this, 120 * 60 * 1000) // alle 2 h 
		}
	}

    /**
     * Fetches a current/next/time triple on a worker thread and writes only the next title into
     * the now-playing bar. A next title of "Unbekannt" blanks both text views. Example: uhr
     * "20:15" with next "News" shows "20:15 Uhr. News". The loop re-arms itself every
     * nowPlayingInterval through the main-looper handler.
     */
    private fun refreshNowPlaying() {
        Thread {
            val (currentTitle, nextTitle, uhr) = loadNowPlayingFromPhp("${System.getProperty("apptv.epg.server", "http://192.168.1.39:8080")}/nowplaying.php")
            // These views are assigned further down in onCreate. This block is posted to the main
            // thread, though, so it runs only after onCreate has returned and the views are set.
            runOnUiThread {
                if (nextTitle == "Unbekannt") {
                    nextTitleTextView.text = " "
                    uhrTitleTextView.text = " "
                } else {
                    nextTitleTextView.text = "$uhr Uhr. $nextTitle"
                    uhrTitleTextView.text = " "
                }
            }
            // Timer neu starten, außer die Activity wird schon beendet
            if (!isFinishing) nowPlayingHandler.postDelayed({ refreshNowPlaying() }, nowPlayingInterval)
        }.start()
    }

	/**
	 * Reloads the whole EPG file and reduces it to the current programmes with
	 * EpgLoader.getCurrentProgrammes. On the main thread it then swaps the map contents and tells
	 * the adapter to redraw, and it re-arms itself every epgRefreshInterval until the activity is
	 * finishing.
	 */
	private fun refreshEpg() {
		Thread {
			val allProgs = EpgLoader.loadEpgFromServer("${System.getProperty("apptv.epg.server", "http://192.168.1.39:8080")}/epg.xml")
			val currentProgrammes = EpgLoader.getCurrentProgrammes(allProgs)
			// Clearing and refilling here, on the UI thread, means the adapter and showEpgOverlay,
			// which also run on it, do not read the map while it is half updated.
			runOnUiThread {
				epgData.clear()
				epgData.putAll(currentProgrammes)
				channelAdapter.notifyDataSetChanged()
			}
			// Timerzeit wiederholen, außer die Activity wird schon beendet
			if (!isFinishing) epgRefreshHandler.postDelayed({ refreshEpg() }, epgRefreshInterval)
		}.start()
	}
	
	/**
	 * Builds the screen in a fixed order: a placeholder channel, the terms/login/token gate, the
	 * two refresh loops, view lookups, a one-off EPG load, full-screen flags, the player, the
	 * channel list, and finally playback of the current index. initPlayer and setupChannelList
	 * must run before playChannel, which uses the player, the overlays and the list.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
        // Makes sure channels[0] exists before playChannel(currentChannelIndex) below and before
        // any EPG callback indexes the list.
        demokanal()
		val prefs = getSharedPreferences("tvapp_prefs", MODE_PRIVATE)
		val token = prefs.getString("auth_token", null)
		val termsAccepted = prefs.getBoolean("terms_accepted", false)
		// The gate has three steps. Unaccepted terms open the terms dialog, which then opens
		// login. A missing or empty token opens login. A stored token is first checked with the
		// server.
		if (!termsAccepted) {
			showTermsDialog()
		} else {
			if (token.isNullOrEmpty()) {
				showLoginDialog()
			} else {
				// Starte eine Coroutine, um die Netzwerkanfrage durchzuführen
				lifecycleScope.launch {
					val isValid = withContext(Dispatchers.IO) {
						TokenHelper.isTokenValid(token)
					}
					if (isValid) {
						// Token ist gültig, starte chload()
						chload()
					} else {
						// Token ungültig, Nutzer auf Login leiten
						prefs.edit().remove("auth_token").apply()
						showLoginDialog()
					}
				}
			}
		}
		// Both loops start before the views are looked up. Their UI updates are posted to the main
		// thread and run after onCreate returns.
		refreshEpg()
		refreshNowPlaying()
		
		nowPlayingOverlay = findViewById(R.id.nowPlayingOverlay)
		nextTitleTextView = findViewById(R.id.nextTitleTextView)
		uhrTitleTextView = findViewById(R.id.uhrTitleTextView)
		
        // Initialisierungen
        playerView = findViewById(R.id.playerView)
        channelLogo = findViewById(R.id.channelLogo)
        channelName = findViewById(R.id.channelName)
        channelListView = findViewById(R.id.channelListView)
		channelListView.visibility = View.GONE
		
        // EPG Overlay initialisieren
        epgOverlay = findViewById(R.id.epgOverlay)
        epgChannelLogo = findViewById(R.id.epgChannelLogo)
        epgChannelName = findViewById(R.id.epgChannelName)
        epgProgramInfo = findViewById(R.id.epgProgramInfo)
		
		overlayHandler = Handler(Looper.getMainLooper())

        // EPG einmalig laden
		Thread {
			val allProgrammes = EpgLoader.loadEpgFromServer("${System.getProperty("apptv.epg.server", "http://192.168.1.39:8080")}/epg.xml")
			val currentProgrammes = EpgLoader.getCurrentProgrammes(allProgrammes)
			runOnUiThread {
				epgData.clear()
				epgData.putAll(currentProgrammes)
				channelAdapter.notifyDataSetChanged()

				// Jetzt erst das Overlay setzen:
				if (epgOverlay.visibility == View.VISIBLE) {
					// EPG-Overlay neu berechnen und anzeigen
					showEpgOverlay(channels[currentChannelIndex])
				}
			}
		}.start()

        // Vollbildmodus
		window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
        // ExoPlayer initialisieren
        initPlayer()
        // Connects the adapter to channels and epgData. Both the EPG callbacks and chload call
        // channelAdapter.notifyDataSetChanged, so this must have run first.
        setupChannelList()
		// Aktuellen Kanal abspielen
		playChannel(currentChannelIndex)
		enableTouchControls()
    }
	
	//TouchFunktion-----------------------------------------------------------------------------
	
	private fun enableTouchControls() {
		// On Leanback devices no touch, click or long-click listener is installed, so onKeyDown
		// alone drives the UI.
		val isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
		if (isTv) return
		playerView.setOnTouchListener(object : View.OnTouchListener {
			// Position and time of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from
			// a swipe.
			private var startX = 0f
			private var startY = 0f
			private var startTime = 0L
			private val SWIPE_THRESHOLD = 150 // Mindestdistanz für Swipe
			private val TAP_MAX_MOVEMENT = 20  // px, maximale Bewegung für Tap
			private val TAP_MAX_DURATION = 250 // ms, maximale Dauer für Tap
			override fun onTouch(v: View?, event: MotionEvent): Boolean {
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						startX = event.x
						startY = event.y
						startTime = System.currentTimeMillis()
						// Consuming DOWN is what makes the view deliver the matching UP to this
						// listener.
						return true // true = Klickevents konsumieren
					}
					MotionEvent.ACTION_UP -> {
						val deltaX = event.x - startX
						val deltaY = event.y - startY
						val duration = System.currentTimeMillis() - startTime

						// Tap-Erkennung
						if (abs(deltaX) <= TAP_MAX_MOVEMENT && abs(deltaY) <= TAP_MAX_MOVEMENT && duration <= TAP_MAX_DURATION) {
							// Tap: Liste umschalten
							if (channelListView.visibility == View.VISIBLE) {
								hideChannelList()
							} else {
								showChannelList()
							}
							return true
						}

						// Swipe: Kanal wechseln bei horizontal
						if (abs(deltaX) > abs(deltaY) && abs(deltaX) > SWIPE_THRESHOLD) {
							if (deltaX > 0) {
								// Rechts: vorheriger Kanal
								currentChannelIndex = (if (currentChannelIndex - 1 < 0) channels.size else currentChannelIndex) - 1
								playChannel(currentChannelIndex)
							} else {
								// Links: nächster Kanal
								currentChannelIndex = (currentChannelIndex + 1) % channels.size
								playChannel(currentChannelIndex)
							}
							return true
						}
						// Swipe nach unten wenn links rechts nicht --> EPG 
						if (abs(deltaY) > abs(deltaX) && abs(deltaY) > SWIPE_THRESHOLD) {
							if (deltaY > 0) {
								// Nach unten: showEpgOverlay
								showEpgOverlay(channels[currentChannelIndex])
							} else {
								// Nach oben: Impressum für Smartphones & Tablets
								 showImpressumPortable()
							}
							return true
						}
						return true // Touch-Event auch ohne Aktion verbrauchen!
					}
				}
				// Other actions, such as ACTION_MOVE, are not consumed.
				return false
			}
		})
	
	// Tap auch mit OnClickListener
	playerView.setOnClickListener {
		if (channelListView.visibility == View.VISIBLE) {
            hideChannelList()
        } else {
            showChannelList()
        }
	}
	
	playerView.setOnLongClickListener {
		// Langes Drücken --> Impressum/Dialog anzeigen
		showImpressum()
		true
		}
	}
	//-----------------------------------------------------------------------------
	@SuppressLint("SetTextI18n")
	@OptIn(UnstableApi::class)
    private fun initPlayer() {
        // Builds the one player instance used for the activity's lifetime. playChannel reuses it
        // by swapping media items instead of building a new player.
        player = ExoPlayer.Builder(this).build()
		// Text tracks are turned off completely, while Italian audio is only a preference, so a
		// stream without an Italian track still plays its default audio.
		player.trackSelectionParameters = TrackSelectionParameters.Builder(this)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)  // deaktiviert Untertitel
            .setPreferredAudioLanguage("it") // bevorzugt italienisch
            .build()
        playerView.setPlayer(player)
    }

    private fun setupChannelList() {
        // The adapter receives the activity's own list and map. Later changes made through clear
        // and addAll appear only once notifyDataSetChanged is called.
        channelAdapter = ChannelAdapter(this, channels, epgData)
        channelListView.adapter = channelAdapter
		channelListView.visibility = View.GONE
        // A tapped row's position is used directly as the channel index, so the row order must
        // match the order of channels.
        channelListView.setOnItemClickListener { _, _, position, _ ->
            currentChannelIndex = position
            playChannel(currentChannelIndex)
            hideChannelList()
        }
    }
	

    /**
     * Starts playback of channels[index] unless index equals the last played one. A full start
     * stops the player, drops the old item, prepares the new URI and plays as soon as it is ready.
     * It then restarts the burn-in timer, hides any EPG box and shows the channel overlay. Callers
     * compute index with wraparound or take it from a list position.
     */
    private fun playChannel(index: Int) {
		// Example: pressing OK on the channel that is already playing only shows the name overlay
		// again and does not reload the stream.
		if (index == lastPlayedChannelIndex) {
        // Nur Overlay anzeigen, nicht neu spielen
        showChannelOverlay(channels[index])
        return
    }
		lastPlayedChannelIndex = index
        val channel = channels[index]
		
        // Player vorher stoppen
        player.stop()
        player.clearMediaItems()
		
        val mediaItem = MediaItem.fromUri(Uri.parse(channel.url))
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = true
		// Removing the old post first keeps only one pending burn-in run. Without it, every zap
		// would add another self-rescheduling chain.
		burnInHandler.removeCallbacks(burnInRunnable)
        burnInHandler.postDelayed(burnInRunnable, 30 * 60 * 1000) // Start nach 30 Minuten

		// A channel switch hides the EPG box at once, without a fade, so it does not keep showing
		// the previous channel's programme.
		if (epgOverlay.visibility == View.VISIBLE) {
            epgOverlay.visibility = View.GONE
            epgOverlay.alpha = 0f
        }
		
        showChannelOverlay(channel)
    }
	
	//senderlogo und Name bei Kanalwechsel--------------------------------------------------------
	@SuppressLint("InflateParams", "SetTextI18n")
    private fun showChannelOverlay(channel: TVChannel) {
		// Loads the logo with Glide, using the default drawable while loading and on error, and
		// sets the name. The overlay stays for 4 s and then fades out over 300 ms. The now-playing
		// bar is visible for one exact channel name only. Every other channel makes it INVISIBLE,
		// which keeps its layout space.
		val defaultLogo = R.drawable.logo_iptv
        Glide.with(this)
            .load(channel.logoUrl)
            .placeholder(defaultLogo)
            .error(defaultLogo)
            .into(channelLogo)
        channelName.text = channel.name
		
		
		// Hole das echte Overlay-Layout
        val realChannelOverlay = findViewById<LinearLayout>(R.id.channelOverlay)

		//score Daten anzeigen
		nowPlayingOverlay.visibility = if (channel.name == "BeispielTV HD") {
			View.VISIBLE
		} else {
			View.INVISIBLE
		}
		
		// Stops a fade still running from an earlier call and resets alpha, so a half-faded
		// overlay is shown at full opacity again. The overlay is made visible after the cancel,
		// whose listener sets it GONE.
		currentAnimator?.cancel()
		overlayHandler.removeCallbacksAndMessages(null)
		realChannelOverlay.visibility = View.VISIBLE
		realChannelOverlay.alpha = 1f
		
        // The fade is created inside the delayed block. A call made within 4 s of the previous one
        // removes this post with removeCallbacksAndMessages before any animator exists.
        overlayHandler.postDelayed({
				// Animation starten und als Instanzvariable speichern:
				currentAnimator = ObjectAnimator.ofFloat(realChannelOverlay, "alpha", 1f, 0f).apply {
				duration = 300   
					addListener(object : Animator.AnimatorListener {
						override fun onAnimationStart(animation: Animator) {}
						override fun onAnimationEnd(animation: Animator) {
							realChannelOverlay.visibility = View.GONE
						}
						override fun onAnimationCancel(animation: Animator) {
							realChannelOverlay.visibility = View.GONE
						}
						override fun onAnimationRepeat(animation: Animator) {}
					})
				}
			currentAnimator?.start()
        }, 4000)
    }

	
    @OptIn(UnstableApi::class)
	@SuppressLint("InflateParams", "SetTextI18n")
	private fun hideChannelList() {
		// Slides the list left by its own width while fading it out. It becomes GONE only in the
		// end action, so for those 300 ms the VISIBLE checks in onKeyDown and in the tap handler
		// still treat it as open.
		channelListView.animate()
			.translationX(-channelListView.width.toFloat())
			.alpha(0f)
			.setDuration(300)
			.withEndAction {
				channelListView.visibility = View.GONE
			}
			.start()
	}

    @OptIn(UnstableApi::class)
	@SuppressLint("InflateParams", "SetTextI18n")
	private fun showChannelList() {
		val params = channelListView.layoutParams
		// The list takes 30 % of the screen width; for example, 1920 px gives 576 px. It starts
		// transparent and fully off-screen at -576 px, then slides in over 300 ms.
		params.width = (resources.displayMetrics.widthPixels * 0.3).toInt()
		channelListView.layoutParams = params

		// The EPG box and the channel list are never shown together, so the EPG box is hidden at
		// once here.
		if (epgOverlay.visibility == View.VISIBLE) {
			epgOverlay.visibility = View.GONE
			epgOverlay.alpha = 0f
		}
		channelListView.alpha = 0f
		channelListView.translationX = -params.width.toFloat()
		channelListView.visibility = View.VISIBLE
	
		// Verzögern bis Layout fertig
			channelListView.post {
				channelListView.setSelection(currentChannelIndex)
				channelListView.requestFocusFromTouch()
			}
			channelListView.animate()
				.translationX(0f)
				.alpha(1f)
				.setDuration(300)
				.start()
	}

//EPG anzeige Box--------------------------------------------------------------------------------
	@SuppressLint("InflateParams", "SetTextI18n")
	private fun showEpgOverlay(channel: TVChannel) {
        // ch Overlay sofort aus
        findViewById<LinearLayout>(R.id.channelOverlay).visibility = View.GONE
        // ep Overlay mit animation an
		val defaultLogo = R.drawable.logo_iptv
        // Prefers listLogoUrl and falls back to logoUrl when it is null. The text comes from
        // epgData, keyed by channel name: start and stop in HH:mm for the device locale (for
        // example 20:15 and 21:00), then title and description. Without an entry, the no-info
        // string is shown. The box fades in over 300 ms, stays for 6 s, then fades out over 300
        // ms.
        Glide.with(this)
            .load(channel.listLogoUrl ?: channel.logoUrl)
            .placeholder(defaultLogo)
			.error(defaultLogo)
            .into(epgChannelLogo)

        epgChannelName.text = channel.name
        // Programmdetails
        val prog = epgData[channel.name]
        epgProgramInfo.text =
            if (prog != null) {
                getString(
                    R.string.epg_overlay_format,
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(prog.start),
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(prog.stop),
                    prog.title,
                    prog.desc
                )
			} else {
            getString(R.string.no_epg_info)
			}
        // Overlay einblenden + ausblenden
			epgOverlay.visibility = View.VISIBLE
		    epgOverlay.alpha = 0f
		    val fadeInAnimator = ObjectAnimator.ofFloat(epgOverlay, "alpha", 0f, 1f).apply {
            duration = 300
			}
			fadeInAnimator.start()
			// Because overlayHandler is shared, this also drops the channel overlay's pending
			// fade; that overlay was set GONE at the start of this method. A second call within 6
			// s restarts the 6 s timer.
			overlayHandler.removeCallbacksAndMessages(null) // Sicherheit: Vorherige Timer stoppen
			overlayHandler.postDelayed({
            // Ausblenden-Animation
				val fadeOutAnimator = ObjectAnimator.ofFloat(epgOverlay, "alpha", 1f, 0f).apply {
				duration = 300
				}
				fadeOutAnimator.start()
             fadeOutAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
					epgOverlay.visibility = View.GONE
                    }
                    override fun onAnimationCancel(animation: Animator) {
                    epgOverlay.visibility = View.GONE
                    }
                override fun onAnimationRepeat(animation: Animator) {}
			 })
            }, 6000) // 6 Sekunden anzeigen
		}
//key anforderung--------------------------------------------------------------------------------
	@OptIn(UnstableApi::class)
	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		// Maps remote keys to actions, depending on whether the channel list is open. OK opens the
		// list or plays its selected row, Up shows help, and Down shows the EPG. Left/Right and
		// Ch-/Ch+ either zap or move the list selection by 6 rows, and Back closes the list.
		// Returning true marks a key as handled; other keys go to the default handling.
		return when (keyCode) {
			KeyEvent.KEYCODE_DPAD_CENTER,
			KeyEvent.KEYCODE_ENTER -> {
				if (channelListView.visibility != View.VISIBLE) {
					showChannelList()
				} else {
					val pos = channelListView.selectedItemPosition
					// With no selected row, OK is consumed without changing the channel.
					if (pos != AdapterView.INVALID_POSITION) {
						currentChannelIndex = pos
						playChannel(currentChannelIndex)
						hideChannelList()
					}
				}
				true
			}
			KeyEvent.KEYCODE_DPAD_UP -> {
				// The check is against GONE, so during the 300 ms hide animation, while the list
				// is still VISIBLE, Up does nothing.
				if (channelListView.visibility == View.GONE) {
                    // Impressum nur bei ausgeblendeter Senderliste anzeigen
					showImpressum()
				}
				true
			}
			KeyEvent.KEYCODE_DPAD_DOWN -> {
				if (channelListView.visibility == View.VISIBLE) {
					// Returning false leaves the key unhandled here while the list is open.
					false
				} else {
                showEpgOverlay(channels[currentChannelIndex])
					true
				}
			}

			KeyEvent.KEYCODE_CHANNEL_DOWN,
			KeyEvent.KEYCODE_DPAD_LEFT -> {
				if (channelListView.visibility == View.VISIBLE) {
					// Genau 6 Positionen nach oben
					val newPos = (channelListView.selectedItemPosition - 6).coerceAtLeast(0)
					channelListView.setSelection(newPos)
				} else {
					// The same backward wraparound as the swipe: with 8 channels, index 0 becomes
					// 7.
					currentChannelIndex = (if (currentChannelIndex - 1 < 0) channels.size else currentChannelIndex) - 1
					playChannel(currentChannelIndex)
				}
				true
			}
			KeyEvent.KEYCODE_CHANNEL_UP,
			KeyEvent.KEYCODE_DPAD_RIGHT -> {
				if (channelListView.visibility == View.VISIBLE) {
					// Genau 6 Positionen nach unten
					val newPos = (channelListView.selectedItemPosition + 6)
						.coerceAtMost(channels.size - 1)
					channelListView.setSelection(newPos)
				} else {
					currentChannelIndex = (currentChannelIndex + 1) % channels.size
					playChannel(currentChannelIndex)
				}
				true
			}
			KeyEvent.KEYCODE_BACK -> {
				if (channelListView.visibility == View.VISIBLE) {
					hideChannelList()
					true
				} else {
					super.onKeyDown(keyCode, event)
				}
			}

			else -> super.onKeyDown(keyCode, event)
		}
	}
	/**
	 * Clears every pending refresh, overlay and burn-in post on the four handlers, releases the
	 * player if it was built, and finishes the activity. Leaving the foreground therefore ends
	 * playback rather than pausing it.
	 */
	override fun onPause() {
		super.onPause()
		epgRefreshHandler.removeCallbacksAndMessages(null)
		nowPlayingHandler.removeCallbacksAndMessages(null)
		overlayHandler.removeCallbacksAndMessages(null)
		burnInHandler.removeCallbacksAndMessages(null)
		if (::player.isInitialized) {
			player.release()
		}
		finish()
	}

	/**
	 * Repeats the cleanup from onPause and then finishes every activity in this task with
	 * finishAffinity.
	 */
	override fun onStop() {
		super.onStop()
		// Timer stoppen
		epgRefreshHandler.removeCallbacksAndMessages(null)
		nowPlayingHandler.removeCallbacksAndMessages(null)
		overlayHandler.removeCallbacksAndMessages(null)
		burnInHandler.removeCallbacksAndMessages(null)
		// Player freigeben
		if (::player.isInitialized) {
			player.release()
		}
		// App vollständig schließen
		finishAffinity()
	}

	/**
	 * Final cleanup of the same four handlers and the player, again guarded by isInitialized
	 * because player is lateinit.
	 */
	override fun onDestroy() {
		super.onDestroy()
		// Timer stoppen
		epgRefreshHandler.removeCallbacksAndMessages(null)
		nowPlayingHandler.removeCallbacksAndMessages(null)
		overlayHandler.removeCallbacksAndMessages(null)
		burnInHandler.removeCallbacksAndMessages(null)
		// Player freigeben
		if (::player.isInitialized) {
			player.release()
		}
	}

	/**
	 * Shows help and legal text for remote-control use. The OK button takes focus when the dialog
	 * appears, so a D-pad user can close it at once. The key listener consumes Ch+ and Ch- while
	 * the dialog is open; other keys get the dialog's normal handling.
	 */
	private fun showImpressum() {
		val message = """
		Entwickler: Max Beispiel
		E-Mail: support-tv@tvanbieter.example
		Webseite: https://www.tvanbieter.example/
		Impressum: https://www.tvanbieter.example/impressum.html

		Haftungsausschluss
		Diese privat betriebene App bzw. Website verfolgt keinen gewerblichen Zweck.
		Für Inhalte externer Links wird keine Haftung übernommen; hierfür sind ausschließlich die jeweiligen Betreiber der verlinkten Inhalte verantwortlich.

		ℹ️ Android TV Steuerung:
		• Taste OK              → Senderliste anzeigen
		• OK + Pfeil ↑ / ↓    → Sender wechseln
		• Ch(+), Ch(-)          → Sender wechseln
		• OK + Pfeil →        → Liste nach unten scrollen
		• OK + Pfeil ←        → Liste nach oben scrollen
		• Pfeil ↑                    → Impressum & Hilfe anzeigen
		• Exit                        → BeispielAppTV Beenden
    """.trimIndent()

		val dialog = AlertDialog.Builder(this)
			.setTitle("Impressum & Hilfe")
			.setMessage(message)
			.setPositiveButton("OK") { dialogInterface, _ ->
            dialogInterface.dismiss()
			}
			.create()

		dialog.setOnShowListener {
			val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
			okButton?.requestFocus()
		}

		// Kanaltasten im Dialog blockieren
		dialog.setOnKeyListener { _, keyCode, _ ->
			when (keyCode) {
				KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> true
				else -> false
			}
			}
		dialog.show()
		}
	/**
	 * The touch-device version, opened by an upward swipe, with gesture help instead of remote
	 * keys. Focus and key handling are the same as in showImpressum, and the text ends with an
	 * extra newline.
	 */
	private fun showImpressumPortable() {
		val message = """
		Entwickler: Max Beispiel
		E-Mail: support-tv@tvanbieter.example
		Webseite: https://www.tvanbieter.example/
		Impressum: https://www.tvanbieter.example/impressum.html

		Haftungsausschluss
		Diese privat betriebene App bzw. Website verfolgt keinen gewerblichen Zweck.
		Für Inhalte externer Links wird keine Haftung übernommen; hierfür sind ausschließlich die jeweiligen Betreiber der verlinkten Inhalte verantwortlich. 

		ℹ️ Smartphones & Tablets Steuerung:
		• Wischen rechts/links → Sender wechseln
		• Tippen → Senderliste anzeigen/verbergen
		• Wischen nach unten → EPG einblenden
		• Wischen nach oben → Impressum anzeigen
    """.trimIndent() + "\n"

		val dialog = AlertDialog.Builder(this)
			.setTitle("Impressum & Hilfe")
			.setMessage(message)
			.setPositiveButton("OK") { dialogInterface, _ ->
            dialogInterface.dismiss()
			}
			.create()

		dialog.setOnShowListener {
			val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
			okButton?.requestFocus()
		}

		// Kanaltasten im Dialog blockieren
		dialog.setOnKeyListener { _, keyCode, _ ->
			when (keyCode) {
				KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> true
				else -> false
			}
			}
		dialog.show()
		}
		
		
	/**
	 * Shown on first start, or again after clearUserData. Back and outside touches cannot dismiss
	 * it. Accepting stores terms_accepted with commit(), which writes synchronously before the
	 * login dialog opens. Declining ends the task with finishAffinity.
	 */
	private fun showTermsDialog() {
	val termsText = """
		Zweck der Anwendung:
		Beispiel AppTV Player ist eine technische Anwendung zur Wiedergabe eigener Stream-Links.
		Der Entwickler stellt keine Inhalte bereit und übernimmt keine Verantwortung für vom Nutzer eingebundene Links oder Inhalte.
		Mit der Nutzung der App erklärst du dich mit diesen Bedingungen einverstanden.
		Der Entwickler behält sich vor, den Dienst oder einzelne Funktionen der App jederzeit zu ändern oder einzustellen.
		 
		Verantwortung der Nutzer:
		Du bist selbst dafür verantwortlich, die jeweils geltenden gesetzlichen Bestimmungen in deinem Land einzuhalten.
		Es dürfen ausschließlich legale, selbst bereitgestellte oder entsprechend lizenzierte Streams und Mediendateien verwendet werden. 

		Registrierung:
		Für die Nutzung der Anwendung ist eine Registrierung erforderlich.
		Dein Benutzerkonto ist persönlich und darf nicht an Dritte weitergegeben werden.
		 
		Haftung:
		Der Betreiber haftet nicht für Schäden, die aus der Nutzung der App oder aus von Nutzern selbst eingebundenen Inhalten Dritter entstehen.
		Die Nutzung der App erfolgt auf eigene Verantwortung.
		Gesetzliche Haftungsansprüche bleiben hiervon unberührt. 

		Änderungen der AGB:
		Der Betreiber behält sich vor, diese Allgemeinen Geschäftsbedingungen jederzeit zu ändern.
		Änderungen werden auf dieser Seite veröffentlicht.
		Es gilt jeweils die zum Zeitpunkt der Nutzung aktuelle Version.
		 
		Durch die Nutzung bestätigst du, dass du die Bedingungen akzeptierst.


		⚙️ Verwaltung deiner Sender:
		Links kannst du über dein Benutzerkonto im Web hinzufügen, sortieren oder löschen:

		👉 https://www.tvanbieter.example/
    """.trimIndent() + "\n"

	val dialog = AlertDialog.Builder(this)
		.setTitle("Nutzungsbedingungen")
		.setMessage(termsText)
		.setCancelable(false)
		.setPositiveButton("Ich akzeptiere") { _, _ ->
			getSharedPreferences("tvapp_prefs", MODE_PRIVATE)
			.edit().putBoolean("terms_accepted", true).commit()
			showLoginDialog()
			}
		.setNegativeButton("Beenden") { _, _ ->
				finishAffinity()
			}
		.create()

	// Focus moves to the accept button in a post, so it happens after the dialog has been laid
	// out. The message view is looked up by android.R.id.message and may be null, hence the ?.
	// calls; it gets web-URL linking and 20 sp text.
	dialog.setOnShowListener {
				val btnAccept = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
				btnAccept.isFocusable = true
				btnAccept.isFocusableInTouchMode = true
				btnAccept.post {
				btnAccept.requestFocus()
				btnAccept.requestFocusFromTouch()
                }
				
				val tvMessage = dialog.findViewById<TextView>(android.R.id.message)
				tvMessage?.setAutoLinkMask(Linkify.WEB_URLS)
				tvMessage?.movementMethod = LinkMovementMethod.getInstance()
				tvMessage?.textSize = 20f
          }

	dialog.show()
	}

	/**
	 * Builds a username/password form in code inside a dialog that cannot be cancelled. The
	 * positive button gets a null listener, and its click listener is replaced in the show
	 * listener, so a tap no longer closes the dialog automatically. The dialog stays open after an
	 * empty field or a failed login and closes only on success. Beenden calls finish().
	 */
	private fun showLoginDialog() {
		val layout = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(50, 30, 50, 10)
        }

	val etUsername = EditText(this).apply {
		hint = "Benutzername oder E-Mail"
		inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }

		val etPassword = EditText(this).apply {
			hint = "Passwort"
			inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

		layout.addView(etUsername)
		layout.addView(etPassword)

		val dialog = AlertDialog.Builder(this)
			.setTitle("Anmeldung erforderlich")
			.setView(layout)
			.setCancelable(false)
			.setPositiveButton("Anmelden", null)
			.setNegativeButton("Beenden") { _, _ -> finish() }
			.create()

		dialog.setOnShowListener {
            val btnLogin = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			btnLogin.setOnClickListener {
			val username = etUsername.text.toString().trim()
			val password = etPassword.text.toString().trim()
				// Both values are trimmed first, so input made only of spaces counts as empty.
				if (username.isNotEmpty() && password.isNotEmpty()) {
					// The network call runs on a plain thread, and every UI update, for success or
					// error, is posted back with runOnUiThread.
					Thread {
						try {
						val result = apiLogin(username, password)
							runOnUiThread {
									// A result counts as success only if it was parsed and its
									// success field is true; a missing field defaults to false.
									if (result != null && result.optBoolean("success", false)) {
										// Missing fields are stored as an empty token, an empty
										// username and id -1. chload loads channels only when the
										// username is non-empty and the id is not -1.
										val token = result.optString("token", "")
										val id = result.optInt("id", -1)
										val username = result.optString("username", "")
										val prefs = getSharedPreferences("tvapp_prefs", MODE_PRIVATE)
										prefs.edit()
										.putString("auth_token", token)
										.putString("username", username)
										.putInt("user_id", id)
										.apply()
										Log.d("LOGIN-showLoginDialog", "Token gespeichert")
										dialog.dismiss()
										chload()
								} else {
											// Shows the server's error text, or the default
											// message when the field is missing.
											val error = result?.optString("error", "Anmeldung fehlgeschlagen")
											Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
									}
							}
                } catch (e: Exception) {
								runOnUiThread {
								Toast.makeText(this, "Netzwerkfehler: ${e.message}", Toast.LENGTH_SHORT).show()
								}
                }
				}.start()
				} else {
							Toast.makeText(this, "Bitte E-Mail und Passwort eingeben", Toast.LENGTH_SHORT).show()
                }
            }
        }

		dialog.show()
}

/**
 * POSTs a JSON body to the login action with username, password, a fixed client marker and the
 * device model, and parses the reply as JSON. Connect and read timeouts are 7 s each. Any
 * exception returns null, including a timeout, a non-JSON body, or an HTTP error status, for which
 * HttpURLConnection throws on inputStream. The base URL comes from a system property with a
 * built-in default.
 */
private fun apiLogin(email: String, password: String): JSONObject? {
    return try {
        val url = URL(System.getProperty("apptv.login.server", "https://tv.tvanbieter.example") + "/api.php?action=login") // link anpassen
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 7000
        conn.readTimeout = 7000
        conn.doOutput = true

        val json = JSONObject().apply {
            put("username", email)
            put("password", password)
            put("client", "app")
            put("device_name", Build.MODEL)
        }
        // Writing to outputStream also sends the request, and toByteArray encodes the body as
        // UTF-8 by default in Kotlin.
        conn.outputStream.use { it.write(json.toString().toByteArray()) }

        val response = conn.inputStream.bufferedReader().readText()
        JSONObject(response)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Loads the channel list for the stored username and id inside lifecycleScope, replaces the
 * contents of channels and refreshes the adapter. With no stored username, or with id -1, it does
 * nothing. A FileNotFoundException from the loader is treated as no list for this account: stored
 * data is wiped and the info dialog is shown. Any other exception only shows a toast.
 */
private fun chload() {
    val prefs = getSharedPreferences("tvapp_prefs", MODE_PRIVATE)
    val user = prefs.getString("username", null)
    val id = prefs.getInt("user_id", -1)
    if (!user.isNullOrEmpty() && id != -1) {
        lifecycleScope.launch {
            try {
                // Senderliste laden
                val loadedChannels: List<TVChannel> = ChannelLoader.loadChannels(this@MainActivity, user, id)
                    channels.clear()
                    channels.addAll(loadedChannels)
                    demokanal() // an empty list keeps the placeholder, so zapping and the EPG still find a channel
                    channelAdapter.notifyDataSetChanged()
                    if (loadedChannels.isEmpty()) {
                        Toast.makeText(this@MainActivity, "Keine Sender gefunden oder offline", Toast.LENGTH_SHORT).show()
                    } else {
						// onCreate has already played the placeholder at index 0, so
						// lastPlayedChannelIndex holds 0. Any other value stops the guard in
						// playChannel from matching, so playChannel(0) does a full start of the
						// first loaded channel instead of only showing its overlay.
						lastPlayedChannelIndex = 1
                        playChannel(0)
                    }
                } catch (_: FileNotFoundException) {
					clearUserData() 	// Keine Senderliste für diesen Benutzer
					showInfoDialog()
				} catch (_: Exception) {
						Toast.makeText(this@MainActivity, "Fehler beim Laden der Senderliste", Toast.LENGTH_SHORT).show()
					}
                }
            }
        }
    /**
     * Empties the channel list, deletes the app cache directory with its contents, and clears all
     * stored preferences, including the token and terms_accepted. The next start therefore begins
     * at the terms dialog again.
     */
    private fun clearUserData() {
			channels.clear()
			cacheDir.deleteRecursively()
			getSharedPreferences("tvapp_prefs", MODE_PRIVATE).edit().clear().apply()
		}

	/**
	 * Tells the user that no channel list exists for the account. The dialog cannot be cancelled,
	 * and its only button reopens the terms dialog, which matches the preferences cleared just
	 * before. Focus and link setup follow showTermsDialog.
	 */
	private fun showInfoDialog() {  
		val message = """
		Für Deinen Benutzername wurde keine Senderliste gefunden.

		Dein Konto ist möglicherweise noch nicht eingerichtet oder wurde deaktiviert.

		Bei Fragen kontaktiere uns bitte per E-Mail unter support-tv@tvanbieter.example
		oder besuche unsere Website https://www.tvanbieter.example/
    """.trimIndent() + "\n"

    val dialog = AlertDialog.Builder(this)
        .setTitle("Anmeldung nicht möglich")
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton("OK") { _, _ ->
            showTermsDialog()
        }
        .create()

    dialog.setOnShowListener {
        val btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnOk.isFocusable = true
        btnOk.isFocusableInTouchMode = true
        btnOk.post {
            btnOk.requestFocus()
            btnOk.requestFocusFromTouch()
          }
        val tvMessage = dialog.findViewById<TextView>(android.R.id.message)
        tvMessage?.setAutoLinkMask(Linkify.WEB_URLS)
        tvMessage?.movementMethod = LinkMovementMethod.getInstance()
        tvMessage?.textSize = 20f
      }

		dialog.show()
		}

		/**
		 * Adds a single placeholder channel, using the empty-logo drawable for both logos, but
		 * only when the list is empty. It runs at startup and again after chload fills the list,
		 * so a loaded list is left as it is.
		 */
		private fun demokanal () {
		if (channels.isEmpty()) {
			val iptvflag = R.drawable.logo_leer
            channels.add(
				TVChannel(
				"", 
				"", 
				iptvflag,   		// Drawable direkt übergeben
				iptvflag    		// ListLogo-Drawable direkt übergeben
				)
			)
		}
	}
}
