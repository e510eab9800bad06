/*
 * Device stand-in for Robolectric's AudioTrack, which takes no 16-bit samples: it accepts each
 * written sample and reports all of them as played, so speech runs to its end with no sound card.
 */
package cn.alsabex.app;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackStandIn extends ShadowAudioTrack {
	private int played;
	@Implementation protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) { played += size; return size; }
	@Override @Implementation protected int getPlaybackHeadPosition() { return played; }
}
