/*
 * Checked exception thrown when sendAndWait's wait ends with no response.
 */
package rhen.taxiandroid.comm;

public class NoResponseException extends Exception {
}
