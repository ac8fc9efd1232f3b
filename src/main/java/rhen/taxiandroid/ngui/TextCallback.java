/*
 * Callback with a single method that receives one string, so within this package a lambda can
 * implement it.
 */
package rhen.taxiandroid.ngui;

interface TextCallback {
    void accept(String s);
}
