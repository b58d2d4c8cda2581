/*
 * Stand-in for a sound card, which this machine, the developers' and CI's lack: a Java Sound mixer
 * provider whose one mixer gives a SourceDataLine that takes the software synthesizer's audio and
 * drops it at the pace it would play, so that MicroEmulator's MIDI players open and run. It is on
 * the classpath of the run command and of the tests, never in the MIDlet jar.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider
{
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "drops audio at its playing pace", "1") {};
	private static final Line.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

	public Mixer.Info[] getMixerInfo () {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer (final Mixer.Info info) {
		return INFO.equals(info) ? new SilentMixer() : null;
	}

	private static final class SilentMixer implements Mixer
	{
		public Mixer.Info getMixerInfo () { return INFO; }
		public Line.Info[] getSourceLineInfo () { return new Line.Info[] { LINE_INFO }; }
		public Line.Info[] getTargetLineInfo () { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo (final Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo (final Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported (final Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
		/**
		 * getLine ignores its argument and always returns a new SilentLine, unlike Java Sound,
		 * where a mixer throws IllegalArgumentException for a line it does not support.
		 */
		public Line getLine (final Line.Info info) { return new SilentLine(); }
		public int getMaxLines (final Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		public Line[] getSourceLines () { return new Line[0]; }
		public Line[] getTargetLines () { return new Line[0]; }
		public void synchronize (final Line[] lines, final boolean maintainSync) { }
		public void unsynchronize (final Line[] lines) { }
		public boolean isSynchronizationSupported (final Line[] lines, final boolean maintainSync) { return false; }
		public Line.Info getLineInfo () { return new Line.Info(Mixer.class); }
		public void open () { }
		public void close () { }
		public boolean isOpen () { return true; }
		public Control[] getControls () { return new Control[0]; }
		public boolean isControlSupported (final Control.Type control) { return false; }
		public Control getControl (final Control.Type control) { throw new IllegalArgumentException(control.toString()); }
		public void addLineListener (final LineListener listener) { }
		public void removeLineListener (final LineListener listener) { }
	}

	/**
	 * A write returns after the playing time of its bytes; the frames written count as played.
	 */
	private static final class SilentLine implements SourceDataLine
	{
		private AudioFormat format = ((DataLine.Info)LINE_INFO).getFormats()[0];
		private int bufferSize = 4096;
		private long frames;
		private boolean open;
		private boolean running;

		public void open (final AudioFormat format, final int bufferSize) {
			this.format = format;
			if (bufferSize > 0) {
				this.bufferSize = bufferSize;
			}
			open = true;
		}

		public void open (final AudioFormat format) { open(format, 0); }
		public void open () { open(format, 0); }

		public int write (final byte[] data, final int offset, final int length) {
			// The write accepts any length and reports it all as written, leaving a partial frame
			// out of the count, whereas Java Sound throws IllegalArgumentException when the length
			// is not a whole number of frames.
			final long count = length / format.getFrameSize();
			try {
				Thread.sleep((long)(count * 1000 / format.getFrameRate()));
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			frames += count;
			return length;
		}

		public void start () { running = true; }
		public void stop () { running = false; }
		public void close () { open = false; running = false; }
		public boolean isOpen () { return open; }
		public boolean isRunning () { return running; }
		public boolean isActive () { return running; }
		public AudioFormat getFormat () { return format; }
		public int getBufferSize () { return bufferSize; }
		public int available () { return bufferSize; }
		public long getLongFramePosition () { return frames; }
		public int getFramePosition () { return (int)frames; }
		public long getMicrosecondPosition () { return (long)(frames * 1000000L / format.getFrameRate()); }
		/**
		 * drain returns at once because nothing is buffered: write has already waited out the
		 * playing time.
		 */
		public void drain () { }
		public void flush () { }
		public float getLevel () { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo () { return LINE_INFO; }
		public Control[] getControls () { return new Control[0]; }
		public boolean isControlSupported (final Control.Type control) { return false; }
		public Control getControl (final Control.Type control) { throw new IllegalArgumentException(control.toString()); }
		public void addLineListener (final LineListener listener) { }
		public void removeLineListener (final LineListener listener) { }
	}
}
