/*
 * Holds start, end and duration values as longs, all set to zero when constructed.
 */
package pe.talrolor.calculatorvault.ImageSelect;

public class PlaybackTiming {
	private long startTime;
	private long endTime;
	private long duration;

	public PlaybackTiming(){
		this.startTime=0;
		this.endTime=0;
		this.duration=0;
	}
}
