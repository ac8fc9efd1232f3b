/*
 * Checked exception thrown by RequestSender.sendAndWait when cancelAll ended the wait.
 */
package rhen.taxiandroid.comm;

public class CancelledException extends Exception {
}
