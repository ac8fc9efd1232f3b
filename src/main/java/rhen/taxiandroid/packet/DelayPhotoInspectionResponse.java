/*
 * Adds no fields to SimpleResponse; only toString differs, printing the inherited message and
 * successful values.
 */
package rhen.taxiandroid.packet;

public class DelayPhotoInspectionResponse extends SimpleResponse  {
	 public DelayPhotoInspectionResponse() {

	  }


	  @Override
	  public String toString() {
	    return "PacketTakeDelayPhotoosmotrResponse" + " [message=" + this.message + ", successful=" + this.successful +  "]";
	  }
}
