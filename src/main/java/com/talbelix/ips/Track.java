/*
 * Holds one position estimate: its source type, time, site, floor, region and path ids, heading,
 * confidence and coordinates.
 */
package com.talbelix.ips;

public class Track
{
	public static enum TrackType
	{
		TrackTypeBT,
		TrackTypeWifi,
		TrackTypePDR,
		TrackTypeMagnetic,
		TrackTypeMap,
	};
	
	public TrackType type;
	
	public double timestamp;
	public int siteId;
	public int floorId;
	public int regionId;
	public int pathId;
	
	public double heading;
	public double confidence;
	public double x;
	public double y;
	
	public Track()
	{
	}
}
