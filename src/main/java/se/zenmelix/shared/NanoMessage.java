/*
 * Message codes counted up from a private base of 500, from UpdateSipForm (500) to InCall (505);
 * the values 500–502 also appear in Results as LIC_CLIENT codes.
 */
package se.zenmelix.shared;

public class NanoMessage {
	private final static int NanoBase      			  = 500;
	public final static int UpdateSipForm     		  = NanoBase;
	public final static int CallStarted     		  = NanoBase + 1;
	public final static int CallEnded     			  = NanoBase + 2;
	public final static int LicenseOk     			  = NanoBase + 3;
	public final static int LicenseExpired			  = NanoBase + 4;
	public final static int InCall        			  = NanoBase + 5;
}
