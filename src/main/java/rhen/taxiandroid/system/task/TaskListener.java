/*
 * Receives a task's status with a progress number, where -1 means none, and its completion.
 */
package rhen.taxiandroid.system.task;

public interface TaskListener {

	void onProgress(String status, int progress);
	
	void onDone();
}
