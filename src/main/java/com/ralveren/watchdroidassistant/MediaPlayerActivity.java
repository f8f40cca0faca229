/*
 * Plays one audio or video file from the app's private files directory with ExoPlayer, over the
 * lock screen, with its own overlay of controls. onCreate reads the notification id, media type
 * and file name from the intent extras and loads the stored options; initPlayer then builds the
 * player and startPlayback prepares the source chosen by buildMediaSource, looping it when option
 * 362 is set. The isPlaying flag is the shared play state: touches flip it and
 * updatePlayPauseButton pushes it into the player and the icon. Two self-rescheduling handlers
 * drive the progress label and the control fade-out, and the lifecycle stops the player on pause,
 * re-prepares it on resume and releases it on stop.
 */
package com.ralveren.watchdroidassistant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/** Reproductor de video y audio para la aplicación. 	*/
public class MediaPlayerActivity extends LocaleBaseActivity implements com.google.android.exoplayer2.PlaybackPreparer {

    private String tag ="PantReproductorMultimedia";

    /**
     * Id from the intent; the delete button removes the notification with this id from
     * NotificationDatabase.
     */
    private int notificationId;
	private String mediaType;

    /**
     * Set in onCreate before initPlayer, because buildMediaSource reads it.
     */
    private Uri mediaUri;
    /**
     * Null after onStop releases it; onResume builds a new one in that case.
     */
    private com.google.android.exoplayer2.SimpleExoPlayer player;
	private com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
	private OptionsStore options;
    /**
     * Desired play state; updatePlayPauseButton copies it into setPlayWhenReady, so it must be
     * changed before that call.
     */
    private boolean isPlaying;


	private DebugLogStore logger;
	private LinearLayout controlsLayout;
	/**
	 * Non-null only while a fade-out is running; showControls uses it to cancel that fade.
	 */
	private AnimatorSet controlsAnimator;

    /**
     * Passed as the transfer listener to every data source factory built here.
     */
    private  com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();

