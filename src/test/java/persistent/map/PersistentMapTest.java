/*
 * Checks that the persistent map and list return new versions from each change while every earlier
 * version keeps its contents, including keys that share a hash bucket and list indices past the
 * end.
 */
package persistent.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PersistentMapTest {

    @Test
    public void putKeepsOldVersionsAndCollidingKeysApart() {
        PersistentHashMap<String, Integer> empty = PersistentHashMap.empty();
        PersistentHashMap<String, Integer> one = empty.put("Aa", 1);
        // "Aa" and "BB" have the same hashCode, so they share a bucket.
        PersistentHashMap<String, Integer> two = one.put("BB", 2);
        PersistentHashMap<String, Integer> replaced = two.put("Aa", 3);

        // Each put leaves the map it was called on unchanged.
        assertNull(empty.get("Aa"));
        assertEquals(Integer.valueOf(1), one.get("Aa"));
        assertNull(one.get("BB"));
        assertEquals(Integer.valueOf(1), two.get("Aa"));
        assertEquals(Integer.valueOf(2), two.get("BB"));
        assertEquals(Integer.valueOf(3), replaced.get("Aa"));
        // Replacing Aa in a shared bucket keeps BB's entry.
        assertEquals(Integer.valueOf(2), replaced.get("BB"));
    }

    @Test
    public void listPrependGetRemoveAndBounds() {
        PersistentList<String> abc = PersistentList.<String>empty().prepend("c").prepend("b").prepend("a");
        // Removing index 1 gives a new list and leaves abc whole.
        PersistentList<String> ac = abc.removeAt(1);

        List<String> seen = new ArrayList<>();
        for (String s : abc)
            seen.add(s);
        // Prepending c, b, then a makes a the head, so iteration runs a, b, c.
        assertEquals(List.of("a", "b", "c"), seen);
        assertEquals(3, abc.size());
        assertEquals("b", abc.get(1));
        assertEquals(2, ac.size());
        assertEquals("c", ac.get(1));
        // An index equal to size must throw IndexOutOfBoundsException.
        try {
            ac.get(2);
            fail("get(size) must throw");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
