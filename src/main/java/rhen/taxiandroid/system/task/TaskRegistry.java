/*
 * Lets TaskProgressDialog drop a task that finished, was cancelled or was replaced.
 */
package rhen.taxiandroid.system.task;

public interface TaskRegistry {
	void unregister(BaseTask task);
}