    /** Escucha los cambios de estado del reproductor.
	 */
    private com.google.android.exoplayer2.Player.EventListener playerListener = new com.google.android.exoplayer2.Player.EventListener() {
		@Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case com.google.android.exoplayer2.Player.STATE_ENDED:	// Reproducción terminada.
                	try {
	                    // After the end the player is paused and rewound, so the next play press
	                    // starts from the beginning.
	                    isPlaying = false;
	                    updatePlayPauseButton();
	                    player.seekTo( 0);
                	}catch (Exception ex){
						logger.logError(tag,"onPlayerStateChanged",ex);
                	}
                    break;
                case com.google.android.exoplayer2.Player.STATE_READY:	// Listo para reproducir.
                	try {
	                    // Starts the half-second progress loop once the media is ready; a later
	                    // ready state restarts the same loop.
	                    updateProgress();
                	}catch (Exception ex){
						logger.logError(tag,"onPlayerStateChanged",ex);
					}
                    break;
                default:
                    break;
            }
        }

		@Override
		public void onSeekProcessed() {
		}

		@Override
		public void onLoadingChanged(boolean isLoading) {
		}

		@Override
		public void onTimelineChanged(com.google.android.exoplayer2.Timeline timeline, Object manifest, int reason) {
		}

		@Override
		public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
		}

		@Override
		public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
		}

		@Override
		public void onPositionDiscontinuity(int reason) {
		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {
		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
		}

		@Override
		public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
		}
    };

    /** Para mostrar el progreso. */
	private Handler progressHandler;
 	/**
 	 * Each run calls updateProgress, which posts this runnable again, so the label refreshes every
 	 * 500 ms until the callbacks are removed.
 	 */
 	final private Runnable progressRunnable = new Runnable() {
		public void run() {
			try{
				updateProgress();
			}catch (Exception ex){
				logger.logError(tag,"mVerificoProgreso",ex);	
			}
		}
	};


	/** Para ocultar los controles.
	 */
	private Handler hideControlsHandler;
	final private Runnable hideControlsRunnable = new Runnable() {
		public void run() {
			try{
				// Fades from opaque to transparent over one second; the view is then set GONE so
				// showControls can tell it is hidden.
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(controlsLayout, "alpha",  1, 0);
				objectAnimator.setDuration(1000);
				controlsAnimator = new AnimatorSet();
				controlsAnimator.play(objectAnimator);
				controlsAnimator.addListener( new AnimatorListenerAdapter() {
					public void onAnimationEnd(Animator animation) {
						try {
                            super.onAnimationEnd(animation);
                            controlsLayout.setVisibility(View.GONE);
                            // Clearing the field marks that no fade-out is running any more.
                            controlsAnimator = null;
                        } catch (Exception ex){
                            logger.logError(tag, "mOcultoControles onAnimationEnd", ex);
                        }
                    }
				}  );
				controlsAnimator.start();

			}catch (Exception ex){
				logger.logError(tag,"mOcultoControles", ex);
			}
		}

	};
	
  
    private void startPlayback() {
		try {
			if (player != null) {

				if(options != null) {
					// parseBoolean gives true only for the text true in any letter case, so a
					// missing or other value means plain playback.
					if (Boolean.parseBoolean(options.getOption(362))) {
						// The looping source repeats the item without end; prepare resets the
						// position to the start but keeps the player state.
						player.prepare(new com.google.android.exoplayer2.source.LoopingMediaSource(buildMediaSource()), true, false);
					} else {
						player.prepare(buildMediaSource(), true, false);
					}
				}else{
                    player.prepare(buildMediaSource(), true, false);
                }
				player.setPlayWhenReady(true);
			}
		}catch (Exception ex){
			logger.logError(tag,"onInicioVideo",ex);
		}
	}

    @SuppressLint("SetTextI18n")
    private void updateProgress() {

		try {
			if (player != null) {
                TextView labelTime = (TextView) findViewById(R.id.textViewPantRepControlesTiempo);
                // Milliseconds to mm:ss: a duration of 125000 gives 125 seconds, 2 whole minutes
                // and 125 − 120 = 5 seconds, so 02:05.
                String durationString = String.format("%02d", player.getDuration() / 1000 / 60) + ":" + String.format("%02d", player.getDuration() / 1000 - 60 * (player.getDuration() / 1000 / 60));
                // Same split for the current position, cast to int first; 3500 ms gives 00:03.
                String progressString = String.format("%02d", (int) player.getCurrentPosition() / 1000 / 60) + ":" + String.format("%02d", (int) player.getCurrentPosition() / 1000 - 60 * ((int) player.getCurrentPosition() / 1000 / 60));

                labelTime.setText(progressString + " / " + durationString);
            }
            // The run pending on the old handler is removed before a new one is posted, so at most
            // one refresh is queued from here.
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler = null;
            }
            progressHandler = new Handler();
            progressHandler.postDelayed(progressRunnable, 500);


        } catch (Exception ex) {
        	logger.logError(tag,"onVerificarProgreso",ex);	

        }




	}
    
	private void showControls() {
		try {
			// A running fade-out is cancelled and the layout hidden at once, so the check below
			// fades it back in from zero.
			if(controlsAnimator != null){
				controlsAnimator.cancel();
				controlsAnimator = null;
				controlsLayout.setVisibility(View.GONE);
			}
			if(controlsLayout.getVisibility() == View.GONE) {
				controlsLayout.setVisibility(View.VISIBLE);
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(controlsLayout, "alpha", 0, 1);
				objectAnimator.setDuration(500);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.play(objectAnimator);
				animatorSet.start();
			}

			// Each call restarts the three-second countdown, so the controls hide only after three
			// seconds without interaction.
			if (hideControlsHandler != null) {
				hideControlsHandler.removeCallbacks(hideControlsRunnable);
				hideControlsHandler = null;
			}
			// For media type 1052 no hide is scheduled and the controls stay on screen.
			if(!mediaType.equals("1052")){
				hideControlsHandler = new Handler();
				hideControlsHandler.postDelayed(hideControlsRunnable, 3000);
			}
		}catch (Exception ex){
			logger.logError(tag,"onMuestroControles",ex);	
		}
	}

    private void showToast(String result){
        try{
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
        }catch (Exception ex){//Por si hay algún error no hago nada.
            //Por si falla toast.
        }

    }
    
    private void updatePlayPauseButton() {
		try {

	        final ImageView playPauseButton = (ImageView)findViewById(R.id.imageButtonPantRepControlesPlayPausa);

	        // Pauses or resumes the player to match isPlaying; the icon then shows pause while
	        // playing and play while paused.
	        player.setPlayWhenReady( isPlaying);
	        if(isPlaying) {

	            playPauseButton.setImageResource(R.mipmap.icono_musica_pausa);
	        } else {
	            playPauseButton.setImageResource(R.mipmap.icono_musica_play);
	        }
		}catch (Exception ex){
			logger.logError(tag,"onPlayPause",ex);	
		}
    }

	/** Para cargar las opciones.
	 */
	private void loadOptions(){
	 	try{
		 	// Created before the file read, so options holds the store's own state even when the
		 	// file is missing or unreadable.
		 	options = new OptionsStore(getApplicationContext());
            String savedOptions;
            // Reads one serialized String from the private file; both streams are closed by
            // try-with-resources, and any failure is swallowed by the outer catch.
            try (FileInputStream fis = openFileInput("WDOpcStr.ppg");
                 ObjectInputStream in = new ObjectInputStream(fis)) {
                savedOptions = (String) in.readObject();
            }
            if(savedOptions != null) {
	            options.setOptions(savedOptions);
            }
		}catch (Exception ex){
		}
    }

	private void updateVolumeDisplay() {
		try {

			AudioManager audio = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
			// Volume is in device steps of the music stream, not a percentage.
			float currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			((TextView) findViewById(R.id.textViewPantRepControlesVolumen)).setText(String.format("%02d", (int) currentVolume));

			ImageButton imageButtonVolumeLow = (ImageButton) findViewById(R.id.imageButtonPantRepControlesVolMenos);
			ImageButton imageButtonVolumeHigh = (ImageButton) findViewById(R.id.imageButtonPantRepControlesVolMas);
			imageButtonVolumeLow.setEnabled( true );
			imageButtonVolumeHigh.setEnabled( true );
			// Example: with a maximum of 15, a volume of 0 disables minus and 15 disables plus;
			// any value between enables both.
			if ( currentVolume == 0 ) {
				imageButtonVolumeLow.setEnabled( false );
			}
			if ( currentVolume == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ) {
				imageButtonVolumeHigh.setEnabled( false );
			}
		}catch (Exception ex){
			logger.logError(tag,"onRevisarVolumen", ex);
		}
	}


    /** Para establecer los parametros cuando se presiona un objeto.
	 * El de id presionado.
	 */
    public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.imageButtonPantRepControlesVolMas:
					AudioManager audio = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
					float currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// One step up, only below the maximum; the flags value 0 shows no system
					// volume panel.
					if (currentVolume < maxVolume) {
						currentVolume++;
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);
					}
					updateVolumeDisplay();
					break;
				case R.id.imageButtonPantRepControlesVolMenos:
					audio = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
					currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (currentVolume > 0) {
						currentVolume--;
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);
					}
					updateVolumeDisplay();
					break;
				case R.id.imageButtonPantRepControlesEliminar:
					// Deletes the stored notification for this media, then closes the player.
					NotificationDatabase dbHelper = new NotificationDatabase(getApplicationContext());
					dbHelper.deleteNotification(notificationId);
					finish();
					break;
				case R.id.imageButtonPantRepControlesAtras:
					if (player.getCurrentPosition() > 5000) {	//Del milisegundo 0 al 5000 retrocedo dejando el tiempo en 0.
						player.seekTo(player.getCurrentPosition() - 5000);
					} else {
						player.seekTo(0);
					}
					break;
				case R.id.imageButtonPantRepControlesAdelante:
					// Example: at 58000 ms of 60000, adding 5000 passes the end, so it seeks to
					// 60000 instead.
					if(player.getCurrentPosition()+5000 > player.getDuration()){
						player.seekTo(player.getDuration());
					}else{
						player.seekTo(player.getCurrentPosition() + 5000);
					}
					break;
				case R.id.imageButtonPantRepControlesSalir:
					finish();
					break;
			}
			// Any press, even one that finished the activity, shows the controls and restarts the
			// hide countdown.
			showControls();
		}catch (Exception ex){
			logger.logError(tag,"onClick",ex);	
		}
	}

	@SuppressLint({"ClickableViewAccessibility", "WrongConstant"})
	private void initPlayer(){
		try {
			final PlayerView mVideoView = findViewById(R.id.simpleExoPlayerViewPantRepVideo);
			// Returning true consumes the touch, so only this listener reacts to it; a press shows
			// the controls.
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							showControls();
						}
					} catch (Exception ex) {
						logger.logError(tag, "setOnTouchListener mVideoView", ex);
					}
					return true;
				}
			});
			// The same bandwidth meter is also given to the factories built later in
			// buildMediaSource.
			dataSourceFactory = buildDataSourceFactory(bandwidthMeter);

			com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();

			com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(getApplicationContext(), trackSelectionFactory);

			// Modo 1: renderizadores de extensión activados.
			player = new com.google.android.exoplayer2.SimpleExoPlayer.Builder(getApplicationContext(), new com.google.android.exoplayer2.DefaultRenderersFactory(getApplicationContext(), com.google.android.exoplayer2.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)).setTrackSelector(trackSelector).setLoadControl(new com.google.android.exoplayer2.DefaultLoadControl()).build();
			mVideoView.setPlayer( player );
			mVideoView.requestFocus();
			player.addListener( playerListener);
			// A new player always starts in the playing state, also when onResume rebuilds it
			// after onStop.
			isPlaying = true;

			startPlayback();
		}catch (Exception ex){
			logger.logError(tag,"onCargarArchivo",ex);
		}
	}


    @SuppressLint("ClickableViewAccessibility")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
       // Created first so the catches below can log through it.
       try {
		   logger = new DebugLogStore(getApplicationContext());
	   }catch (Exception ex){
		   showToast("Error al crear debug."+ex );
	   }
        try {
			super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView adds the content.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


            setContentView(R.layout.pant_rep_multimedia);
            try{
                loadOptions();
            }catch (Exception ex){
                logger.logError(tag,"onCreate-onRecuperarOpciones",ex);
            }

            // Reads the extras the starter must supply: notification id, media type and file name.
            notificationId = getIntent().getExtras().getInt("mIdNotificacion");
            mediaType= getIntent().getExtras().getString("mTipoArchivoMultimedia");
            // Assigned before showControls runs below, which needs it.
            controlsLayout = findViewById(R.id.linearLayoutPantRepControles);

            /* Para obtener el path del archivo multimedia.*/
            mediaUri = Uri.parse(getFilesDir() + File.separator + getIntent().getExtras().getString("mNombreArchivoMultimedia"));

			/*-----------Para el reproductor--------------*/


             initPlayer();

			// Toggles on touch down rather than on click; returning false leaves the button's own
			// touch handling in place.
			WDImageButton imageButtonPantRepControlesPlayPausa = findViewById(R.id.imageButtonPantRepControlesPlayPausa);
			imageButtonPantRepControlesPlayPausa.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							isPlaying =! isPlaying;
							updatePlayPauseButton();
						}
					}catch (Exception ex){
						logger.logError(tag,"setOnTouchListener PlayPausa",ex);
					}
					return false;
				}
			});

            // Shows the controls and starts the hide countdown; updateVolumeDisplay then sets the
            // initial volume label and button states.
            showControls();
	        updateVolumeDisplay();


        }catch (Exception ex){
            logger.logError(tag,"onCreate",ex);	
        }

    }

    
    @Override
	public void onPause() {
		super.onPause();

		try {
			if (player != null) {
				// stop leaves the player idle but not released, which onResume detects to prepare
				// it again.
				player.stop();
			}
		}catch (Exception ex){
			logger.logError(tag,"onInicioVideo",ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Al volver: se crea otra vez el reproductor liberado en onStop o se prepara el parado en onPause.
			if (player == null) {
				initPlayer();
			} else if (player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_IDLE) {
				// The re-prepare starts from the beginning, because startPlayback resets the
				// position.
				startPlayback();
			}
			// Reapplies the saved play state to the player and the icon.
			updatePlayPauseButton();
		}catch (Exception ex){
			logger.logError(tag,"onResume",ex);
		}
	}

    @Override
	protected void onStop() {
    	super.onStop();
    	try {
			if (player != null) {
				player.stop();
				// Release frees the player's resources; the null field tells onResume to build a
				// new player.
				player.release();
				player = null;
			}
			// El progreso vuelve a programarse cuando el reproductor está listo otra vez.
			if (progressHandler != null) {
				progressHandler.removeCallbacks(progressRunnable);
			}
		}catch (Exception ex){
			logger.logError(tag,"onStop",ex);	
		}

    }

	private com.google.android.exoplayer2.source.MediaSource buildMediaSource() {


		try {
			// Chooses by the file extension of the last path segment: .mpd gives DASH, .m3u8 HLS,
			// .ism Smooth Streaming, and anything else, such as an .mp4 file, a progressive
			// source.
			int contentType = com.google.android.exoplayer2.util.Util.inferContentType(mediaUri.getLastPathSegment());
			switch (contentType) {
				case com.google.android.exoplayer2.C.TYPE_SS:	// Smooth Streaming.
					// Segments load through the shared factory and the manifest through a second
					// factory built with the same meter.
					return new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory( new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(dataSourceFactory),
							buildDataSourceFactory(bandwidthMeter)).createMediaSource( mediaUri);
				case com.google.android.exoplayer2.C.TYPE_DASH:	// DASH.
					return new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(dataSourceFactory), buildDataSourceFactory(bandwidthMeter)).
							createMediaSource( mediaUri);
				case com.google.android.exoplayer2.C.TYPE_HLS:	// HLS.
					return new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory).createMediaSource( mediaUri);
				default:

					return new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory).
						createMediaSource( mediaUri);
			}
		}catch (Exception ex){
			logger.logError(tag,"onBuscarMediaSource",ex);
			return null;
		}
	}

	public com.google.android.exoplayer2.upstream.DataSource.Factory buildDataSourceFactory(com.google.android.exoplayer2.upstream.TransferListener listener) {

		try {
			// Local and content URIs are read directly, while network URIs go to the HTTP factory
			// with a user agent built from the app name, 60000 ms connect and read timeouts, and
			// redirects between http and https allowed.
			return  new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(getApplicationContext(), listener,
					new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(com.google.android.exoplayer2.util.Util.getUserAgent(getApplicationContext(), getString(R.string.app_name)), listener, 60000, 60000, true));
		}catch (Exception ex){
			logger.logError(tag,"onConstruirDataSourceFactory",ex);
			return null;
		}
	}

	@Override
	public void preparePlayback() {
		try {
			// Reuses startPlayback, so the looping option applies here too.
			startPlayback();
		}catch (Exception ex){
			logger.logError(tag,"preparePlayback",ex);
		}
	}
}
