/*
 * Keeps an ordered list of indexed points, each joined by an edge to the next and the last to the
 * first, and tests whether a coordinate lies inside them. encode and decode move the shape through
 * a single string, and load and save move it through numbered PreferenceStore keys.
 */
package rhen.taxiandroid.packet;

import java.util.Vector;

/*****

Полигон (многоугольник) из пронумерованных точек

*****/

public class Polygon {
	private Vector points;

	public Polygon() {
		points = new Vector();
	}
	
	public void addPoint(int index, double longitude, double latitude){
		points.addElement(new RoutePoint(index, longitude, latitude));
	}

	/**
	 * Returns the internal Vector itself, so changes that callers make alter this polygon.
	 */
	public Vector getPoints() {
		return points;
	}

	public boolean containsPoint(double longitude, double latitude) {
		return isPointInside(points, new RoutePoint(0, longitude, latitude));
	}

	// Проверка попадания точки в многоугольник по чётности числа пересечений
	private boolean isPointInside(Vector polygon, RoutePoint point) {

    // With one point or none, the test returns false at once.
    if (polygon.size() <= 1)
        return false;

    boolean inside = false;
    int i, j = polygon.size() - 1;
    boolean pPrevAbove = ((RoutePoint) polygon.elementAt(j)).getY() < point.getY();

    // Each pass takes the edge from point j to point i, and j starts at the last point so the
    // closing edge comes first. An edge counts only when its ends lie on opposite sides of the
    // test Y, and the sign of prod picks the side. For the unit square, (0.5, 0.5) toggles once
    // and gives true, while (2, 0.5) toggles twice and gives false.
    for (i = 0; i < polygon.size(); j = (i++)) {
        boolean pCurrentAbove = ((RoutePoint) polygon.elementAt(i)).getY() < point.getY();

        double dbx = ((RoutePoint) polygon.elementAt(j)).getX() - point.getX();
        double dby = ((RoutePoint) polygon.elementAt(j)).getY() - point.getY();
        double dax = ((RoutePoint) polygon.elementAt(i)).getX() - point.getX();
        double day = ((RoutePoint) polygon.elementAt(i)).getY() - point.getY() - dby;

        double prod = (day * dbx - (dax - dbx) * dby);

        if (pCurrentAbove && !pPrevAbove && prod > 0)
            inside = !inside;
        else if (!pCurrentAbove && pPrevAbove && prod < 0)
            inside = !inside;

        pPrevAbove = pCurrentAbove;
    }
    return inside;
}


	public static String encode(Polygon value) {
		StringBuilder sb = new StringBuilder();
		if (value != null)
			for (int i = 0; i < value.getPoints().size(); i++) {
				RoutePoint rp = (RoutePoint) value.getPoints().elementAt(i);
				// Each point becomes index+x+y and points are joined with =, as in
				// "1+30.5+60.1=2+30.6+60.2".
				String s = rp.getIndex() + "+" + Double.toString(rp.getX()) + "+"
							+ Double.toString(rp.getY());
				if (sb.length() == 0)
					sb.append(s);
				else
					sb.append("=" + s);
			}
		return sb.toString();
	}
  
	public static Polygon decode(String strPoligon) {
  	Polygon result = new Polygon();
  	try {
	  	String s = strPoligon;
	  	String[] tokens = CommonPrefs.splitString(s, "=");
	  	// Input of one character or less gives an empty polygon. A null input or a parse failure
	  	// ends decoding and keeps the points parsed so far.
	  	if (strPoligon.length() > 1) {
		  	for (int i = 0; i < tokens.length; i++) {
		  		String[] ss = CommonPrefs.splitString(tokens[i], "+");
		  		result.addPoint(
		  				Integer.parseInt(ss[0]),
		  				Double.parseDouble(ss[1]),
		  				Double.parseDouble(ss[2])
		  		);
		  	}
	  	}
  	}
  	catch (Exception ee) {}  	
  	return result;
  }
  
  public static Polygon load(PreferenceStore prefs, String prefix) {
		Polygon result = null;
		try {
			// A missing count gives 0, and so an empty polygon rather than null.
			int qtyPoligon = prefs.getInt("MR1_"+prefix, 0);
			result = new Polygon();
			for (int i = 1; i <= qtyPoligon; i++) {
			  result.addPoint(  			  
		  			prefs.getInt("MR2_"+prefix+"_"+i, 0),
		  			prefs.getDouble("MR3_"+prefix+"_"+i, 0),
		  			prefs.getDouble("MR4_"+prefix+"_"+i, 0)
		  	);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public static void save(PreferenceStore prefs, String prefix, Polygon poligon) {
		if ((poligon != null) && (poligon.points != null)) {
			prefs.putInt("MR1_"+prefix, poligon.points.size());
			// Keys count from 1. Coordinates are rounded to six decimals, so 30.1234567 is stored
			// as 30.123457.
			for (int i = 1; i <= poligon.points.size(); i++) {
				prefs.putInt("MR2_"+prefix+"_"+i, ((RoutePoint) poligon.points.elementAt(i-1)).getIndex());
				prefs.putDouble("MR3_"+prefix+"_"+i, Math.round(((RoutePoint) poligon.points.elementAt(i-1)).getX() * 1000000)/1000000d);
				prefs.putDouble("MR4_"+prefix+"_"+i, Math.round(((RoutePoint) poligon.points.elementAt(i-1)).getY() * 1000000)/1000000d);
			}
		}
	}
	
	
}
