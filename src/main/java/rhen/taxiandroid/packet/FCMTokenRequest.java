/*
 * Sends the device's Firebase Cloud Messaging token under the key "token". The field starts empty,
 * so a token that was never set is saved as an empty string.
 */
package rhen.taxiandroid.packet;

public class FCMTokenRequest extends UniversalPacket {

    private String token = "";

    @Override
    protected void loadFields(PreferenceStore pref) {
        token = pref.getString("token", "");
    }

    @Override
    protected void saveFields(PreferenceStore pref) {
        pref.putString("token", token);
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "PacketFCMTokenRequest{ token='" + token + "'}";
    }

}
