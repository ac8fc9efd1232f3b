/*
 * Packet that reports a finished trip: cost, distances, idle and trip times, tariff, order, start
 * and end dates, and a list of TripInfo entries. loadFields and saveFields map each field to a
 * fixed store key, and the two must use the same keys. The TripInfo list is written as a count
 * under TRIPMINFO_CNT, followed by one entry for each suffix from "1" up to that count.
 */
package rhen.taxiandroid.packet;

import java.util.Date;
import java.util.Vector;

public class PacketTripFinishedInfoRequest extends UniversalPacket {

	private String _cost;
	private String _distance;
	private String _allDistance;
	private String _idlePeriod;
	private String _timeTrip;
	private String _timeMove;
	private int _tariffId;
	private String _tariffName;
	private int _orderId;
	private Date _startTime;
	private Date _endTime;
	private String _freeStand;
	/**
	 * Raw Vector of TripInfo. loadFields always replaces it, and saveFields needs it non-null
	 * because it reads its size.
	 */
	private Vector _tripMInfoList;
	private String _costfix;
	private String _costTax;
	
		
	@Override
	protected void loadFields(PreferenceStore store)
	{		
		// Money, distance and time values stay as strings and default to "0" when absent, so no
		// number parsing happens here.
		_cost = store.getString("cost", "0");
		_distance = store.getString("dist", "0");
		_allDistance = store.getString("allDist", "0");
		_idlePeriod = store.getString("idle", "0");
		_timeTrip = store.getString("timeTrip", "0");		
		_tariffId = store.getInt("tariffid", 0);
		_tariffName = store.getString("tariffname", "");
		// -1 marks a missing order id, unlike the 0 default used for tariffid.
		_orderId = store.getInt("orderid", -1);
		_startTime = store.getDate("start", null);
		_endTime = store.getDate("end", null);
		_freeStand = store.getString("freestand", null);
		
		int count = store.getInt("TRIPMINFO_CNT", 0);
		_tripMInfoList = new Vector();
				
		// Suffixes are 1-based to match saveFields: with a count of 3, entries are read from "1",
		// "2" and "3", and a count of 0 or less leaves the list empty.
		for (int i = 1; i <= count; i++)
		{
			_tripMInfoList.addElement(TripInfo.load(store, Integer.toString(i)));
		}
		
		// These three keys are read after the list, mirroring the order in which saveFields writes
		// them.
		_costfix = store.getString("costfix", "0");
		_costTax = store.getString("costtax", "0");
		_timeMove = store.getString("timemove", "0");
	}
	
	@Override
	protected void saveFields(PreferenceStore store)
	{
		store.putString("cost", _cost);
		store.putString("dist", _distance);
		store.putString("allDist", _allDistance);
		store.putString("idle", _idlePeriod);
		store.putString("timeTrip", _timeTrip);		
		store.putInt("tariffid", _tariffId);
		store.putString("tariffname", _tariffName);
		store.putInt("orderid", _orderId);
		store.putDate("start", _startTime);
		store.putDate("end", _endTime);
		store.putString("freestand", _freeStand);
		
		// save tripminfo list
		store.putInt("TRIPMINFO_CNT", _tripMInfoList.size());
		
		// Index i - 1 into the Vector pairs with the 1-based suffix i, so element 0 is saved under
		// "1", as loadFields expects.
		for (int i = 1; i <= _tripMInfoList.size(); i++)
		{
			TripInfo ti = (TripInfo)_tripMInfoList.elementAt(i - 1);
			TripInfo.save(store, Integer.toString(i), ti);
		}
		
		store.putString("costfix", _costfix);
		store.putString("costtax", _costTax);
		store.putString("timemove", _timeMove);
	}
	
	public void setCost(String cost) {
		_cost = cost;
	}
	
	public void setDistance(String distance) {
		_distance = distance;
	}
	
	public void setAllDistance(String allDistance) {
		_allDistance = allDistance;
	}
	
	public void setIdlePeriod(String idlePeriod) {
		_idlePeriod = idlePeriod;
	}
	
	public void setTimeTrip(String timeTrip) {
		_timeTrip = timeTrip;
	}
	
	public void setTariffId(int tariffId) {
		_tariffId = tariffId;
	}
	
	public void setTariffName(String tariffName) {
		_tariffName = tariffName;
	}
	
	public void setOrderId(int orderId) {
		_orderId = orderId;
	}
	
	public void setStartTime(Date startTime) {
		_startTime = startTime;
	}
	
	public void setEndTime(Date endTime) {
		_endTime = endTime;
	}
	
	public void setFreeStand(String freeStand) {
		_freeStand = freeStand;
	}
	
	public void setTripMInfoList(Vector tripMInfoList) {
		_tripMInfoList = tripMInfoList;
	}
	
	public void setCostFix(String costFix) {
		_costfix = costFix;
	}
	
	public void setCostTax(String costTax) {
		_costTax = costTax;
	}
	
	
	@Override
	public String toString() {
		return "PacketTripFinishedInfoRequest [_allDistance="
				+ _allDistance + ", _cost=" + _cost + ", _costfix=" + _costfix
				+ ", _costTax=" + _costTax + ", _distance=" + _distance
				+ ", _endTime=" + _endTime + ", _idlePeriod=" + _idlePeriod
				+ ", _orderId=" + _orderId + ", _startTime=" + _startTime
				+ ", _tariffId=" + _tariffId + ", _tariffName=" + _tariffName
				+ ", _timeTrip=" + _timeTrip + ", _freeStand=" + _freeStand
				+ ", _timeMove=" + _timeMove + ", _tripMInfoList=" + TripInfo.serializeList(_tripMInfoList)
				+ "]";
	}

	public void setTimeMove(String timeMove) {
		_timeMove = timeMove;		
	}	

}
