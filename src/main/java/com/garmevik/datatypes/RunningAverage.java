package com.garmevik.datatypes;

/**
 * This class keeps track of the count and total of some value so
 * that a running average can be computed and maintained.
 */
public class RunningAverage {
	/** The number of samples contributing to this RunningAverage **/
	private long count;
	/** The total of the values contributing to this RunningAverage **/
	private long total;
	
	public RunningAverage(long count, long total) {
		this.count = count;
		this.total = total;
	}
	
	public RunningAverage() {
		this.count = 0;
		this.total = 0;
	}
	
	public long getCount() {
		return count;
	}
	
	public long getTotal() {
		return total;
	}
	
	public long getAverage() {
		// Integer division truncates: a total of 7 over 2 samples gives 3. With no samples, the
		// result is 0.
		return count == 0 ? 0 : total / count;
	}
	
	/**
	 * Add a new sample to the running average and compute the new average.
	 * 
	 * @param value	new sample
	 * @return the new average, which is the running total divided by the number of samples
	 */
	public long addSample(long value) {
		total += value;
		count++;
		// Truncates the same way getAverage does.
		return total / count;
	}
}
