/*
 * Streams PCM audio for a GamePlayer through one Android AudioTrack at a time. OpenAudio releases
 * any earlier track, maps the bit depth and channel count to AudioTrack constants and starts a
 * streaming track; PlayPCM writes samples into it until DestroyAudio stops and releases it and
 * asks the player to tear down. Position callbacks every 4096 frames are forwarded to the player's
 * onComplete.
 */
package com.fendavan.machine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayBack {

    private int m_channel;
    private AudioTrack m_audioTrack;
    private AudioCallback m_callback = new AudioCallback();
    
    private GamePlayer mPlayer;
    
    AudioPlayBack(GamePlayer player) {
    	mPlayer = player;
    }
    
    /**
     * Returns 1 on success and 0 for unsupported formats (bits other than 8 or 16, channels other
     * than 1 or 2) or when building or starting the track throws; e.g. (44100, 2, 16, 8192) opens
     * a stereo 16-bit stream. The old track is released first, so a rejected format leaves no
     * track open.
     */
    public int OpenAudio(int sampleRateInHz, int channelCount,
            int bitsPerSample, int bufferSizeInBytes) {
        try {
            if (null != m_audioTrack) {
                    m_audioTrack.stop();
                    m_audioTrack.release();                
                    m_audioTrack = null;
            }

            int audioBits = AudioFormat.ENCODING_PCM_16BIT;
            if (bitsPerSample == 16) {
                audioBits = AudioFormat.ENCODING_PCM_16BIT;
            } else if (bitsPerSample == 8) {
                audioBits = AudioFormat.ENCODING_PCM_8BIT;
            } else {
                return 0;
            }

            int audioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            if (channelCount == 2) {
                audioChannel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            } else if (channelCount == 1) {
                audioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            } else {
                return 0;
            }
            
            m_channel = channelCount;
            int streamType = AudioManager.STREAM_MUSIC;
            int trackMode  = AudioTrack.MODE_STREAM;

            m_audioTrack = new AudioTrack(streamType, sampleRateInHz,
                    audioChannel, audioBits, bufferSizeInBytes, trackMode);
            m_audioTrack.setPlaybackPositionUpdateListener(m_callback);
            // The period is counted in frames, so in stereo each callback covers 8192 shorts
            // written.
            m_audioTrack.setPositionNotificationPeriod(4096);
            m_audioTrack.play();
            return 1;
        } catch(Exception e) {
        }
        return 0;
    }

    /**
     * pcmSize counts shorts, not bytes; returns what AudioTrack.write reports, or 0 when there is
     * no buffer or no open track.
     */
    public int PlayPCM(short[] pcmStorage, int pcmSize) {
        int result = 0;
        if (null != pcmStorage) {
        	if( null != m_audioTrack ) {
        		result = m_audioTrack.write(pcmStorage, 0, pcmSize);
        	}
        }
        return result;
    }

    /**
     * DestroyPlayer runs even when no track was open.
     */
    public void DestroyAudio() {
        if( null != m_audioTrack ){
            m_audioTrack.stop();
            m_audioTrack.release();
        }
        m_audioTrack = null;
        DestroyPlayer();
    }

    private int DestroyPlayer()
    {
    	return mPlayer.DestroyPlayer();
    }
    
    private void onComplete()
    {
    	mPlayer.onComplete();
    }

/**
 * No marker position is set in this class, so the periodic notification is what drives onComplete.
 */
private class AudioCallback implements AudioTrack.OnPlaybackPositionUpdateListener {
    @Override
    public void onMarkerReached(AudioTrack track) {
        onComplete();
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        onComplete();
    }
}

}
