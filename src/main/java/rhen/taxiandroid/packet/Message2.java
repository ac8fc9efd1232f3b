/*
 * A stored message with an index, date text, title and body, loaded from and saved to a
 * PreferenceStore under keys ending in its list position.
 */
package rhen.taxiandroid.packet;

public class Message2 {
	int idx;
	String msgDate;
	String title;
	String body;

	void load(PreferenceStore prefs, int index) {
		idx = prefs.getInt("idx"+index, -1);
		msgDate = prefs.getString("msgDate"+index, "");
		title = prefs.getString("title"+index, "");
		body = prefs.getString("body"+index, "");
	}

	void save(PreferenceStore prefs, int index) {
		prefs.putInt("idx"+index, idx);
		prefs.putString("msgDate"+index, msgDate);
		prefs.putString("title"+index, title);
		prefs.putString("body"+index, body);
	}

	public String getMsgDate() {
		return msgDate;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Newlines become spaces and carriage returns are dropped, so "a\r\nb" gives "a b".
	 */
	public String getBodyOneLine() {
		return body.replace("\n", " ").replace("\r", "");
	}
}
