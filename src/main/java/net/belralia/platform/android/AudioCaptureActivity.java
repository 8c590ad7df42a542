/*
 * Screen that records a voice clip from the microphone, lets the user play it back, and returns
 * its file path to the calling activity. A CaptureState field drives it: Init before anything is
 * recorded, Recording, Main once a clip exists, and Playing_Back, and every change is followed by
 * updateButtons so only the valid buttons show. updateRecordProgress and updatePlaybackProgress
 * refresh the seek bar and elapsed/total text, and each posts a progress task on the handler one
 * second later while the work continues. onStart and onStop reset the state, and onStop releases
 * the recorder and player.
 */
package net.belralia.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import net.belralia.client.SpriteAnimation;
import net.belralia.client.Util;
import net.belralia.platform.android.waptrick.R;

public class AudioCaptureActivity extends Activity implements
        MediaPlayer.OnCompletionListener, View.OnClickListener {
    
    private ImageButton stopButton;
    
    private ImageButton playButton;
    
    private ImageButton recordButton;
    
    private ImageButton sendButton;
    
    private SeekBar seekBar;
    
    private final Handler handler;
    
    private TextView infoText;
    
    /**
     * maxLengthMs is the intent's seconds times 1000. playbackDuration is read from the player
     * when playback starts.
     */
    private int maxLengthMs, playbackDuration;
    
    private CaptureState state;
    
    private MediaRecorder recorder;
    
    private MediaPlayer player;
    
    private File outputFile;
    
    /**
     * -1 means the timer has not started, so the first progress update stores the current time
     * instead of measuring.
     */
    private long recordStartTime;
    
    private static final String TAG = AudioCaptureActivity.class.getName();
    
    public AudioCaptureActivity() {
        
        super();
        
        this.handler = new Handler();
        this.recordStartTime = -1;
    }
    
    /**
     * Only acts while playing back. Errors from stop are swallowed, and the player is kept for
     * reuse by the next play.
     */
    private void stopPlayback() {
        
        try {
            if (state == CaptureState.Playing_Back) {
                state = CaptureState.Main;
                player.stop();
                updateButtons(state);
            }
        } catch (final Exception ex) {
            
        }
    }
    
    /**
     * Init shows only record, Recording and Playing_Back show only stop, and Main shows record,
     * play and send, so send is offered only once a clip exists.
     */
    private void updateButtons(final CaptureState newState) {
        
        switch (newState) {
        
        case Init:
            
            recordButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            
            break;
        
        case Recording:
        
        case Playing_Back:
            
            recordButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            
            break;
        
        case Main:
            
            recordButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * State and buttons switch to Main before the recorder is touched, so an exception from stop,
     * which is swallowed, still leaves the screen out of Recording.
     */
    private void stopRecording() {
        
        try {
            
            if (state == CaptureState.Recording) {
                
                state = CaptureState.Main;
                updateButtons(state);
                
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (final Exception ex) {
            
        }
    }
    
    final void updateRecordProgress() {
        
        if (state == CaptureState.Recording) {
            
            long elapsed = 0;
            
            // The first call, made right after recording starts, only marks the start time, so it
            // shows 0 elapsed.
            if (recordStartTime == -1)
                recordStartTime = System.currentTimeMillis();
            else
                elapsed = System.currentTimeMillis() - recordStartTime;
            
            // Percent of the maximum length: with the default 5000 ms and 2000 ms elapsed, 2000 /
            // 5000 * 100 = 40 on the 0-99 bar.
            seekBar.setProgress((int) ((float) elapsed / (float) maxLengthMs * 100f));
            
            final String time = Util.formatDuration(elapsed) + "/"
                    + Util.formatDuration(maxLengthMs);
            
            infoText.setText(time);
            
            // At the limit the recording stops and the bar is pinned at its maximum. Otherwise a
            // RecordProgressTask for this activity is posted one second later.
            if (elapsed >= maxLengthMs) {
                stopRecording();
                seekBar.setProgress(seekBar.getMax());
            } else {
                final RecordProgressTask progressTask = new RecordProgressTask(this);
                handler.postDelayed(progressTask, 1000);
            }
        }
    }
    
    final void updatePlaybackProgress() {
        
        if (state == CaptureState.Playing_Back) {
            
            final int progress = player.getCurrentPosition();
            
            // Same percent scaling as recording, against the duration read at start: 1500 ms
            // played of 3000 gives 50.
            seekBar.setProgress((int) ((float) progress
                    / (float) playbackDuration * 100f));
            
            final String info = Util.formatDuration(progress) + "/"
                    + Util.formatDuration(playbackDuration);
            
            infoText.setText(info);
            
            // Reposting only while the player runs ends the once-a-second loop when the clip
            // finishes or is stopped.
            if (player.isPlaying()) {
                final CapturePlaybackProgressTask progressTask = new CapturePlaybackProgressTask(this);
                handler.postDelayed(progressTask, 1000);
            }
        }
    }
    
    @Override
    public void onClick(final View view) {
        
        switch (view.getId()) {
        
        case R.id.btnAudioPlayerPlay: {
            try {
                
                // Play works only from Main, that is after a recording has stopped and outputFile
                // names a finished clip.
                if (state == CaptureState.Main) {
                    
                    state = CaptureState.Playing_Back;
                    
                    // An existing player is reset rather than recreated so it can take a new data
                    // source. onStop releases it and nulls it, so after a restart a new one is
                    // built.
                    if (player == null)
                        player = new MediaPlayer();
                    else
                        player.reset();
                    
                    player.setOnCompletionListener(this);
                    player.setDataSource(outputFile.getAbsolutePath());
                    player.prepare();
                    player.start();
                    player.setVolume(1f, 1f);
                    
                    playbackDuration = player.getDuration();
                    
                    updateButtons(state);
                    
                    updatePlaybackProgress();
                }
            } catch (final Exception ioEx) {
                
                // A recording that cannot be played leaves the screen in Main, with its buttons.
                state = CaptureState.Main;
                updateButtons(state);
            }
            
            break;
        }
        
        case R.id.btnAudioPlayerStop: {
            
            if (state == CaptureState.Recording) {
                stopRecording();
            } else if (state == CaptureState.Playing_Back) {
                stopPlayback();
            }
            
            break;
        }
        
        case R.id.btnAudioPlayerRecord: {
            
            try {
                
                // Tapping record from Init or Main replaces the previous clip: its file is deleted
                // and any old recorder released before a new one is configured.
                if (state != CaptureState.Recording) {
                    
                    state = CaptureState.Recording;
                    
                    outputFile = new File(SpriteAnimation.getCacheDirectory(this),
                            "audio.amr");
                    
                    if (outputFile.exists())
                        outputFile.delete();
                    
                    if (recorder != null)
                        recorder.release();
                    
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    
                    // A 3GPP container with AMR narrowband audio. Source, format, encoder and
                    // output file must be set in this order, before prepare and start.
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    recorder.setOutputFile(outputFile.getAbsolutePath());
                    recorder.prepare();
                    recorder.start();
                    
                    updateButtons(state);
                    
                    // Cleared after start so the first progress call below marks the recording's
                    // start time.
                    recordStartTime = -1;
                    
                    updateRecordProgress();
                }
            } catch (final Exception ioEx) {
                
                // A recorder that cannot start (no microphone or no permission) leaves no
                // recording, so the screen goes back to Init and record can be tapped again.
                state = CaptureState.Init;
                updateButtons(state);
            }
            
            break;
        }
        
        case R.id.btnAudioPlayerSend: {
            
            // The calling activity reads the clip path under this key, and RESULT_OK plus finish
            // closes the screen.
            final Intent result = new Intent();
            result.putExtra("audio.capture.file.path",
                    outputFile.getAbsolutePath());
            
            setResult(RESULT_OK, result);
            
            finish();
            
            break;
        }
        }
    }
    
    /**
     * Called by the player at the end of the clip, which returns the screen to Main.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaplayer) {
        
        stopPlayback();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        state = CaptureState.Init;
        
        final Intent intent = getIntent();
        
        // The caller gives the limit in seconds, default 5, so the default limit is 5000 ms.
        maxLengthMs = intent.getIntExtra("net.belralia.android.maxLengthSecs",
                5) * 1000;
        
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(
                R.layout.audio_recorder, null, false);
        
        setContentView(layout);
        
        seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
        // A 0-99 range matches the percent values the progress methods compute.
        seekBar.setMax(99);
        
        recordButton = (ImageButton) layout.findViewById(R.id.btnAudioPlayerRecord);
        recordButton.setOnClickListener(this);
        
        playButton = (ImageButton) layout.findViewById(R.id.btnAudioPlayerPlay);
        playButton.setOnClickListener(this);
        
        stopButton = (ImageButton) layout.findViewById(R.id.btnAudioPlayerStop);
        stopButton.setOnClickListener(this);
        
        sendButton = (ImageButton) layout.findViewById(R.id.btnAudioPlayerSend);
        sendButton.setOnClickListener(this);
        
        updateButtons(state);
        
        infoText = (TextView) layout.findViewById(R.id.audioPlayerInfo);
    }
    
    @Override
    public void onStart() {
        
        super.onStart();
        
        // Each start, including a return to this screen, begins in Init with only the record
        // button, and clears the text and bar.
        state = CaptureState.Init;
        
        updateButtons(state);
        
        infoText.setText(null);
        seekBar.setProgress(0);
    }
    
    @Override
    public void onStop() {
        
        super.onStop();
        
        // Dropping to Init makes both progress methods return at their state checks. Both media
        // objects are released and nulled so a later record or play builds new ones.
        state = CaptureState.Init;
        
        if (recorder != null) {
            
            recorder.release();
            recorder = null;
        }
        
        if (player != null) {
            
            player.release();
            player = null;
        }
    }
}
