/*
 * Screen that streams audio from the URL passed in its intent, with a play button, a stop button
 * that pauses, and a seek bar. Play requests permanent audio focus; once it is granted,
 * preparePlayer builds a MediaPlayer that prepares asynchronously, and onPrepared starts playback
 * through beginPlayback, which starts a once-a-second progress loop. Focus changes pause, duck or
 * release the player, and the end of the track, an error or onStop release it, so the next play
 * prepares from scratch. The prepared flag separates a player still preparing from one that can be
 * resumed.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import net.belralia.client.Util;
import net.belralia.platform.android.waptrick.R;

public class AudioPlaybackActivity extends Activity implements
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        View.OnTouchListener {
    
    private ImageButton stopButton, playButton;
    
    private SeekBar seekBar;
    
    private final Handler handler;
    
    private AudioManager audioManager;
    
    private TextView infoText;
    
    private String url;
    
    /**
     * Track length in ms, read from the player in beginPlayback and used for both progress and
     * seeking.
     */
    private int duration;
    
    private MediaPlayer player;
    
    // Set by onPrepared: until then the player may be neither started nor paused.
    private boolean prepared;
    
    private static final String TAG = AudioPlaybackActivity.class.getName();
    
    public AudioPlaybackActivity() {
        
        super();
        
        this.handler = new Handler();
    }
    
    /**
     * Prepares asynchronously, and playback begins in onPrepared. A setup error is printed and the
     * player let go as after a playback error, so the next play click prepares again.
     */
    private void preparePlayer() {
        
        try {
            
            // Cleared first so a new player is not treated as resumable until onPrepared sets the
            // flag.
            prepared = false;
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnErrorListener(this);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(url);
            // prepareAsync returns at once, and the player later calls onPrepared, or onError on
            // failure.
            player.prepareAsync();
            
        } catch (final IOException ioEx) {
            
            ioEx.printStackTrace();
            onCompletion(player);
            
        } catch (final Exception ex) {
            
            ex.printStackTrace();
            onCompletion(player);
        }
    }
    
    /**
     * Called only once prepared, when getDuration is valid. The info text shows the total alone
     * until updateProgress replaces it.
     */
    private void beginPlayback() {
        
        player.start();
        
        duration = player.getDuration();
        
        final String info = Util.formatDuration(duration);
        infoText.setText(info);
        
        // Full volume also undoes any earlier ducking.
        player.setVolume(1f, 1f);
        
        playButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        
        updateProgress();
    }
    
    /**
     * Also used after the player has been released and nulled, just to put the play button back.
     */
    private void pausePlayback() {
        
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        
        playButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
    }
    
    final void updateProgress() {
        
        if (player != null) {
            
            final int progress = player.getCurrentPosition();
            
            // Percent of the track: 30000 ms played of 120000 gives 25 on the 0-99 bar.
            seekBar.setProgress((int) ((float) progress / (float) duration * 100f));
            
            final String time = Util.formatDuration(progress) + "/"
                    + Util.formatDuration(duration);
            
            infoText.setText(time);
            
            // The loop ends by itself when playback pauses, stops or finishes, because no new task
            // is posted.
            if (player.isPlaying()) {
                
                final PlaybackProgressTask progressTask = new PlaybackProgressTask(this);
                handler.postDelayed(progressTask, 1000);
            }
        }
    }
    
    @Override
    public void onAudioFocusChange(final int focusChange) {
        
        switch (focusChange) {
        
        // Gaining focus prepares a player if none exists, otherwise resumes it (a player still
        // preparing starts in onPrepared) or restores full volume after ducking.
        case AudioManager.AUDIOFOCUS_GAIN: {
            
            if (player == null)
                preparePlayer();
            else if (player.isPlaying())
                player.setVolume(1f, 1f);
            else if (prepared)
                beginPlayback();
            
            break;
        }
        
        // On permanent loss the player is released and focus given up, so play must request focus
        // and prepare again.
        case AudioManager.AUDIOFOCUS_LOSS:
            
            if (player.isPlaying())
                player.stop();
            
            player.release();
            player = null;
            
            // Abandoning focus stops further focus callbacks until play requests focus again.
            audioManager.abandonAudioFocus(this);
            
            pausePlayback();
            
            break;
        
        // Resumed later by the gain case through beginPlayback. A player still preparing has
        // nothing to pause.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            
            if (player.isPlaying())
                player.pause();
            
            break;
        
        // Ducks to 10 percent volume. The gain case restores full volume.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            
            player.setVolume(0.1f, 0.1f);
        }
    }
    
    @Override
    public void onBufferingUpdate(final MediaPlayer mediaPlayer,
            final int percent) {
        
        // Buffered share of the stream, 0-100, shown as the bar's secondary progress.
        seekBar.setSecondaryProgress(percent);
    }
    
    @Override
    public void onClick(final View view) {
        
        // Play and stop are matched by view. Stop only pauses, keeping the player and focus, so
        // play later resumes from the same position.
        if (view.equals(playButton)) {
            try {
                
                // Request audio focus for playback
                if (audioManager.requestAudioFocus(AudioPlaybackActivity.this,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    
                    // Prepares or resumes as on gaining focus; a player still preparing starts
                    // in onPrepared.
                    if (player == null)
                        preparePlayer();
                    else if (prepared && !player.isPlaying())
                        beginPlayback();
                }
            } catch (final Exception ioEx) {
                
                ioEx.printStackTrace();
            }
        } else if (view.equals(stopButton))
            pausePlayback();
    }
    
    @Override
    public void onCompletion(final MediaPlayer mediaplayer) {
        
        // At the end of the track, or after an error (see onError), the player is let go as on
        // losing focus, so the next play click requests focus and prepares again.
        player.release();
        player = null;
        
        audioManager.abandonAudioFocus(this);
        
        pausePlayback();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // Hint that we expect the user to be adjusting the
        // music level.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final Intent intent = getIntent();
        
        // The stream URL, which preparePlayer passes to setDataSource on every play after a
        // release.
        url = intent.getStringExtra("audio.playback.url");
        
        intent.getIntExtra("audio.playback.flags", 0);
        
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(
                R.layout.audio_player, null, false);
        
        setContentView(layout);
        
        seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
        seekBar.setMax(99);
        // The touch listener seeks the player, and it returns false so the bar still handles the
        // touch as usual.
        seekBar.setOnTouchListener(this);
        
        playButton = (ImageButton) layout.findViewById(R.id.btnAudioPlayerPlay);
        playButton.setOnClickListener(this);
        
        stopButton = (ImageButton) layout.findViewById(R.id.btnAudioPlayerStop);
        stopButton.setOnClickListener(this);
        
        playButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        
        infoText = (TextView) layout.findViewById(R.id.audioPlayerInfo);
    }
    
    @Override
    public boolean onError(final MediaPlayer mediaplayer, final int what,
            final int extra) {
        
        // Returning false makes MediaPlayer call onCompletion, which releases the player and
        // restores the play button.
        return false;
    }
    
    @Override
    public void onPrepared(final MediaPlayer mediaplayer) {
        
        // The flag lets a later gain of focus or a play click resume this player instead of
        // preparing another.
        prepared = true;
        beginPlayback();
    }
    
    @Override
    public void onStart() {
        
        super.onStart();
    }
    
    @Override
    public void onStop() {
        
        super.onStop();
        
        // Leaving the screen pauses, gives up focus and releases the player, so nothing keeps
        // playing.
        pausePlayback();
        
        audioManager.abandonAudioFocus(this);
        
        if (player != null) {
            
            // stop is called only while playing, and release then frees the player in every case.
            if (player.isPlaying())
                player.stop();
            
            player.release();
            player = null;
        }
    }
    
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        
        // Seeking applies only while playing, so touches on a paused or preparing player do
        // nothing.
        if (view.getId() == R.id.audioPlayerSeekBar && player != null
                && player.isPlaying()) {
            
            final SeekBar seek = (SeekBar) view;
            
            // Maps the bar's percent back to ms, dividing first in integers: a 95000 ms track
            // gives 950 per step, so progress 40 seeks to 38000.
            final int p = (duration / 100) * seek.getProgress();
            
            player.seekTo(p);
        }
        
        return false;
    }
}
