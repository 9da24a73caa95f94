/*
 * Loads a binary site file and per-region binary files into one shared instance and serves the
 * parsed data by region id. loadSite and loadRegion each read the whole file into a big-endian
 * buffer, step over a fixed header and description, then walk an instance table of (type byte,
 * absolute offset) entries, jumping to each offset and returning through mark/reset. The site file
 * fills the floor grids and region list read by queryFloor and getRegions. Each region file fills
 * the BT, Wifi, magnetic, path and raster maps keyed by the file's own region id, which the
 * getters read.
 */
package com.talbelix.ips;

import android.util.Log;

import java.io.FileInputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteData
{
	private static final String	TAG										= "com.talbelix.ips.SiteData";

	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static SiteData		instance								= null;																										// 单例类对象的静态变量

	/* 文件段类型 */
	private static final int	SITE_SECTION_TYPE_TOPLOGICAL			= 0x01;																										// 场地拓扑关系
	/**
	 * Region section codes reuse the value 0x01 of the site code; they are only matched inside
	 * loadRegion's switch, so the two sets never meet.
	 */
	private static final int	REGION_SECTION_TYPE_BT					= 0x01;																										// 区域BT特征数据
	private static final int	REGION_SECTION_TYPE_WIFI				= 0x02;																										// 区域Wifi特征数据
	private static final int	REGION_SECTION_TYPE_MAGNETIC			= 0x03;																										// 区域磁场特征数据
	private static final int	REGION_SECTION_TYPE_PATH				= 0x04;																										// 区域步行
	private static final int	REGION_SECTION_TYPE_MAGNETICII			= 0x05;																										// 特征数据II

	/* 场地拓扑关系数据 */
	private int[][][]			toplogical;																																	// 楼层数，行记录数，列记录数
	/**
	 * Taken from the first floor entry of the topology section; it bounds the outer loop of
	 * queryFloor.
	 */
	private int					floorCount;																																	// 楼层数量
	/**
	 * Row and column counts are those of the first floor entry read; each floor's own grid keeps
	 * its own size.
	 */
	private int					rowCount;																																	// 区域记录行数
	private int					columnCount;																																// 区域记录列数

	/* 区域BT特征数据 */
	private Map<Integer, Map<String, BTFeature>>		btFeatures	= new HashMap<Integer, Map<String, BTFeature>>();															// 区域BT特征数据

	/* 区域Wifi特征数据 */
	private Map<Integer, List<WifiFeature>>				wifiFeatures	= new HashMap<Integer, List<WifiFeature>>();															// 区域Wifi特征数据
	/**
	 * Region id, then path id, then the fingerprints read along that path, each carrying its
	 * offset.
	 */
	private Map<Integer, Map<Integer, List<WifiFeature>>>	detailedWifiFeatures	= new HashMap<Integer, Map<Integer, List<WifiFeature>>>();													// 区域详细Wifi特征数据

	/* 区域磁场特征数据 */
	private Map<Integer, Map<Integer, List<MagneticFeature>>>	magFeatures	= new HashMap<Integer, Map<Integer, List<MagneticFeature>>>();														// 区域磁场特征数据

	/* 区域路径数据 */
	private Map<Integer, Map<Integer, Path>>			pathes		= new HashMap<Integer, Map<Integer, Path>>();															// 区域路径表

	/* 区域磁场特征 */
	private Map<Integer, double[]>						magneticFeatureClass	= new HashMap<Integer, double[]>();														// 区域磁场特征
	/**
	 * Rasters are stored row-major as [height][width], keyed by region id.
	 */
	private Map<Integer, int[][]>						magneticFeatureRaster	= new HashMap<Integer, int[][]>();														// 区域磁场特征
	/**
	 * Sizes of the raster most recently parsed, whatever its region.
	 */
	private int													magneticRasterWidth;
	private int													magneticRasterHeight;

	/**
	 * Every cell value of every floor grid, in read order; a region covering several cells appears
	 * once per cell.
	 */
	private List<Integer>								regions		= new ArrayList<Integer>();

	/**
	 * 构造函数
	 */
	private SiteData()
	{
	}

	public static SiteData getInstance()
	{
		// Builds the instance on the first call; later calls return the same object.
		if (instance == null)
		{
			instance = new SiteData();
		}

		return instance;
	}

	public void loadSite(String fileSpec)
	{
		// The reset is needed because parseToplogical only allocates the floor array while
		// toplogical is null; without it a second site would keep the previous site's floor array
		// and count.
		toplogical = null;																											// 重置拓扑关系
		floorCount = 0;
		regions.clear();																											// 清空区域数据

		try (FileInputStream fis = new FileInputStream(fileSpec))
		{
			// The buffer is sized from available(), taken as the file length, and one channel read
			// fills it.
			int byteSize = fis.available();
			ByteBuffer bb = ByteBuffer.allocate(byteSize);
			bb.order(ByteOrder.BIG_ENDIAN);

			FileChannel fc = fis.getChannel();
			fc.read(bb);
			// flip sets the limit to the bytes read and the position to 0, so parsing starts at
			// the header.
			bb.flip();

			// header
			int type = bb.getShort();
			int version = bb.getShort();
			long timestamp = bb.getLong();
			// Consumed only to advance: 2 + 2 + 8 + 32 bytes puts the description at byte 44.
			byte[] key = new byte[32];
			bb.get(key);

			Log.d(TAG, String.format("header: type=%d, version=%02X, timestamp=%d", type, version, timestamp));

			// description
			int		siteId = bb.getInt();
			// Corner coordinates are stored as 32-bit floats and widened to double; id plus eight
			// floats end at byte 80.
			double	topLeftX = bb.getFloat(), topLeftY = bb.getFloat();
			double	topRightX = bb.getFloat(), topRightY = bb.getFloat();
			double	bottomLeftX = bb.getFloat(), bottomLeftY = bb.getFloat();
			double	bottomRightX = bb.getFloat(), bottomRightY = bb.getFloat();

			Log.d(TAG, String.format("desc: siteId=%d, topLeft=(%f,%f), topRight(%f,%f), bottomLeft=(%f,%f), bottomRight=(%f,%f)", 
					siteId, topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY));

			// Skips 4 bytes, so the entry count sits at byte 84 and the 5-byte entries start at
			// byte 88.
			bb.getInt();

			// instance table
			int numSegs = bb.getInt();
			for (int i = 0; i < numSegs; i++)
			{
				int itemType = bb.get() & 0xFF;																						// 不用byte作类型, 在转换成int型时会扩增高位符号位, 不是想要的值
				// Offsets are absolute positions in the file buffer.
				int offset = bb.getInt();

				// The mark is taken after the entry, so reset returns to the next table entry
				// however far the section parser moved.
				bb.mark();
				bb.position(offset);
				switch (itemType)
				{
					case SITE_SECTION_TYPE_TOPLOGICAL:																					// 场地拓扑
					{
						// The section is length-prefixed; checking it against the remaining bytes
						// lets exactly that many bytes be copied into a separate buffer whose
						// offsets count from the byte after the length.
						int length = bb.getInt();
						if (length < 0 || length > bb.remaining())
						{
							// Caught by the outer handler, which stops the table walk; sections
							// already parsed keep their data.
							throw new BufferUnderflowException();
						}
						byte[] buffer = new byte[length];
						bb.get(buffer);

						parseToplogical(ByteBuffer.wrap(buffer));
					}
						break;

					default:
						break;
				}

				bb.reset();
			}

			fc.close();
			fis.close();
		}
		catch (Exception e)
		{
			// Any failure is printed and swallowed; whatever was parsed before it stays in place.
			e.printStackTrace();
		}
	}

	public void loadRegion(String fileSpec)
	{
		try (FileInputStream fis = new FileInputStream(fileSpec))
		{
			int byteSize = fis.available();
			ByteBuffer bb = ByteBuffer.allocate(byteSize);
			bb.order(ByteOrder.BIG_ENDIAN);

			FileChannel fc = fis.getChannel();
			fc.read(bb);
			bb.flip();

			// header
			int type = bb.getShort();
			int version = bb.getShort();
			long timestamp = bb.getLong();
			byte[] key = new byte[32];
			bb.get(key);

			Log.d(TAG, String.format("header: type=%d, version=%02X, timestamp=%d", type, version, timestamp));

			// description
			int		regionId = bb.getInt();
			double	topLeftX = bb.getFloat(), topLeftY = bb.getFloat();
			double	topRightX = bb.getFloat(), topRightY = bb.getFloat();
			double	bottomLeftX = bb.getFloat(), bottomLeftY = bb.getFloat();
			double	bottomRightX = bb.getFloat(), bottomRightY = bb.getFloat();

			Log.d(TAG, String.format("desc: regionId=%d, topLeft=(%f,%f), topRight(%f,%f), bottomLeft=(%f,%f), bottomRight=(%f,%f)", 
					regionId, topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY));

			bb.getInt();

			// instance table
			int numSegs = bb.getInt();
			for (int i = 0; i < numSegs; i++)
			{
				int itemType = bb.get() & 0xFF;																						// 不用byte作类型, 在转换成int型时会扩增高位符号位, 不是想要的值
				int offset = bb.getInt();

				bb.mark();
				bb.position(offset);
				switch (itemType)
				{
					case REGION_SECTION_TYPE_BT:																						// BT特征
						// Section parsers share the file buffer positioned at the section start
						// and advance it freely; reset below undoes that.
						parseBTFeature(regionId, bb);
						break;
						
					case REGION_SECTION_TYPE_WIFI:																						// Wifi特征
						parseWifiFeature(regionId, bb);
						// The detailed list follows the summary list in the same section, so this
						// must run second, starting where parseWifiFeature stopped.
						parseDetailedWifiFeature(regionId, bb);
						break;

					case REGION_SECTION_TYPE_MAGNETIC:																					// 磁场特征
						parseMagFeature(regionId, bb);
						break;

					case REGION_SECTION_TYPE_PATH:
						parsePathTable(regionId, bb);																					// 路径
						break;
						
					case REGION_SECTION_TYPE_MAGNETICII:
						parseMagFeatureII(regionId, bb);																				
						break;

					default:
						break;
				}

				bb.reset();
			}

			fc.close();
			fis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Map<String, BTFeature> getBTFeatures(int regionId)
	{
		return btFeatures.get(regionId);
	}
	
	public List<WifiFeature> getWifiFeatures(int regionId)
	{
		return wifiFeatures.get(regionId);
	}

	/**
	 * An unknown region makes the inner lookup throw, which is caught and logged, so null comes
	 * back; an unknown class id returns null directly.
	 */
	public List<WifiFeature> getDetailedWifiFeatures(int regionId, int classId)
	{
		try
		{
			return detailedWifiFeatures.get(regionId).get(classId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public List<MagneticFeature> getMagneticFeatures(int regionId, int classId)
	{
		try
		{
			return magFeatures.get(regionId).get(classId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public Map<Integer, Path> getPathes(int regionId)
	{
		return pathes.get(regionId);
	}

	/**
	 * Returns the centres, the raster, and the region's raster width and height as boxed Integers.
	 * All four are null for an unknown region.
	 */
	public Object[] getMagneticFeatures(int regionId)
	{
		Object[] result = new Object[4];
		try
		{
			double[]	magneticClass = magneticFeatureClass.get(regionId);
			int[][]		magneticRaster = magneticFeatureRaster.get(regionId);

			result[0] = magneticClass;
			result[1] = magneticRaster;
			// Width is the first row's length and height the row count: a raster of 3 rows of 5
			// cells gives 5 and 3.
			result[2] = magneticRaster[0].length;
			result[3] = magneticRaster.length;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Returns the 1-based index of the first floor grid holding the region, or 0 when none does or
	 * no site has been loaded; a match in toplogical[1] returns 2.
	 */
	public int queryFloor(int regionId)
	{
		int floor = 0;
		
		for (int i = 0; i < floorCount; i++)
		{
			for (int j = 0; j < toplogical[i].length; j++)
			{
				for (int k = 0; k < toplogical[i][j].length; k++)
				{
					if (toplogical[i][j][k] == regionId)
					{
						floor = i + 1;
					}
					
					if (floor != 0)
						break;
				}
				
				if (floor != 0)
					break;
			}
			
			if (floor != 0)
				break;
		}
		
		return floor;
	}

	/**
	 * Returns the field itself, so callers see later loadSite changes and their own edits change
	 * this list.
	 */
	public List<Integer>	getRegions()
	{
		return regions;
	}

	public void parseToplogical(ByteBuffer bb)
	{
		try
		{
			int floorNum = bb.getInt();
			// Each floor entry takes 7 bytes (floor, offset, row, column), so 70 remaining bytes
			// allow at most 10 floors.
			if (floorNum < 0 || floorNum > bb.remaining() / 7)
			{
				throw new BufferUnderflowException();
			}
			for (int i = 0; i < floorNum; i++)
			{
				// Floor numbers are 1-based and stored at index floor - 1.
				int		floor = bb.get() & 0xFF;
				// Offset of this floor's grid, counted from the start of the section buffer.
				int		offset = bb.getInt();
				int		row = bb.get() & 0xFF;
				int		column = bb.get() & 0xFF;

				// The first entry sets the floor count and the first floor's row and column counts;
				// each floor's grid takes its own size.
				if (toplogical == null)
				{
					// The outer array is sized once from this section's floor count; each floor
					// entry then replaces its own slot.
					toplogical = new int[floorNum][0][0];

					floorCount = floorNum;
					this.rowCount = row;
					this.columnCount = column;
				}
				// Row and column are unsigned bytes, so a grid has at most 255 by 255 cells.
				toplogical[floor - 1] = new int[row][column];

				// The mark keeps the position of the next floor entry while the grid is read at
				// its offset.
				bb.mark();
				bb.position(offset);

				for (int k = 0; k < row; k++)
				{
					for (int m = 0; m < column; m++)
					{
						// Cells are 4-byte region ids in row-major order.
						int	region = bb.getInt();
						toplogical[floor - 1][k][m] = region;

						regions.add(region);
					}
				}

				bb.reset();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void parseBTFeature(int regionId, ByteBuffer bb)
	{
		try
		{
			Map<String, BTFeature> btFeature = new HashMap<String, BTFeature>();
			
			// Skips the section length.
			bb.getInt();
			int btCount = bb.getInt();

			for (int i = 0; i < btCount; i++)
			{
				// Arguments are evaluated left to right, so the bytes come in file order; %02X
				// prints a negative byte as its unsigned value, so 0xAB gives "AB".
				String	mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",bb.get(),bb.get(),bb.get(),bb.get(),bb.get(),bb.get());
				// Each BT record is 23 bytes: MAC 6, two shorts, flags 1, then rssi, x and y as
				// 4-byte floats; the shorts and flags are read only to advance.
				bb.getShort();
				bb.getShort();
				int	flags = bb.get() & 0xFF;
				// The cast truncates toward zero: -67.8 becomes -67.
				int	rssi = (int) bb.getFloat();
				double	x = bb.getFloat();
				double	y = bb.getFloat();
				
				Log.d(TAG, String.format("load: mac=%s, rssi=%d, x=%f, y=%f", mac, rssi, x, y));
				
				BTFeature feature = new BTFeature();
				feature.mac = mac;
				feature.rssi = rssi;
				feature.x = x;
				feature.y = y;
				
				// A repeated MAC replaces the earlier record.
				btFeature.put(mac, feature);
			}
			
			btFeatures.put(regionId, btFeature);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void parseWifiFeature(int regionId, ByteBuffer bb)
	{
		try
		{
			List<WifiFeature> wifiFeature = new ArrayList<WifiFeature>();

			// Skips the section length.
			bb.getInt();
			int pathNum = bb.getInt();

			for (int i = 0; i < pathNum; i++)
			{
				int	classId = bb.get() & 0xFF;															// 不用byte作类型, 在转换成int型时会扩增高位符号位, 不是想要的值
				double	x = bb.getFloat();
				double	y = bb.getFloat();

				// Each vector entry is 10 bytes: 6 MAC bytes and a 4-byte float RSS, truncated to
				// int.
				int featureVectorLength = bb.getInt();
				Map<String, Integer>	featureVector = new HashMap<String, Integer>();
				for (int k = 0; k < featureVectorLength; k++)
				{
					String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",bb.get(),bb.get(),bb.get(),bb.get(),bb.get(),bb.get());
					int rss = (int) bb.getFloat();
					// A repeated MAC within one vector keeps the last value.
					featureVector.put(mac, rss);
				}

				WifiFeature feature = new WifiFeature();
				feature.classId = classId;
				feature.x = x;
				feature.y = y;
				feature.featureVector = featureVector;

				wifiFeature.add(feature);
			}

			wifiFeatures.put(regionId, wifiFeature);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void parseDetailedWifiFeature(int regionId, ByteBuffer bb)
	{
		try
		{
			Map<Integer, List<WifiFeature>>	wifiFeature = new HashMap<Integer, List<WifiFeature>>();

			// Number of path groups; each holds a path byte, a fingerprint count, then per
			// fingerprint an offset float and a MAC/RSS vector.
			int numSegs = bb.getInt();
			for (int i = 0; i < numSegs; i++)
			{
				int	pathId = bb.get() & 0xFF;															// 不用byte作类型, 在转换成int型时会扩增高位符号位, 不是想要的值
				int	fingerNum = bb.getInt();

				List<WifiFeature> fingerList = new ArrayList<WifiFeature>();
				for (int j = 0; j < fingerNum; j++)
				{
					double	offset = bb.getFloat();

					int featureVectorLength = bb.getInt();
					Map<String, Integer>	featureVector = new HashMap<String, Integer>();
					for (int k = 0; k < featureVectorLength; k++)
					{
						String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",bb.get(),bb.get(),bb.get(),bb.get(),bb.get(),bb.get());
						int rss = (int) bb.getFloat();
						featureVector.put(mac, rss);
					}

					WifiFeature feature = new WifiFeature();
					// The path id goes into classId; x and y stay 0 for these entries.
					feature.classId = pathId;
					feature.offset = offset;
					feature.featureVector = featureVector;

					fingerList.add(feature);
				}

				// A repeated path id replaces the earlier group's list.
				wifiFeature.put(pathId, fingerList);
			}

			detailedWifiFeatures.put(regionId, wifiFeature);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void parseMagFeature(int regionId, ByteBuffer bb)
	{
		try
		{
			Map<Integer, List<MagneticFeature>> magFeature = new HashMap<Integer, List<MagneticFeature>>();

			// Skips the section length.
			bb.getInt();
			int pathNum = bb.getInt();

			for (int k = 0; k < pathNum; k++)
			{
				int	pathId = bb.get() & 0xFF;															// 不用byte作类型, 在转换成int型时会扩增高位符号位, 不是想要的值
				List<MagneticFeature> magFingers = new ArrayList<MagneticFeature>();

				int fingersNum = bb.getInt();

				for (int i = 0; i < fingersNum; i++)
				{
					// Each fingerprint is 28 bytes: four floats, four unsigned trend bytes, then x
					// and y floats.
					double	norm = bb.getFloat();
					double	magneticFieldY = bb.getFloat();
					double	magneticFieldZ = bb.getFloat();
					double	inclination = bb.getFloat();

					int		normTrend = bb.get() & 0xFF;
					int		magneticFieldYTrend = bb.get() & 0xFF;
					int		magneticFieldZTrend = bb.get() & 0xFF;
					int		inclinationTrend = bb.get() & 0xFF;
					double	x = bb.getFloat();
					double	y = bb.getFloat();

					MagneticFeature magFeat = new MagneticFeature();
					magFeat.norm = norm;
					magFeat.magneticFieldY = magneticFieldY;
					magFeat.magneticFieldZ = magneticFieldZ;
					magFeat.inclination = inclination;
					magFeat.normTrend = normTrend;
					magFeat.magneticFieldYTrend = magneticFieldYTrend;
					magFeat.magneticFieldZTrend = magneticFieldZTrend;
					magFeat.inclinationTrend = inclinationTrend;
					magFeat.x = x;
					magFeat.y = y;

					magFingers.add(magFeat);
				}

				magFeature.put(pathId, magFingers);
			}

			magFeatures.put(regionId, magFeature);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void parsePathTable(int regionId, ByteBuffer bb)
	{
		try
		{
			Map<Integer, Path> pathTable = new HashMap<Integer, Path>();

			// Each path record is 22 bytes: id, five floats, type.
			bb.getInt();																				// length
			int pathNum = bb.getInt();
			for (int i = 0; i < pathNum; i++)
			{
				int	pathId = bb.get() & 0xFF;
				double	beginX = bb.getFloat();
				double	beginY = bb.getFloat();
				double	endX = bb.getFloat();
				double	endY = bb.getFloat();
				double	width = bb.getFloat();
				int	type = bb.get() & 0xFF;

				double length = Utility.distanceFromPointToPoint(beginX, beginY, endX, endY);
				double direction = 0;
				if (Path.PATH_TYPE_LINE == type)
				{
					// Only the slope is used, so swapping begin and end gives the same direction;
					// a slope steeper than 1000 in magnitude is treated as direction 0.
					double k = (endY - beginY) / (endX - beginX);
					if (Math.abs(k) > 1000.0)
					{
						direction = 0;
					}
					else
					{
						if (0 < k)
						{
							// The angle is measured from the y axis: slope 1 gives pi/2 - pi/4 =
							// pi/4.
							direction = Math.PI / 2.0 - Math.atan(k);
						}
						else
						{
							// Slope 0 gives -pi/2 and slope -1 gives -pi/2 + pi/4 = -pi/4; arc
							// paths keep direction 0.
							direction = -Math.PI / 2.0 - Math.atan(k);
						}
					}
				}

				Log.d(TAG, String.format("load: pathId=%d, beginX=%f, beginY=%f, endX=%f, endY=%f, type=%d, length=%f, width=%f, direction=%f", pathId, beginX, beginY, endX, endY, type, length, width, direction));

				Path path = new Path();
				path.pathId = pathId;
				path.beginX = beginX;
				path.beginY = beginY;
				path.endX = endX;
				path.endY = endY;
				path.type = type;
				path.length = length;
				path.width = width;
				path.direction = direction;

				pathTable.put(pathId, path);
			}

			pathes.put(regionId, pathTable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void parseMagFeatureII(int regionId, ByteBuffer bb)
	{
		try
		{
			// Skips the section length.
			bb.getInt();
			int clusterNum = bb.getInt();
			// Each cluster holds four 4-byte floats, hence the division by 16.
			if (clusterNum < 0 || clusterNum > bb.remaining() / 16)
			{
				throw new BufferUnderflowException();
			}
			double[] magneticClass = new double[clusterNum * 4];
			// The file stores component by component across all clusters; the loop interleaves
			// them into cluster-major order. With 2 clusters, the file order c0d0, c1d0, c0d1,
			// c1d1 lands at indexes 0, 4, 1, 5.
			for (int i = 0; i < 4; i++)
			{
				for (int j = 0; j < clusterNum; j++)
				{
					double center = bb.getFloat();
					magneticClass[j * 4 + i] = center;
				}
			}
			
			magneticFeatureClass.put(regionId, magneticClass);
			
			int rasterHeight = bb.getInt();
			int rasterWidth = bb.getInt();
			// Read only to advance past it.
			double featureRasterSize = bb.getFloat();
			// Each cell is a 4-byte int; the long product keeps large sizes such as 70000 by 70000
			// from wrapping around before the comparison.
			if (rasterHeight < 0 || rasterWidth < 0 || (long) rasterHeight * rasterWidth > bb.remaining() / 4)
			{
				throw new BufferUnderflowException();
			}
			// These fields are shared by all regions; each region's size is reported from its own
			// raster.
			magneticRasterHeight = rasterHeight;
			magneticRasterWidth = rasterWidth;
			
			int[][] magneticRaster = new int[magneticRasterHeight][magneticRasterWidth];
			for (int i = 0; i < magneticRasterHeight; i++)
			{
				for (int j = 0; j < magneticRasterWidth; j++)
				{
					// Cells are read row by row.
					int mark = bb.getInt();
					magneticRaster[i][j] = mark;
				}
			}
			
			magneticFeatureRaster.put(regionId, magneticRaster);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Inner class, so each instance belongs to a SiteData; filled by parseBTFeature with the
	 * truncated RSSI.
	 */
	public class BTFeature
	{
		public double	x;
		public double	y;
		public String	mac;
		public int		rssi;
	}
	
	/**
	 * Summary entries set classId, x and y; detailed entries set classId to the path id plus
	 * offset; unset fields stay 0.
	 */
	public class WifiFeature
	{
		public int classId;
		public double offset;
		public double x;
		public double y;
		public Map<String, Integer> featureVector;
	}

	public class MagneticFeature
	{
		public double	norm;
		public double	magneticFieldY;
		public double	magneticFieldZ;
		public double	inclination;

		/**
		 * Trend values are unsigned bytes, 0 to 255.
		 */
		public int		normTrend;
		public int		magneticFieldYTrend;
		public int		magneticFieldZTrend;
		public int		inclinationTrend;
		public double	x;
		public double	y;
	}

	public class Path
	{
		/**
		 * Compared in parsePathTable against the unsigned type byte; only line paths get a
		 * computed direction.
		 */
		public static final int PATH_TYPE_LINE = 1;
		public static final int PATH_TYPE_ARC = 2;

		public int		pathId;
		public double	beginX;
		public double	beginY;
		public double	endX;
		public double	endY;
		public int		type;
		public double	length;
		/**
		 * Radians from the y axis, or 0 for non-line paths.
		 */
		public double	direction;
		public double	width;
	}
}
