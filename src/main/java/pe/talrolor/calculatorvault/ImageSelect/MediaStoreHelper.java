package pe.talrolor.calculatorvault.ImageSelect;

/**
 * The name the audio locker uses for MediaScanner. It adds nothing, so audioFiles, selectedPaths
 * and the media store helpers are the very same statics that SelectAudioActivity fills.
 */
public class MediaStoreHelper extends MediaScanner {
}
