/*
 * Static helpers for plane geometry, file writing, zip extraction and sample statistics.
 * distanceFromPointToLine builds on distanceFromPointToPoint, and the statistics chain
 * calculateNorm, calculateMean and calculateVar. Most methods catch exceptions, print them and
 * return a default such as false, 0, null or a partial list.
 */
package com.talbelix.ips;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utility {
	
	// 判断点(x0, y0)在线段上的投影是否落在线段范围内
	public static boolean isPointOnSegment(double x1, double y1, double x2, double y2, double x0, double y0) {
		
		boolean result = false;
		
		try {
			
			// A vertical segment gives an infinite slope and takes the steep branch. A zero-length
			// segment gives NaN, which fails every comparison, so the result is false.
			double k = (y2 - y1) / (x2 - x1);
			double x = 0, y = y0;
			
			if (Math.abs(k) > 1000) {
				x = (x1 + x2) / 2;
			} else {
				
				double b = y1 - k * x1;
				// Foot of the perpendicular onto y = kx + b. Example: segment (0,0)-(4,4) and
				// point (1,3) give k = 1, b = 0, x = 2, y = 2, which is inside, so true. Point
				// (5,7) gives x = 6, so false.
				x = (-k * b + k * y0 + x0) / (1 + k * k);
				y = k * x + b;
			
			}
			
			if (Math.min(x1, x2) <= x && x <= Math.max(x1, x2) 
					&& Math.min(y1, y2) <= y && y <= Math.max(y1, y2)) {
				result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	
	public static double distanceFromPointToPoint(double x1, double y1, double x2, double y2) {
		
		double distance = 0;
		double d = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
		
		try {
			distance = Math.sqrt(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return distance;
		
	}

	/**
	 * Distance to the segment, not the infinite line: when the angle at an endpoint is right or
	 * obtuse, that endpoint is the nearest point.
	 */
	public static double distanceFromPointToLine(double x1, double y1, double x2, double y2, double x0, double y0) {
		
		double space = 0;
		
		try {
			
			double a, b, c;
			
			a = distanceFromPointToPoint(x1, y1, x2, y2); // 线段的长度
			b = distanceFromPointToPoint(x1, y1, x0, y0); // (x0,y0) 到 (x1, y1) 的距离
			c = distanceFromPointToPoint(x2, y2, x0, y0); // (x0,y0) 到 (x2, y2) 的距离
			
			// A point within 0.000001 of an endpoint counts as zero distance, and a shorter
			// segment is treated as the point (x1, y1).
			if (c <= 0.000001 || b <= 0.000001)
			{
				space = 0;
			}
			else if (a <= 0.000001)
			{	
				space = b;
			}
			else if (c * c >=  a * a + b * b) // 钝角为(x1, y1)
			{
				space = b;
			}
			else if (b * b >= a * a + c * c) // 钝角为(x2, y2)
			{
				space = c;
			}
			else
			{
				// Example: segment (0,0)-(4,0) and point (2,3) give a = 4, b = c ≈ 3.606, p ≈
				// 5.606 and s = 6, so the height is 2 * 6 / 4 = 3.
				double p = (a + b + c) / 2;  // 半周长
				double s = Math.sqrt(p * (p - a) * (p - b) * (p - c)); // 海伦公式求面积
				space = 2 * s / a;	// 返回点到线的距离（利用三角形面积公式求高）
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return space;
		
	}
	
	
	// 文件操作
	public static Boolean createFile(String path, byte[] b) {
		
		try {
			
			// The absolute form gives a bare file name a non-null parent, so the directory check
			// below does not throw.
			File f = new File(path).getAbsoluteFile();
			
			// Returns false when the directory could not be made or on IOException.
			if (f.getParentFile().exists() || f.getParentFile().mkdirs()) {
				try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
					out.write(b);
				}
				return true;
			}
			
			return false;
			
		}
		
		catch (IOException e) {
			
			e.printStackTrace();
			
			return false;
			
		}
		
	}
	
	
	/**
	 * Extracts path/filename into path and returns the last entry's name, skipped or not. It
	 * returns null for an empty archive or any failure, and files already written remain.
	 */
	public static String decompression(String path, String filename) {
		
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(String.format("%s/%s", path, filename)))) {
			
			String deFilename = null;
			
			BufferedInputStream buff = new BufferedInputStream(zin);
			
			ZipEntry entry = null;
		
			// A directory entry is made as a folder, so the entries inside it can be written.
			while ((entry = zin.getNextEntry()) != null) {
				
				deFilename = entry.getName();
				
				File file = new File(path + "/" + entry.getName());
				
				// 跳过解压目标目录之外的条目
				if (!file.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
					zin.closeEntry();
					continue;
				}
				
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				
				System.out.println(file);

				// Folders come only from directory entries. A file whose folder entry did not come
				// before it fails to open, and the method returns null.
				try (FileOutputStream out = new FileOutputStream(file); BufferedOutputStream Bout = new BufferedOutputStream(out)) {
					
					int b;
					
					while ((b = buff.read()) != -1) {

						Bout.write(b);

					}
					
				}

				System.out.println(file + "解压成功");

				zin.closeEntry();

				System.out.println(entry.getName() + "成功");

			}
			
			zin.close();
			
			return deFilename;
			
		}
		
		catch (Exception e) {
			
			e.printStackTrace();
			return null;
			
		}
		
	}
	
	
	public static float calculateMean(List<float[]> values, int dimension) {
		
		float mean = 0;
		
		try {
			
			float sum = 0;
			
			for (float[] value : values) {
				sum += value[dimension];
			}
			
			// An empty list divides 0 by 0 and yields NaN, not an exception.
			mean = sum / values.size();
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return mean;
		
	}
	
	
	public static double calculateMean(List<Double> values) {
		
		double mean = 0;
		
		try {
			
			double sum = 0;
			
			for (double value : values) {
				sum += value;
			}
			
			mean = sum / values.size();
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return mean;
		
	}
	
	
	public static float calculateVar(List<float[]> values, float mean, int dimension) {
		
		float var = 0;
		
		try {
			
			float sum = 0;
			
			for (float[] value : values) {
				sum += (value[dimension] - mean) * (value[dimension] - mean);
			}
			
			// Sample variance with divisor n - 1: values 1, 2, 3 with mean 2 give 2 / 2 = 1. A
			// single value gives 0 / 0, which is NaN.
			var = sum / (values.size() - 1);
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return var;
		
	}
	
	
	public static double calculateVar(List<Double> values, double mean) {

		float var = 0;

		try {

			float sum = 0;

			for (double value : values) {
				sum += (value - mean) * (value - mean);
			}

			var = sum / (values.size() - 1);

		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return var;

	}
	
	
	public static float calculateCor(List<float[]> values, float mean1, int dimension1, float mean2, int dimension2) {
		
		float cor = 0;
		
		try {
			
			float sum = 0;
			
			for (float[] value : values) {
				sum += (value[dimension1] - mean1) * (value[dimension2] - mean2);
			}
			
			cor = sum / (values.size() - 1);
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return cor;
		
	}
	
	
	public static List<Double> calculateNorm(List<float[]> values, int dimension) {
		
		List<Double> norms = new ArrayList<Double>();
		
		try {
			
			// Length of the first dimension entries of each sample, so {3, 4, 12} gives 13. A
			// shorter sample throws, and the norms computed so far are returned.
			for (int i = 0; i < values.size(); i++) {
				
				float[] value = values.get(i);
				
				double sum = 0;
				
				for (int j = 0; j < dimension; j++) {
					sum += value[j] * value[j];
				}
				
				double norm = Math.sqrt(sum);
				
				norms.add(norm);
				
			}
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return norms;
		
	}

}
