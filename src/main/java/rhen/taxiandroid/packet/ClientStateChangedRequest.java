/*
 * Carries the client's state to the server: numeric state codes, text fields, flags, a coefficient
 * pair and one order record. loadFields and saveFields read and write these in a PreferenceStore
 * under the same fixed keys, so a saved packet reloads with equal values. subState and
 * notSendEvent are outside that key set and live only in memory, through their setters. toString
 * lists every field for logging.
 */
package rhen.taxiandroid.packet;

public class ClientStateChangedRequest extends UniversalPacket 
{
	String jobComment;
	private int state;

	private int statePhotoOsmotr;

	private int subState;
	private String notSendEvent;
	private String message;
	private String information;
	private boolean toSend;
	private boolean hasNCOrder;
	private double dynKoef;
	private int gradeDynKoef;
	private String photoDelayNote;
	/**
	 * Created eagerly so that loadFields can fill it in place. setOrderRecord must not be given
	 * null, because loadFields, saveFields and getCurrentPoint all call into this object.
	 */
	OrderRecord orderRecord = new OrderRecord();

	@Override
	protected void loadFields(PreferenceStore pref) {
		// A missing key falls back to 0, an empty string or false, so a store lacking any of these
		// keys still loads.
		state = pref.getInt("state", 0);
		message = pref.getString("message", "");
		information = pref.getString("information", "");
		statePhotoOsmotr = pref.getInt("statePhotoOsmotr", 0);
		// jobComment is kept under the key "comment", not under its field name, and saveFields
		// uses the same key.
		jobComment = pref.getString("comment", "");
		// This packet holds a single order, so its record always takes index 0 in the store.
		orderRecord.load(pref, 0);
		toSend = pref.getBoolean("toSend", false);
		hasNCOrder = pref.getBoolean("hasNCOrder", false);
		dynKoef = pref.getDouble("dynKoef", 0);
		gradeDynKoef = pref.getInt("gradeDynKoef", 0);
		photoDelayNote = pref.getString("photoDelayNote", "");
	}

	@Override
	protected void saveFields(PreferenceStore pref) {
		// Writes the exact keys that loadFields reads. A new field needs both a put here and a get
		// there, or it will not survive a save and reload.
		pref.putInt("state", state);
		pref.putString("message", message);
		pref.putString("information", information);
		pref.putInt("statePhotoOsmotr", statePhotoOsmotr);
		pref.putString("comment", jobComment);
		orderRecord.save(pref, 0);
		pref.putBoolean("toSend", toSend);
		pref.putBoolean("hasNCOrder", hasNCOrder);
		pref.putDouble("dynKoef", dynKoef);
		pref.putInt("gradeDynKoef", gradeDynKoef);
		pref.putString("photoDelayNote", photoDelayNote);
	}


	public void setState(int state)
	{
		this.state = state;
	}
	
	public int getState()
	{
		return state;
	}
	
	public void setSubState(int subState)
	{
		this.subState = subState;
	}
	public int getSubState()
	{
		return subState;
	}
			
	public void setNotSendEvent(String notSendEvent)
	{
		this.notSendEvent = notSendEvent;
	}
	public String getNotSendEvent()
	{
		return notSendEvent;
	}
	
	public String getMessage(){
		return message;
	}

	public int getStatePhotoOsmotr()
	{
		return statePhotoOsmotr;
	}

	public OrderRecord getOrderRecord() {
		return orderRecord;
	}

	public void setOrderRecord(OrderRecord orderRecord) {
		this.orderRecord = orderRecord;
	}

	/**
	 * The order's pick-up point: its "from" address and coordinates.
	 */
	public AddressItem getCurrentPoint() {
		AddressItem point = new AddressItem();
		point.setAddress(orderRecord.getFrom());
		point.setLatitude(orderRecord.getLatitude());
		point.setLongitude(orderRecord.getLongitude());
		return point;
	}

	public boolean isToSend() {
		return toSend;
	}

	/**
	 * Stored under "hasNCOrder"; toString labels the same value hasNotCompleteOrder.
	 */
	public boolean isHasNCOrder() {
		return hasNCOrder;
	}

	public void setHasNCOrder(boolean hasNCOrder) {
		this.hasNCOrder = hasNCOrder;
	}

	public double getDynKoef() {
		return dynKoef;
	}

	public int getGradeDynKoef() {
		return gradeDynKoef;
	}

	public String getPhotoDelayNote() {
		return photoDelayNote;
	}

	@Override
	public String toString() {
		return "PacketClientStateChangedRequest{" +
				"state=" + state +
				", statePhotoOsmotr=" + statePhotoOsmotr +
				", subState=" + subState +
				", notSendEvent='" + notSendEvent + '\'' +
				", message='" + message + '\'' +
				", information='" + information + '\'' +
				", toSend=" + toSend +
				", hasNotCompleteOrder=" + hasNCOrder +
				", dynKoef=" + dynKoef +
				", gradeDynKoef=" + gradeDynKoef +
				", photoDelayNote='" + photoDelayNote + '\'' +
				", orderRecord=" + orderRecord +
				", jobComment='" + jobComment + '\'' +
				'}';
	}
}
