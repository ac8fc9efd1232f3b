/*
 * Checked exception with no message or fields of its own.
 */
package rhen.taxiandroid.comm;

public class SendException extends Exception {
}
