/*
 * Plays back what was written, paced by Robolectric's clock. Both write paths add their byte
 * counts to one total. play() notes the start time, pause() and stop() fold the time played into a
 * frame count, and flush() empties both. The playback head is the frames played before the last
 * pause plus the frames that the elapsed time allows while playing, never more than the frames
 * written. A track that is given no more data therefore stops advancing, just as a starved track
 * does.
 */
package com.quasalio.host;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host part, standing in for the device's audio output: Robolectric's AudioTrack counts every
 * written frame as played at once; this one plays the written frames at the track's sample rate
 * against Robolectric's clock, so that playback positions advance as time passes.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  private long writtenBytes;
  private long playedFrames;
  private long playingSince = -1;

  /**
   * A frame is one sample for each channel. Float is 4 bytes a sample, 8-bit is 1, and every other
   * encoding counts as 2: for 16-bit stereo, 40000 bytes are 10000 frames.
   */
  private long writtenFrames() {
    int bytesPerSample = track.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4
        : track.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
    return writtenBytes / ((long) bytesPerSample * track.getChannelCount());
  }

  @Implementation
  @Override
  protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
    // Only a positive count is added, so an error code returned by the write leaves the total
    // unchanged.
    int written = super.native_write_byte(data, offset, size, format, blocking);
    if (written > 0) writtenBytes += written;
    return written;
  }

  @Implementation
  @Override
  protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
    int written = super.native_write_native_bytes(data, position, size, format, blocking);
    if (written > 0) writtenBytes += written;
    return written;
  }

  @Implementation
  @Override
  protected void play() {
    super.play();
    // A second play() while already playing keeps the first start time, so the time already played
    // is not lost.
    if (playingSince < 0) playingSince = SystemClock.elapsedRealtime();
  }

  @Implementation
  protected void pause() {
    // The position is taken while playingSince still holds the start time; clearing it first would
    // drop the time played since play().
    playedFrames = getPlaybackHeadPosition();
    playingSince = -1;
  }

  @Implementation
  protected void stop() {
    pause();
  }

  @Implementation
  @Override
  protected void flush() {
    super.flush();
    // Flushed data is gone, so the head restarts at 0. A playing track restarts its timing now, so
    // that time before the flush is not credited to new data.
    writtenBytes = 0;
    playedFrames = 0;
    if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime();
  }

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    long frames = playedFrames;
    // At 44100 Hz, 500 ms since play() adds 22050 frames.
    if (playingSince >= 0)
      frames += (SystemClock.elapsedRealtime() - playingSince) * track.getSampleRate() / 1000;
    // With 16-bit stereo and 40000 bytes written, that 22050 is capped to 10000.
    return (int) Math.min(frames, writtenFrames());
  }
}
