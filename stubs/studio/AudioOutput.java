/*
 * Stand-in for the device's audio output: Robolectric's AudioTrack takes no
 * float writes. This one passes them on as bytes and blocks for as long as
 * the frames take at the track's rate, as a device does.
 */
package studio;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {

  @RealObject AudioTrack track;

  @Implementation
  protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
    ByteBuffer b = ByteBuffer.allocate(size * 4).order(ByteOrder.nativeOrder());
    b.asFloatBuffer().put(data, offset, size);
    int floats = native_write_native_bytes(b, 0, size * 4, format, blocking) / 4;
    long nanos = floats / track.getChannelCount() * 1_000_000_000L / track.getSampleRate();
    try {
      Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return floats;
  }
}
