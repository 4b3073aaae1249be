/*
 * Holds what is learned about one access point: its location, scan outcome and label. A new
 * instance starts with an empty PreciseLocation, an Unknown outcome and an empty label.
 */
package com.garmevik.uAccess;

import com.garmevik.datatypes.PreciseLocation;

public class ApInfo
{
	// Things we learn about the AP:
	private PreciseLocation location;
	private ScanOutcome status;

	private String label;

	public ApInfo()
	{
		location = new PreciseLocation();
		status = ScanOutcome.Unknown;
		label = "";
	}

	public ApInfo(ApInfo src)
	{
		// Builds a new PreciseLocation from the source's, so the copy does not share that location
		// object with the source.
		location = new PreciseLocation(src.getLocation());
		status = src.getStatus();
		label = new String(src.label);
	}

	public void setLocation(PreciseLocation location)
	{
		this.location = location;
	}

	public PreciseLocation getLocation()
	{
		return location;
	}

	public void setStatus(ScanOutcome status)
	{
		this.status = status;
	}

	public ScanOutcome getStatus()
	{
		return status;
	}
}
