/*
 * Holds a photo hint, a three-state acceptance flag and a rejection reason, and copies them to and
 * from a PreferenceStore under keys ending in a caller-chosen suffix. The nullable Boolean is
 * stored as an int code, so the undecided state survives a round trip.
 */
package rhen.taxiandroid.packet;

public class PhotoRecord {
	
	private String hint;
	private Boolean isAccepted;
	private String rejectionReason;
	
	public PhotoRecord(String hint, Boolean isAccepted, String rejectionReason)
	{
		this.hint = hint;
		this.isAccepted = isAccepted;
		this.rejectionReason = rejectionReason;
	}	
	
	public static PhotoRecord load(PreferenceStore store, String suffix)
	{
		PhotoRecord pr = null;
		
		try
		{
			String hint = store.getString("photorecord_hint_" + suffix, "");
			int ii = store.getInt("photorecord_isaccepted_" + suffix, 0);
			// Codes: 1 is accepted, 2 is rejected, and 0 or any other value reads back as null,
			// meaning no decision.
			Boolean isAccepted = (ii == 1 ? Boolean.valueOf(true) : (ii == 2 ? Boolean.valueOf(false) : null));
			String rejectReason = store.getString("photorecord_rejectionreason_" + suffix, "");
			
			pr = new PhotoRecord(hint, isAccepted, rejectReason);
		}
		catch(Exception e)
		{
			
		}
		
		// Returns null if the store throws, and the exception is dropped without a trace.
		return pr;
	}
	
	public static void save(PreferenceStore store, String suffix, PhotoRecord pr)
	{
		try
		{
			store.putString("photorecord_hint_" + suffix, pr.hint);
			// ii stays 0 for a null flag, so save writes 0, 1 or 2, exactly as load decodes them.
			int ii = 0;
			
			if (pr.isAccepted != null)
			{
				ii = pr.isAccepted ? 1 : 2;
			}
			
			store.putInt("photorecord_isaccepted_" + suffix, ii);
			store.putString("photorecord_rejectionreason_" + suffix, pr.rejectionReason);
		}
		catch(Exception e)
		{}
	}
	
	
	public String getHint() {
		return hint;
	}
	
	public Boolean getIsAccepted() {
		return isAccepted;
	}
	
	public void setIsAccepted(Boolean isAccepted) {
		this.isAccepted = isAccepted;
	}
	
	public String getRejectionReason() {
		return rejectionReason;
	}
	
	public void setRejectionReason(String rejectionReason) {
		this.rejectionReason = rejectionReason;
	}

	@Override
	public String toString() {
		return "PhotoRecord [hint=" + hint + ", isAccepted=" + isAccepted
				+ ", rejectionReason=" + rejectionReason + "]";
	}	
	
}
