/*
 * Bundles many shared settings into one packet: tariffs, message templates, taxometer options,
 * display flags and available districts. loadFields and saveFields map each field to a named key
 * in a PreferenceStore, and each list is stored as a count key followed by indexed entries, so
 * both methods must agree on every key and index base or a round trip loses data. The constructor
 * sets the defaults of an object that was never loaded. loadFields assigns every field and builds
 * new tariff and district lists each time. Static helpers split strings and convert date-time text
 * in a fixed day.month.year hour-minute-second layout.
 */
package rhen.taxiandroid.packet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class CommonPrefs extends UniversalPacket {
	int intervalSendGps;
	/**
	 * Stored as a count under "mc" plus one entry per 0-based key "m0", "m1" and so on; both the
	 * constructor and loadFields assign a real array, so it is not null after either.
	 */
	String[] messageTempls;
	private String defaultLogo;
	/**
	 * Stored as a count under TARIFFCOUNT plus entries keyed "1" to "n", a 1-based index unlike
	 * the templates.
	 */
	private List<Tariff> tariffs;
	/**
	 * Persisted under the key TAXOMETERAFTERNSEC; -1 on a fresh object.
	 */
	private int taxometerAfterNMin;
	int maxWaitTime;
	/**
	 * Holds the creation time until loadFields replaces it; loadFields passes the current time as
	 * its default.
	 */
	private Date dateTimeServer = new Date();
	/**
	 * Saved twice: exactly under TAXOMETRSUMROUND2 and as a small code under TAXOMETRSUMROUND (see
	 * saveFields).
	 */
	private BigDecimal taxometerSumRound;
	private String waitTimeList;
	private int limDistEnableTax;
	private boolean askRating;
	private String incompatiblePrgs;
	private int maxFinishRayonCnt;
	/**
	 * Offset from UTC in whole hours, not milliseconds.
	 */
	private int timeZoneOffset;
	private boolean showFreeOrderStrict;
	/**
	 * -1 both on a fresh object and as the default passed by loadFields.
	 */
	private int breakingNewsId;
	private String limetaxiPath;
	private boolean freeShowDist;
	private boolean payByCardEnabled;
	private boolean freeShowCost;
	private boolean callClientDirect;
	private String currency;
	private boolean meetOrder;
	private boolean meetOrderForAuto;
	private boolean showDynKoef;
	private boolean showDynKoefDetail;
	private boolean predvarOrderForAuto;
	private boolean showFeatures;
	private boolean notRestartTaxometer;
	private boolean showNearestButton;
	private int logLevel;
	private boolean viaRoute;
	private String fcmSenderId;
	private List<District> availableDistricts;

	/**
	 * Gives every reference field a non-null starting value, so saveFields and the getters work on
	 * an object that was never loaded.
	 */
	public CommonPrefs() {
		this.waitTimeList = "";
		this.askRating = false;
		this.incompatiblePrgs = "";

		this.maxFinishRayonCnt = 0;
		// getRawOffset gives milliseconds without daylight saving; integer division by 3600000
		// truncates to whole hours, so a +5:30 zone (19800000 ms) gives 5 and a -3:30 zone gives
		// -3.
		this.timeZoneOffset = TimeZone.getDefault().getRawOffset() / 3600000;
		this.showFreeOrderStrict = false;
		this.breakingNewsId = -1;
		this.limetaxiPath = "";
		this.payByCardEnabled=false;
		this.freeShowDist = true;
		this.freeShowCost = false;
		this.callClientDirect = false;
		this.currency = "";
		this.meetOrder = false;
		this.meetOrderForAuto = false;
		this.showDynKoef = false;
		this.showDynKoefDetail = false;
		this.predvarOrderForAuto = false;
		this.showFeatures = false;
		this.notRestartTaxometer = false;
		this.showNearestButton = false;
		this.viaRoute = false;
		this.fcmSenderId = "";
		tariffs = new ArrayList<>();
		messageTempls = new String[0];
		defaultLogo = "";
		taxometerAfterNMin = -1;
		taxometerSumRound = BigDecimal.ONE;
		availableDistricts = new ArrayList<>();
	}

	@Override
	protected void loadFields(PreferenceStore prefs) {
		this.intervalSendGps = prefs.getInt("INTERVAL_SEND_GPS", 0);
		maxWaitTime = prefs.getInt("MAXWAITTIME", 0);
		this.defaultLogo = prefs.getString("DEFAULTLOGO", "");
		// Tariffs are read from keys "1" through TARIFFCOUNT; a count of 0 or below leaves the
		// list empty.
		int cnt = prefs.getInt("TARIFFCOUNT", 0);

		// A new list replaces the previous one, so a second load does not append to earlier
		// tariffs.
		this.tariffs = new ArrayList<>();
		for (int i = 1; i <= cnt; i++) {
			tariffs.add(Tariff.load(prefs, Integer.toString(i)));
		}

		taxometerAfterNMin = prefs.getInt("TAXOMETERAFTERNSEC", 0);
		dateTimeServer = prefs.getDate("DATETIMESERVER", new Date());
		taxometerSumRound = prefs.getBigDecimal("TAXOMETRSUMROUND2", BigDecimal.ONE);

		this.waitTimeList = prefs.getString("WAITTIMELIST", "");
		limDistEnableTax = prefs.getInt("LIMDIST_ENABLE_TAX", 0);
		// Templates are 0-based: with mc = 2 the keys m0 and m1 are read, each with "err" passed
		// as its default.
		int templateCount = prefs.getInt("mc", 0);

		// A negative mc makes this allocation throw NegativeArraySizeException.
		this.messageTempls = new String[templateCount];
		for (int i = 0; i < templateCount; i++) {
			this.messageTempls[i] = prefs.getString("m" + i, "err");

		}

		this.askRating = prefs.getBoolean("ASKRATING", false);
		this.incompatiblePrgs = prefs.getString("INCOMPATIBLEPRGS", "");
		this.maxFinishRayonCnt = prefs.getInt("MAXFINISHRAYONCNT", 0);
		// The default is the device's whole-hour raw offset, computed as in the constructor.
		this.timeZoneOffset = prefs.getInt("TIMEZONEOFFSET", TimeZone
				.getDefault().getRawOffset() / 3600000);
		this.showFreeOrderStrict = prefs.getBoolean("SHOWFREEORDER_STRICT",
				false);
		this.breakingNewsId = prefs.getInt("BREAKINGNEWSID", -1);
		this.limetaxiPath = prefs.getString("LIMETAXIPATH", "");
		this.freeShowDist = prefs.getBoolean("FREESHOWDIST", true);
		this.payByCardEnabled = prefs.getBoolean("PAYBYCARDENABLED", false);
		this.freeShowCost = prefs.getBoolean("FREESHOWCOST", true);
		this.callClientDirect = prefs.getBoolean("CALLCLIENT_DIRECT", false);
		this.meetOrder = prefs.getBoolean("MEETORDER", false);
		this.meetOrderForAuto = prefs.getBoolean("MEETORDERFORAUTO", false);
		this.showDynKoef = prefs.getBoolean("SHOWDYNKOEF", false);
		this.showDynKoefDetail = prefs.getBoolean("SHOWDYNKOEFDETAIL", false);
		this.predvarOrderForAuto = prefs
				.getBoolean("PREDVARORDERFORAUTO", false);
		this.showFeatures = prefs.getBoolean("SHOWFEATURES", false);
		this.notRestartTaxometer = prefs.getBoolean("NOTRESTARTTAXOMETER",
				false);
		this.showNearestButton = prefs.getBoolean("SHOWNEARESTBUTTON", false);
		logLevel = prefs.getInt("LOG_LEVEL", 1);
		this.currency = prefs.getString("CURRENCY", "");
		viaRoute = prefs.getBoolean("VIAROUTE", false);
		fcmSenderId = prefs.getString("FCM_SENDER_ID", "");

		this.availableDistricts = new ArrayList<>();
		// Districts use 1-based keys like tariffs, under the count key
		// PREF_AVAILABLE_DISTRICTS_CNT, and are rebuilt into a new list.
		cnt = prefs.getInt("PREF_AVAILABLE_DISTRICTS_CNT", 0);
		for (int i = 1; i <= cnt; i++) {
			availableDistricts.add(District
					.load(prefs, Integer.toString(i)));
		}
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		prefs.putInt("INTERVAL_SEND_GPS", this.intervalSendGps);
		prefs.putInt("MAXWAITTIME", this.maxWaitTime);
		prefs.putString("DEFAULTLOGO", this.defaultLogo);
		// With a null list neither TARIFFCOUNT nor any entry is written.
		if (this.tariffs != null) {
			prefs.putInt("TARIFFCOUNT", this.tariffs.size());
			// List index i - 1 is saved under key i, so the first tariff lands at "1" as
			// loadFields expects.
			for (int i = 1; i <= this.tariffs.size(); i++) {
				Tariff.save(prefs, Integer.toString(i), this.tariffs
						.get(i - 1));
			}

		}

		prefs.putInt("TAXOMETERAFTERNSEC", this.taxometerAfterNMin);
		prefs.putDate("DATETIMESERVER", this.dateTimeServer);
		prefs.putBigDecimal("TAXOMETRSUMROUND2", this.taxometerSumRound);
		// A coarse code is written next to the exact value: 5 gives 1, 10 gives 2, anything else
		// 0. compareTo ignores scale, so 5.00 also gives 1, where equals would not match.
		// loadFields reads only TAXOMETRSUMROUND2 back.
		prefs.putInt(
				"TAXOMETRSUMROUND",
				this.taxometerSumRound.compareTo(new BigDecimal(5)) == 0 ? 1
						: this.taxometerSumRound.compareTo(new BigDecimal(10)) == 0 ? 2
								: 0);

		prefs.putString("WAITTIMELIST", this.waitTimeList);
		prefs.putInt("LIMDIST_ENABLE_TAX", this.limDistEnableTax);
		// Templates are written 0-based, mirroring the read loop.
		int templateCount = this.messageTempls.length;
		prefs.putInt("mc", templateCount);
		for (int i = 0; i < templateCount; i++) {
			prefs.putString("m" + i, this.messageTempls[i]);
		}

		prefs.putBoolean("ASKRATING", this.askRating);
		prefs.putString("INCOMPATIBLEPRGS", this.incompatiblePrgs);
		prefs.putInt("MAXFINISHRAYONCNT", this.maxFinishRayonCnt);
		prefs.putInt("TIMEZONEOFFSET", this.timeZoneOffset);
		prefs.putBoolean("SHOWFREEORDER_STRICT", this.showFreeOrderStrict);
		prefs.putInt("BREAKINGNEWSID", this.breakingNewsId);
		prefs.putString("LIMETAXIPATH", this.limetaxiPath);
		prefs.putBoolean("FREESHOWDIST", this.freeShowDist);
		prefs.putBoolean("PAYBYCARDENABLED", this.payByCardEnabled);
		prefs.putBoolean("FREESHOWCOST", this.freeShowCost);
		prefs.putBoolean("CALLCLIENT_DIRECT", this.callClientDirect);
		prefs.putString("CURRENCY", this.currency);
		prefs.putBoolean("MEETORDER", this.meetOrder);
		prefs.putBoolean("MEETORDERFORAUTO", this.meetOrderForAuto);
		prefs.putBoolean("SHOWDYNKOEF", this.showDynKoef);
		prefs.putBoolean("SHOWDYNKOEFDETAIL", this.showDynKoefDetail);
		prefs.putBoolean("PREDVARORDERFORAUTO", this.predvarOrderForAuto);
		prefs.putBoolean("SHOWFEATURES", this.showFeatures);
		prefs.putBoolean("NOTRESTARTTAXOMETER", this.notRestartTaxometer);
		prefs.putBoolean("SHOWNEARESTBUTTON", this.showNearestButton);
		prefs.putInt("LOG_LEVEL", logLevel);
		prefs.putBoolean("VIAROUTE", this.viaRoute);
		prefs.putString("FCM_SENDER_ID", this.fcmSenderId);
		// As with tariffs, a null district list writes no count and no entries.
		if(this.availableDistricts!=null){
			prefs.putInt("PREF_AVAILABLE_DISTRICTS_CNT", availableDistricts.size());
			for (int i = 1; i <= availableDistricts.size(); i++) {
				District.save(prefs,Integer.toString(i), availableDistricts.get(i-1));
			}
		}
	}

	public int getIntervalSendGps() {
		return this.intervalSendGps;
	}

	public String[] getMessageTempls() {
		return this.messageTempls;
	}

	public String getDefaultLogo() {
		return this.defaultLogo;
	}

	/**
	 * Returns the live list, so changes made through it are what the next saveFields writes.
	 */
	public List<Tariff> getTariffs() {
		return this.tariffs;
	}

	public int getTaxometerAfterNMin() {
		return this.taxometerAfterNMin;
	}

	public Date getDateTimeServer() {
		return this.dateTimeServer;
	}

	public int getTimeZoneOffset() {
		return this.timeZoneOffset;
	}

	public int getLimDistEnableTax() {
		return this.limDistEnableTax;
	}

	public boolean getAskRating() {
		return this.askRating;
	}

	public String getIncompatiblePrgs() {
		return this.incompatiblePrgs;
	}

	public int getMaxFinishRayonCnt() {
		return this.maxFinishRayonCnt;
	}

	@Override
	public String toString() {
		return "PacketPrefsCommon [defaultLogo=" + this.defaultLogo
				+ ", intervalSendGPS=" + this.intervalSendGps
				+ ", messageTempls=" + this.messageTempls + ", tariffList="
				+ Tariff.serializeList(this.tariffs)
				+ ", taxometerAfterNMin=" + this.taxometerAfterNMin
				+ ", waitMaxTime=" + this.maxWaitTime + ", waitTimeList="
				+ this.waitTimeList + ", limdistenabletax="
				+ this.limDistEnableTax + ", askRating=" + this.askRating
				+ ", incompatiblePrgs=" + this.incompatiblePrgs
				+ ", maxFinishRayonCnt=" + this.maxFinishRayonCnt
				+ ", timeZoneOffset=" + this.timeZoneOffset
				+ ", showFreeOrder_strict=" + this.showFreeOrderStrict
				+ ", breakingnewsid=" + this.breakingNewsId
				+ ", limetaxiPath=" + this.limetaxiPath
				+ ", showDistFreeOrder=" + this.freeShowDist
				+ ", showCostInOrderList=" + this.freeShowCost
				+ ", meetOrder=" + this.meetOrder
				+ ", showDynKoef=" + this.showDynKoef
				+ ", showFeatures=" + this.showFeatures
				+ ", logLevel=" + logLevel
				+ ", distanceCalcViaRoute=" + this.viaRoute
				+ ", currency=" + this.currency
				+ ", GCMSenderId=" + this.fcmSenderId
				+ ", availableDistrictsList=" + this.availableDistricts+ "]";
	}
	
	  /**
	   * Splits at each literal occurrence of separator, with no regular expressions, and keeps
	   * empty pieces: "a,,b" split on "," gives "a", "" and "b", "a," gives "a" and "", and text
	   * without the separator gives a one-element array holding that text.
	   */
	  public static String[] splitString(String value, String separator) {
		    Vector<String> nodes = new Vector<String>();
		    int index = value.indexOf(separator);
		    while (index >= 0) {
		      nodes.addElement(value.substring(0, index));
		      // Skipping separator.length() characters lets multi-character separators work; the
		      // loop then continues on the remainder.
		      value = value.substring(index + separator.length());
		      index = value.indexOf(separator);
		    }
		    // The text after the last separator is always added, which is how a trailing separator
		    // yields a final empty piece.
		    nodes.addElement(value);
		    String[] result = new String[nodes.size()];
		    if (nodes.size() > 0) {
		      for (int loop = 0; loop < nodes.size(); loop++) {
		        result[loop] = nodes.elementAt(loop);
		      }
		    }
		    return result;
		  }
	  
	  /**
	   * Reads fields by fixed position and ignores the characters between them: day 0-1, month
	   * 3-4, year 6-9, hour 11-12, minute 14-15 and seconds from 17 to the end, the layout
	   * formatDateTime writes for four-digit years. A shorter string throws
	   * StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
	   */
	  public static Date parseDateTime(String dt){
			Calendar cal = Calendar.getInstance();
	  		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dt.substring(0, 2)));
			// Calendar months are 0-based, so text month 01 becomes 0.
			cal.set(Calendar.MONTH, Integer.parseInt(dt.substring(3, 5)) - 1);
			cal.set(Calendar.YEAR, Integer.parseInt(dt.substring(6, 10)));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dt.substring(11, 13)));
			cal.set(Calendar.MINUTE, Integer.parseInt(dt.substring(14, 16)));
			cal.set(Calendar.SECOND, Integer.parseInt(dt.substring(17)));
			return cal.getTime();
	  }	  
	  
	  /**
	   * Writes day.month.year hour-minute-second with two-digit fields except the year, in the
	   * default time zone, so for four-digit years the result parses back through parseDateTime.
	   */
	  public static String formatDateTime(Date dt){
		  Calendar cal = Calendar.getInstance();
		  cal.setTime(dt);
		  // Adding 1 turns Calendar's 0-based month back into 1 to 12.
		  return padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "." + padTwoDigits(cal.get(Calendar.MONTH) + 1) +
				  "." + cal.get(Calendar.YEAR) + " " +  padTwoDigits(cal.get(Calendar.HOUR_OF_DAY)) + "-" + 
				  padTwoDigits(cal.get(Calendar.MINUTE)) + "-" + padTwoDigits(cal.get(Calendar.SECOND));
	  }

	  /**
	   * Prefixes a zero only for values below 10: 7 gives "07", 12 stays "12".
	   */
	  public static String padTwoDigits(int p){
		 String ret = String.valueOf(p);
		 if (p < 10)
			 return "0" + ret;
		 return ret;
	  }
	  
	public boolean getShowFreeOrderStrict() {
		return this.showFreeOrderStrict;
	}


	public int getBreakingNewsId() {
		return breakingNewsId;
	}

	public String getLimetaxiPath() {
		return limetaxiPath;
	}

	public boolean getFreeShowDist() {
		return freeShowDist;
	}

	public boolean getPayByCardEnabled() {
		return payByCardEnabled;
	}

	public boolean getFreeShowCost() {
		return freeShowCost;
	}

	public boolean getCallClientDirect() {
		return callClientDirect;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean getMeetOrder() {
		return this.meetOrder;
	}

	public boolean getMeetOrderForAuto() {
		return this.meetOrderForAuto;
	}

	public boolean getShowDynKoef() {
		return this.showDynKoef;
	}

	public boolean getShowDynKoefDetail() {
		return this.showDynKoefDetail;
	}

	public boolean getPredvarOrderForAuto() {
		return this.predvarOrderForAuto;
	}

	public boolean getShowFeatures() {
		return this.showFeatures;
	}

	public boolean getNotRestartTaxometer() {
		return notRestartTaxometer;
	}

	public boolean getShowNearestButton() {
		return this.showNearestButton;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public boolean getViaRoute() {
		return this.viaRoute;
	}

	public String getFcmSenderId() {
		return this.fcmSenderId;
	}


	public List<District> getAvailableDistricts() {
		return availableDistricts;
	}
}
