/*
 * A concrete SidPacket with nothing added, registered as id 104 to send only a sid.
 */
package rhen.taxiandroid.packet;

public class SidOnlyPacket extends SidPacket {
}
