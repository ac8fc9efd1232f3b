package rhen.taxiandroid.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of Message2 items, stored as a count under "countMsg" and each message saved by
 * index from 0.
 */
public class ListHistoryMessageResponse extends UniversalPacket 
{
	List<Message2> messages;
	
	@Override
	protected void loadFields(PreferenceStore pref) 
	{
		int countMsg = pref.getInt("countMsg", 0);
		// Cleared first, so loading replaces the list. For example, countMsg=2 loads indices 0 and
		// 1.
		getMessages().clear();
		
		for (int i=0; i<countMsg; i++)
		{
			Message2 message = new Message2();
			message.load(pref, i);
			getMessages().add(message);
		}
	}

	@Override
	protected void saveFields(PreferenceStore pref) 
	{
		pref.putInt("countMsg", getMessages().size());
		// Indices start at 0 here to match the loop in loadFields.
		int i = 0;
		for (Message2 msg : getMessages())
		{
			msg.save(pref, i++);
		}

	}
	

    /**
     * Creates the list on first use, so loadFields and saveFields never see null.
     */
    public List<Message2> getMessages()
    {
        if (messages==null)
            messages = new ArrayList<Message2>();
        return messages;
    }   

	public String toString() 
	{
		return "PacketListHistoryMessageResponse [messages=" + messages + "]";
	}
}
