package rhen.taxiandroid.packet;

/**
 * A credit request with no body fields: both store hooks are empty, so it writes nothing and reads
 * nothing back.
 */
public class CreditRequest extends UniversalPacket 
{
    @Override
    protected void loadFields(PreferenceStore pref) {
    }

    @Override
    protected void saveFields(PreferenceStore pref) {
    }
    
    public String toString() 
    {
        return "PacketCreditRequest";
    }
    

}
