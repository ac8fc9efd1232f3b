/*
 * Holds a status snapshot made of StoyanRecord entries, a few scalar stoyan values and two
 * district lists. Each list is stored as a count under its own key (count, countPrOrdList,
 * countFrNearOrdDist) followed by 0-based entries, and loadFields reads them in the order
 * saveFields writes them. The getters return the live lists.
 */
package rhen.taxiandroid.packet;

import java.util.ArrayList;
import java.util.List;

public class StoyanStatus extends UniversalPacket {
	private List<StoyanRecord> stoyanOrders;
	boolean checkedOnStoyan;
	int currentStoyanId;
	int currentStoyanPosition;
	int freeNearestOrderColor;
	private List<DistrictPredvar> preliminaryOrders;
	private List<DistrictDistance> nearestOrderDistances;

	public StoyanStatus() {
		// The three lists are created here and never replaced, so saveFields needs no null checks.
		stoyanOrders = new ArrayList<>();
		preliminaryOrders = new ArrayList<>();
		nearestOrderDistances = new ArrayList<>();
	}

	@Override
	protected void loadFields(PreferenceStore prefs) {
		// A count of 0 or below leaves the record list empty.
		int cnt = prefs.getInt("count", 0);

		// Clearing first means a repeated load replaces the StoyanRecord entries instead of
		// appending to them.
		stoyanOrders.clear();
		for (int i = 0; i < cnt; i++) {
			// Each record is a new object loaded at its integer index, while the two district
			// lists below go through static load methods with string keys.
			StoyanRecord d = new StoyanRecord();
			d.load(prefs, i);
			stoyanOrders.add(d);
		}

		checkedOnStoyan = prefs.getBoolean("checkedOnStoyan", false);
		// -1 is passed as the default for both the id and the position.
		currentStoyanId = prefs.getInt("currentStoyanId", -1);
		currentStoyanPosition = prefs.getInt("currentStoyanPosition", -1);
		freeNearestOrderColor = prefs.getInt("freeNearestOrderColor", 0);

		cnt = prefs.getInt("countPrOrdList", 0);
		// Entries use the 0-based string keys "0", "1" and so on, unlike the 1-based keys
		// CommonPrefs uses for tariffs and districts.
		for (int i = 0; i < cnt; i++) {
			preliminaryOrders
					.add(DistrictPredvar.load(prefs, Integer.toString(i)));
		}

		cnt = prefs.getInt("countFrNearOrdDist", 0);
		for (int i = 0; i < cnt; i++) {
			nearestOrderDistances.add(DistrictDistance.load(prefs, Integer
					.toString(i)));
		}
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		// Each count is written before its entries, with the same 0-based indices the loader uses.
		prefs.putInt("count", this.stoyanOrders.size());

		for (int i = 0; i < this.stoyanOrders.size(); i++) {
			this.stoyanOrders.get(i).save(prefs, i);
		}
		prefs.putBoolean("checkedOnStoyan", this.checkedOnStoyan);
		prefs.putInt("currentStoyanId", this.currentStoyanId);
		prefs.putInt("currentStoyanPosition", this.currentStoyanPosition);
		prefs.putInt("freeNearestOrderColor", this.freeNearestOrderColor);

		prefs.putInt("countPrOrdList", this.preliminaryOrders.size());
		for (int i = 0; i < this.preliminaryOrders.size(); i++) {
			DistrictPredvar.save(prefs, Integer.toString(i),
					this.preliminaryOrders.get(i));
		}

		prefs.putInt("countFrNearOrdDist", this.nearestOrderDistances.size());
		for (int i = 0; i < this.nearestOrderDistances.size(); i++) {
			DistrictDistance.save(prefs, Integer.toString(i),
					this.nearestOrderDistances.get(i));
		}
	}

	public List<StoyanRecord> getStoyanOrders() {
		return this.stoyanOrders;
	}

	public boolean getCheckedOnStoyan() {
		return this.checkedOnStoyan;
	}

	public void setCheckedOnStoyan(boolean checkedOnStoyan) {
		this.checkedOnStoyan = checkedOnStoyan;
	}

	public int getCurrentStoyanId() {
		return this.currentStoyanId;
	}

	public void setCurrentStoyanId(int currentStoyanId) {
		this.currentStoyanId = currentStoyanId;
	}

	public int getCurrentStoyanPosition() {
		return this.currentStoyanPosition;
	}

	public void setCurrentStoyanPosition(int currentStoyanPosition) {
		this.currentStoyanPosition = currentStoyanPosition;
	}

	public List<DistrictPredvar> getPreliminaryOrders() {
		return this.preliminaryOrders;
	}

	public List<DistrictDistance> getNearestOrderDistances() {
		return this.nearestOrderDistances;
	}

	public int getFreeNearestOrderColor() {
		return this.freeNearestOrderColor;
	}
}
