/*
 * Reports progress of a task measured against a known total size, printing to standard output.
 * Each call to progress passes the amount done so far; a line with the percentage and an estimated
 * remaining time is printed the first time a new multiple of the interval is reached. The run time
 * since construction is printed once, on the first call that reaches 100%.
 */
package solvaVel;

/**
 * This class calculates the progress in reading or parsing a file.
 *
 */
public class ProgressObserver {
	private final long FILE_SIZE;
	private double percentIntervalls, percentProgress;
	private double startTime;
	private boolean timePrinted = false;

	public ProgressObserver(long fileSize, int percentIntervalls) {
		FILE_SIZE = fileSize;
		this.percentIntervalls = percentIntervalls;
		percentProgress = 0;
		startTime = System.currentTimeMillis();
	}

	public void progress(long done) {
		int progress = (int) (100.0f * ((float) done / FILE_SIZE));
		// Only exact multiples print, so with interval 5 a jump from 24% to 26% prints nothing;
		// progress > percentProgress also keeps the divisor below above zero.
		if( (progress%percentIntervalls) == 0 && progress > percentProgress) {
			percentProgress = progress;
			// Elapsed time per percent times the percent left, e.g. 50 s elapsed at 25% gives
			// 50/25*75 = 150 s remaining.
			double calcTotalTime = ((System.currentTimeMillis() - startTime) / percentProgress) * (100 - percentProgress);
			System.out.println(percentProgress + "% done, estimated time remaining (h:mm:ss): " + convertTime(calcTotalTime));
		}
		// timePrinted stops later calls at or above 100% from printing the run time again.
		if(progress >= 100 && timePrinted == false) {
			System.out.println();
			System.out.println("Run time (h:mm:ss): " + convertTime(System.currentTimeMillis() - startTime));
			System.out.println();
			timePrinted = true;
		}
	}
	
	/**
	 * Converts milliseconds into hours, minutes and seconds.
	 * @param milliseconds
	 * @return Formatted string containing time in hours, minutes and seconds.
	 */
	private String convertTime(double milliseconds) {
		
		// For 3,725,000 ms this gives 1 hour, 2 minutes and 5 seconds, formatted as "1:02:05";
		// hours are never zero-padded.
		int hours = (int) (milliseconds/(3600*1000));
		int minutes = (int) ((milliseconds%(3600*1000))/(1000*60));
		int seconds = (int) (((milliseconds%(3600*1000))%(60*1000))/(1000));
	
		String time = "";
		
		if(minutes < 10) {
			if(seconds < 10)
				time = hours + ":0" + minutes + ":0" + seconds;
			else
				time = hours + ":0" + minutes + ":" + seconds;
		} else {
			if(seconds < 10)
				time = hours + ":" + minutes + ":0" + seconds;
			else
				time = hours + ":" + minutes + ":" + seconds;
		}
		
		return time;
	}
	
}
