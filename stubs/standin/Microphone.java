package standin;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the phone's microphone, fed to Robolectric's AudioRecord: like a real one it
 * delivers samples at the recording rate (a read of n samples takes n / rate seconds) instead of
 * at once, and what it hears is a sine tone of the loudness that is set (0 is silence).
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private static final int RATE = 8000;
    private static final double TONE_HZ = 440;
    public static volatile int amplitude;
    private long sampleIndex;

    private Microphone() {
    }

    public static void plugIn() {
        amplitude = 0;
        ShadowAudioRecord.setSourceProvider(record -> new Microphone());
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        try {
            // isBlocking is ignored, so even a non-blocking read waits, unlike AudioRecord's.
            Thread.sleep(sizeInShorts * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < sizeInShorts; i++, sampleIndex++) {
            audioData[offsetInShorts + i] = (short) (amplitude * Math.sin(2 * Math.PI * TONE_HZ * sampleIndex / RATE));
        }
        return sizeInShorts;
    }
}
