package rhen.taxiandroid.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a session request: a return code, a session key, and lists of vehicles
 * and drivers. Each list is stored as a count key followed by items saved under indices starting
 * at 1. loadFields rebuilds the lists from those counts.
 */
public class CreateSessionResponse extends UniversalPacket {

  private int retcode = 0;
  private String sessionKey = "";
  private List<VehicleInfo> vehicles = new ArrayList<>();
  private List<DriverInfo> drivers = new ArrayList<>();

  @Override
  protected void loadFields(PreferenceStore pref) {
    retcode = pref.getInt("retcode", 0);
    sessionKey = pref.getString("sessionkey", "");

    int vehiclesCnt = pref.getInt("vehiclesCnt", 0);
    // Items use indices 1 to vehiclesCnt. For example, a count of 2 loads slots 1 and 2, which
    // matches the numbering saveFields writes.
    for (int i = 1; i <= vehiclesCnt; i++) {
      VehicleInfo vi = new VehicleInfo();
      vi.load(pref, i);
      // Items are appended without clearing first, so loading into an instance that already holds
      // vehicles keeps the earlier ones at the front.
      vehicles.add(vi);
    }

    int driversCnt = pref.getInt("driversCnt", 0);
    for (int i = 1; i <= driversCnt; i++) {
      DriverInfo di = new DriverInfo();
      di.load(pref, i);
      drivers.add(di);
    }
  }

  @Override
  protected void saveFields(PreferenceStore pref) {
    pref.putInt("retcode", retcode);
    pref.putString("sessionkey", sessionKey);

    pref.putInt("vehiclesCnt", vehicles.size());
    // The counter starts at 1 for each list, so vehicle and driver slots line up with the loops in
    // loadFields.
    int i = 1;
    for (VehicleInfo vi : vehicles) {
      vi.save(pref, i++);
    }

    pref.putInt("driversCnt", drivers.size());
    // Reset to 1 so the driver slots do not continue on from the last vehicle index.
    i = 1;
    for (DriverInfo di : drivers) {
      di.save(pref, i++);
    }
  }

  public String getSessionKey() {
    return sessionKey;
  }

  public List<VehicleInfo> getVehicles() {
    return vehicles;
  }

  public List<DriverInfo> getDrivers() {
    return drivers;
  }

  public int getRetcode() {
    return retcode;
  }

  @Override
  public String toString() {
    return "PacketCreateSessionResponse{" +
            "retcode=" + retcode +
            ", sessionkey='" + sessionKey + '\'' +
            ", vehicles=" + vehicles +
            ", drivers=" + drivers +
            '}';
  }

}
