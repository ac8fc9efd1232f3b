package rhen.taxiandroid.packet;

import java.util.ArrayList;
import java.util.List;

public class ListHistoryMessageResponse extends UniversalPacket 
{
	/**
	 * Messages are numbered from 0 under "countMsg". The list is created on first use.
	 */
	List<HistoryMessage> messages;
	
	@Override
	protected void loadFields(PreferenceStore pref) 
	{
		int countMsg = pref.getInt("countMsg", 0);
		// Cleared first so a reused instance holds only the messages just read.
		getMessages().clear();
		
		for (int i=0; i<countMsg; i++)
		{
			HistoryMessage message = new HistoryMessage();
			message.load(pref, i);
			getMessages().add(message);
		}
	}

	@Override
	protected void saveFields(PreferenceStore pref) 
	{
		pref.putInt("countMsg", getMessages().size());
		int i = 0;
		for (HistoryMessage msg : getMessages())
		{
			msg.save(pref, i++);
		}

	}
	

    public List<HistoryMessage> getMessages()
    {
        if (messages==null)
            messages = new ArrayList<HistoryMessage>();
        return messages;
    }   

	public String toString() 
	{
		return "PacketListHistoryMessageResponse [messages=" + messages + "]";
	}
}
