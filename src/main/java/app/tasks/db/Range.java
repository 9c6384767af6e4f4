/*
 * Plain holder of a public start and end pair, unchecked.
 */
package app.tasks.db;

public class Range {

	public Range() {}

	public int start;
	public int end;
	
}
