/*
 * Collects login details (poz, vehicle and driver ids, password and PIN) through setters.
 * saveFields stores them under lowercase keys such as "vehicleid", and loadFields reads the same
 * keys back.
 */
package rhen.taxiandroid.packet;

public class CreateSessionRequest extends UniversalPacket {

  private int poz;
  private int vehicleId;
  private int driverId;
  /**
   * Password and PIN start as empty strings, so saveFields writes null only if a setter was given
   * null.
   */
  private String password = "";
  private String pinCode = "";

  @Override
  protected void loadFields(PreferenceStore pref) {
    poz = pref.getInt("poz", 0);
    password = pref.getString("password", "");
    vehicleId = pref.getInt("vehicleid", 0);
    driverId = pref.getInt("driverid", 0);
    // A missing "pincode" key loads as "0", while a new instance starts with an empty pinCode, so
    // the two defaults differ.
    pinCode = pref.getString("pincode", "0");
  }

  @Override
  protected void saveFields(PreferenceStore pref) {
    pref.putInt("poz", poz);
    pref.putString("password", password);
    pref.putInt("vehicleid", vehicleId);
    pref.putInt("driverid", driverId);
    pref.putString("pincode", pinCode);
  }

  public void setPoz(int poz) {
    this.poz = poz;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setVehicleId(int vehicleId) {
    this.vehicleId = vehicleId;
  }

  public void setDriverId(int driverId) {
    this.driverId = driverId;
  }

  public void setPinCode(String pinCode) {
    this.pinCode = pinCode;
  }

  @Override
  public String toString() {
    return "PacketCreateSessionRequest{" +
            "pozyvnoi=" + poz +
            ", password=" + password +
            ", vehicleid=" + vehicleId +
            ", driverid=" + driverId +
            ", pincode=" + pinCode +
            '}';
  }

}
