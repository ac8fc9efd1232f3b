/*
 * Base for packets whose body is a list of OrderRecord objects. The list is stored as a count
 * under "countOrd", with each record saved by index from 0. Subclasses such as
 * ListFreeOrdersResponse add only a log label.
 */
package rhen.taxiandroid.packet;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Abstract class describes packet where body included
 * Vector object of order object
 * 
 */
public abstract class OrdersListPacket extends UniversalPacket
{
    /**
     * Created lazily by getOrders; toString prints this raw field, so it can show null.
     */
    Vector orders;
    
    @Override
    protected void loadFields(PreferenceStore pref)   {
      int countOrd = pref.getInt("countOrd", 0);
      // Cleared first, so loading replaces the list. For example, countOrd=3 loads records 0, 1
      // and 2.
      getOrders().removeAllElements();
      for (int i=0; i<countOrd; i++)
      {
        OrderRecord order = new OrderRecord();
        order.load(pref, i);
        getOrders().addElement(order);
      }
    }

    @Override
    protected void saveFields(PreferenceStore pref)   {
      pref.putInt("countOrd", getOrders().size());
      Enumeration e = getOrders().elements();
      int i=0;
      while (e.hasMoreElements())
      {
        // Every element must be an OrderRecord, or this cast throws ClassCastException.
        OrderRecord or = (OrderRecord)e.nextElement();
        or.save(pref, i++);
      }
    }

    /**
     * Return Vector object of orders
     * 
     * @return Vector orders
     */
    public Vector getOrders()
    {
        // Lazy creation lets loadFields, saveFields and callers use the list without a null check.
        if (orders==null)
            orders = new Vector();
        return orders;
    }
    

    public String toString() 
    {
      return "AbstractPacketListOrders [orders=" + orders + "]";
    }    


}
