/*
 * Turns magnetometer readings into position corrections, which are handed to the manager as
 * magnetic tracks. One path has preprocess() store scaled field samples in four parallel buffers
 * and correct() mark segment boundaries. Once four boundaries exist, correct() takes the extremes
 * of the window and the trend inside its middle interval, and calculate() compares them by cosine
 * similarity with nearby path features. The other path, correct(float[], float, float[]), scores
 * each single sample against every feature of the region. It then pulls the current position
 * toward the centre of the matching raster area. setManager() must have been called before any
 * report, and initialize() empties the buffers.
 */
package com.talbelix.ips.locator;

import Jama.Matrix;

import android.content.Context;
import android.util.Log;

import com.talbelix.ips.PositionState;
import com.talbelix.ips.IPSManager;
import com.talbelix.ips.Logger;
import com.talbelix.ips.SiteData;
import com.talbelix.ips.Track;

import java.util.ArrayList;
import java.util.List;

public class MagneticLocator
{
    /**
     * Axis-aligned box in raster cells, where X is a column and Y a row, and both corners are
     * inclusive; findFeature() builds it.
     */
    public class Bounds {
        public int topLeftX;
        public int topLeftY;
        public int bottomRightX;
        public int bottomRightY;
    }
    
    private static final String TAG = "com.talbelix.ips.locator.MagneticLocator";
    public static final String POSITION_REPORT_BROADCAST = "com.talbelix.ips.MagneticLocator.PositionChanged";

    private Context context;
    private IPSManager manager;
    /**
     * The four sample buffers are index-aligned, each preprocess() call adding one entry to every
     * buffer; correct() trims all of them from the same offset.
     */
    private List<Double> normBuffer = new ArrayList<Double>();
    private List<Double> magneticFieldYBuffer = new ArrayList<Double>();
    private List<Double> magneticFieldZBuffer = new ArrayList<Double>();
    private List<Double> inclinationBuffer = new ArrayList<Double>();
    /**
     * Buffer sizes recorded at each correct() call; after trimming it holds three offsets measured
     * from the start of the buffers.
     */
    private List<Integer> segments = new ArrayList<Integer>();
    /**
     * These are the extremes accepted at the last match attempt, and a new extreme must differ
     * from them by more than 0.1 before matching runs again.
     */
    private double lastNormValue = 0;
    private double lastInclinationValue = 0;

    /**
     * Minimum similarity needed to report a matched feature.
     */
    private static final double VALUE_THRESHOULD = 0.35;
    /**
     * Largest Euclidean distance, in position units, between the current position and a feature
     * that is still compared.
     */
    private static final double OFFSET_THRESHOULD = 3.0;

    public MagneticLocator(Context context) {
        this.context = context;
    }

    public void initialize() {
        // Clears buffers and boundaries, so the first three later correct() calls only record
        // boundaries.
        this.reset();
    }

    public void setManager(IPSManager mgr) {
        this.manager = mgr;
    }

    /**
     * rMat is read as a row-major 3x3 rotation, and rows 1 and 2 project magVals onto world Y and
     * Z. Field values are divided by 50. The inclination goes from radians to degrees, then is
     * divided by 50, so pi/2 gives 90 and then 1.8.
     */
    public void preprocess(float[] magVals, float inclinationValue, float[] rMat) {
        double inclination = inclinationValue / Math.PI * 180.0 / 50.0;

        try {
            double magneticFieldNorm = Math.sqrt(magVals[0] * magVals[0] + magVals[1] * magVals[1] + magVals[2] * magVals[2]) / 50.0;
            double magneticFieldY = (rMat[3] * magVals[0] + rMat[4] * magVals[1] + rMat[5] * magVals[2]) / 50.0f;
            double magneticFieldZ = (rMat[6] * magVals[0] + rMat[7] * magVals[1] + rMat[8] * magVals[2]) / 50.0f;

            // All three values are computed before the first add, so an exception here, such as a
            // short array, appends nothing and the buffers stay equal in length.
            normBuffer.add(magneticFieldNorm);
            magneticFieldYBuffer.add(magneticFieldY);
            magneticFieldZBuffer.add(magneticFieldZ);
            inclinationBuffer.add(inclination);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called at segment boundaries. The window always spans the last three intervals between
     * boundaries, and extremes are tested for lying in the middle interval.
     */
    public void correct() {
        try {
            segments.add(normBuffer.size());
            // Until the fourth boundary arrives, the boundary is only recorded.
            if (3 < segments.size()) {

                // prepare the segment buffers
                for (int index = segments.size() - 1; 0 < index; index--) {
                    segments.set(index, segments.get(index) - segments.get(0));
                }
                // Copying the subList into a new ArrayList detaches it from the old list, so the
                // discarded prefix is not kept.
                normBuffer = new ArrayList<Double>(normBuffer.subList(segments.get(0), normBuffer.size()));
                magneticFieldYBuffer = new ArrayList<Double>(magneticFieldYBuffer.subList(segments.get(0), magneticFieldYBuffer.size()));
                magneticFieldZBuffer = new ArrayList<Double>(magneticFieldZBuffer.subList(segments.get(0), magneticFieldZBuffer.size()));
                inclinationBuffer = new ArrayList<Double>(inclinationBuffer.subList(segments.get(0), inclinationBuffer.size()));
                segments.remove(0);

                // find max and min values
                double maxNormVal = -100;
                double minNormVal = 100;
                int maxNormIndex = 0;
                int minNormIndex = 0;

                double maxInclinationVal = -100;
                double minInclinationVal = 100;
                int maxInclinationIndex = 0;
                int minInclinationIndex = 0;

                double maxMagneticFieldYVal = -100;
                double minMagneticFieldYVal = 100;
                int maxMagneticFieldYIndex = 0;
                int minMagneticFieldYIndex = 0;

                double maxMagneticFieldZVal = -100;
                double minMagneticFieldZVal = 100;
                int maxMagneticFieldZIndex = 0;
                int minMagneticFieldZIndex = 0;

                // A single pass over all four buffers. The comparisons are strict, so on ties the
                // earliest index is kept.
                for (int index = 0; index < normBuffer.size(); index++) {
                    double value;

                    value = normBuffer.get(index);
                    if (value > maxNormVal) {
                        maxNormVal = value;
                        maxNormIndex = index;
                    }
                    if (value < minNormVal) {
                        minNormVal = value;
                        minNormIndex = index;
                    }

                    value = inclinationBuffer.get(index);
                    if (value > maxInclinationVal) {
                        maxInclinationVal = value;
                        maxInclinationIndex = index;
                    }
                    if (value < minInclinationVal) {
                        minInclinationVal = value;
                        minInclinationIndex = index;
                    }

                    value = magneticFieldYBuffer.get(index);
                    if (value > maxMagneticFieldYVal) {
                        maxMagneticFieldYVal = value;
                        maxMagneticFieldYIndex = index;
                    }
                    if (value < minMagneticFieldYVal) {
                        minMagneticFieldYVal = value;
                        minMagneticFieldYIndex = index;
                    }

                    value = magneticFieldZBuffer.get(index);
                    if (value > maxMagneticFieldZVal) {
                        maxMagneticFieldZVal = value;
                        maxMagneticFieldZIndex = index;
                    }
                    if (value < minMagneticFieldZVal) {
                        minMagneticFieldZVal = value;
                        minMagneticFieldZIndex = index;
                    }
                }

                // gather trend
                int normTrend = 0;
                // A trend is set only when the extreme lies strictly between the first and second
                // offsets. The minimum is checked last, so if both extremes fall inside, the trend
                // is -1.
                if (maxNormIndex > segments.get(0) && maxNormIndex < segments.get(1)) {
                    normTrend = 1;
                }
                if (minNormIndex > segments.get(0) && minNormIndex < segments.get(1)) {
                    normTrend = -1;
                }
                int inclinationTrend = 0;
                if (maxInclinationIndex > segments.get(0) && maxInclinationIndex < segments.get(1)) {
                    inclinationTrend = 1;
                }
                if (minInclinationIndex > segments.get(0) && minInclinationIndex < segments.get(1)) {
                    inclinationTrend = -1;
                }
                int magneticFieldYTrend = 0;
                if (maxMagneticFieldYIndex > segments.get(0) && maxMagneticFieldYIndex < segments.get(1)) {
                    magneticFieldYTrend = 1;
                }
                if (minMagneticFieldYIndex > segments.get(0) && minMagneticFieldYIndex < segments.get(1)) {
                    magneticFieldYTrend = -1;
                }
                int magneticFieldZTrend = 0;
                if (maxMagneticFieldZIndex > segments.get(0) && maxMagneticFieldZIndex < segments.get(1)) {
                    magneticFieldZTrend = 1;
                }
                if (minMagneticFieldZIndex > segments.get(0) && minMagneticFieldZIndex < segments.get(1)) {
                    magneticFieldZTrend = -1;
                }

                Logger.log(
                        Logger.LOGGER_TYPE_FILE,
                        "magnetic",
                        String.format(
                                "sample,%f,%f,%f,%f,%d,%d,%d,%d,%f,%f,%f,%f",
                                maxNormVal,
                                minNormVal,
                                maxInclinationVal,
                                minInclinationVal,
                                normTrend,
                                inclinationTrend,
                                magneticFieldYTrend,
                                magneticFieldZTrend,
                                Math.abs(maxNormVal - lastNormValue),
                                Math.abs(minNormVal - lastNormValue),
                                Math.abs(maxInclinationVal - lastInclinationValue),
                                Math.abs(minInclinationVal - lastInclinationValue)));

                // Matching runs only when at least one of norm or inclination has a trend and its
                // extreme moved more than 0.1 from the last accepted value.
                if ((1 == normTrend && Math.abs(maxNormVal - lastNormValue) > 0.1)
                        || (-1 == normTrend && Math.abs(minNormVal - lastNormValue) > 0.1)
                        || (1 == inclinationTrend && Math.abs(maxInclinationVal - lastInclinationValue) > 0.1)
                        || (-1 == inclinationTrend && Math.abs(minInclinationVal - lastInclinationValue) > 0.1)) {

                    // With trend 0 the minimum is stored.
                    lastNormValue = (1 == normTrend ? maxNormVal : minNormVal);
                    lastInclinationValue = (1 == inclinationTrend ? maxInclinationVal : minInclinationVal);

                    // Both arrays use the order norm, Y, Z, inclination, and match() pairs them
                    // with the feature's fields in the same order.
                    double value[] = new double[4];
                    int type[] = new int[4];

                    type[0] = normTrend;
                    value[0] = (1 == normTrend ? maxNormVal : minNormVal);
                    type[1] = magneticFieldYTrend;
                    if (1 == magneticFieldYTrend) {
                        value[1] = maxMagneticFieldYVal;
                    } else if (-1 == magneticFieldYTrend) {
                        value[1] = minMagneticFieldYVal;
                    } else {
                        // With no Y trend, the sample at the second offset is used, which is the
                        // first sample after the middle interval.
                        value[1] = magneticFieldYBuffer.get(segments.get(1));
                    }
                    type[2] = magneticFieldZTrend;
                    if (1 == magneticFieldZTrend) {
                        value[2] = maxMagneticFieldZVal;
                    } else if (-1 == magneticFieldZTrend) {
                        value[2] = minMagneticFieldZVal;
                    } else {
                        value[2] = magneticFieldZBuffer.get(segments.get(1));
                    }
                    type[3] = inclinationTrend;
                    value[3] = (1 == inclinationTrend ? maxInclinationVal : minInclinationVal);

                    Logger.log(
                            Logger.LOGGER_TYPE_FILE,
                            "magnetic",
                            String.format(
                                    "pre-cal,%f,%f,%f,%f,%d,%d,%d,%d",
                                    value[0],
                                    value[1],
                                    value[2],
                                    value[3],
                                    type[0],
                                    type[1],
                                    type[2],
                                    type[3]));

                    this.calculate(value, type);
                }

                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the buffers and boundaries are cleared; lastNormValue and lastInclinationValue keep
     * their values.
     */
    private void reset() {
        segments.clear();
        normBuffer.clear();
        magneticFieldYBuffer.clear();
        magneticFieldZBuffer.clear();
        inclinationBuffer.clear();
    }

    /**
     * Looks up features on the current region and path and finds the most similar one within
     * OFFSET_THRESHOULD of the current position. If one exceeds 0.85, its coordinates are reported
     * as a track.
     */
    private void calculate(double[] value, int[] trend) {
        try {
            int pathId = PositionState.getInstance().getPathId();

            double x = PositionState.getInstance().getX();
            double y = PositionState.getInstance().getY();

            double maxSimilarity = 0;
            SiteData.MagneticFeature result = null;
            List<SiteData.MagneticFeature> features = SiteData.getInstance().getMagneticFeatures(PositionState.getInstance().getRegionId(), pathId);
            for (SiteData.MagneticFeature feature : features) {
                // Planar distance to the feature; farther candidates are skipped before similarity
                // is computed.
                double d = Math.sqrt((x - feature.x) * (x - feature.x) + (y - feature.y) * (y - feature.y));
                if (OFFSET_THRESHOULD < d) continue;

                Logger.log(
                        Logger.LOGGER_TYPE_FILE,
                        "magnetic",
                        String.format(
                                "feature,%d,%f,%f",
                                pathId,
                                feature.x,
                                feature.y));

                double s = this.match(feature, value, trend);

                Logger.log(
                        Logger.LOGGER_TYPE_FILE,
                        "magnetic",
                        String.format(
                                "similarity,%d,%f,%f,%f",
                                pathId,
                                feature.x,
                                feature.y,
                                s));

                // A candidate only replaces the best one when it scores above 0.85; otherwise
                // result stays null and nothing is reported.
                if (s > maxSimilarity && s > 0.85) {
                    maxSimilarity = s;
                    result = feature;
                }
            }

            Logger.log(
                    Logger.LOGGER_TYPE_FILE,
                    "magnetic",
                    String.format(
                            "match,%d,%f,%f,%f",
                            pathId,
                            null != result ? result.x : Double.NaN,
                            null != result ? result.y : Double.NaN,
                            maxSimilarity));

            if (VALUE_THRESHOULD < maxSimilarity && null != result) {
                Logger.log(
                        Logger.LOGGER_TYPE_FILE,
                        "track",
                        String.format(
                                "magnetic,%f,%f,%d,%f",
                                result.x,
                                result.y,
                                pathId,
                                System.currentTimeMillis() / 1000.0));

                Track track = new Track();
                track.type = Track.TrackType.TrackTypeMagnetic;
                track.x = result.x;
                track.y = result.y;
                // The heading comes from the shared position state, and no confidence is set on
                // this track.
                track.heading = PositionState.getInstance().getHeading();
                track.timestamp = System.currentTimeMillis();
                this.manager.onMagneticLocationReport(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cosine similarity of two eight-component vectors: four values and four trends. The result
     * lies in [-1,1]. An all-zero vector gives 0/0, which is NaN and fails every > test in
     * calculate(). An exception leaves 0.
     */
    private double match(SiteData.MagneticFeature feature, double[] value, int[] trend) {
        double similarity = 0;

        try {
            double dotProduct = feature.norm * value[0] +
                    feature.magneticFieldY * value[1] +
                    feature.magneticFieldZ * value[2] +
                    feature.inclination * value[3] +
                    feature.normTrend * trend[0] +
                    feature.magneticFieldYTrend * trend[1] +
                    feature.magneticFieldZTrend * trend[2] +
                    feature.inclinationTrend * trend[3];

            double featureSqrt = Math.sqrt(
                    feature.norm * feature.norm +
                    feature.magneticFieldY * feature.magneticFieldY +
                    feature.magneticFieldZ * feature.magneticFieldZ +
                    feature.inclination * feature.inclination +
                    feature.normTrend * feature.normTrend +
                    feature.magneticFieldYTrend * feature.magneticFieldYTrend +
                    feature.magneticFieldZTrend * feature.magneticFieldZTrend +
                    feature.inclinationTrend * feature.inclinationTrend);

            double valueSqrt = Math.sqrt(
                    value[0] * value[0] +
                    value[1] * value[1] +
                    value[2] * value[2] +
                    value[3] * value[3] +
                    trend[0] * trend[0] +
                    trend[1] * trend[1] +
                    trend[2] * trend[2] +
                    trend[3] * trend[3]);

            similarity = dotProduct / (featureSqrt * valueSqrt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return similarity;
    }

    /**
     * The layout of featureData is features (four doubles per feature), then the raster indexed
     * [row][column], then the column count, then the row count.
     */
    public void correct(float[] magVals, float inclinationValue, float[] rMat) {
        // Per-sample path. It ignores the buffers, scores the sample against every feature of the
        // region and, on a strong enough match, nudges the position toward that feature's raster
        // area.
        try {
            // If the array elements are not of the cast types, the exception is caught and the
            // method does nothing.
            Object[] featureData = SiteData.getInstance().getMagneticFeatures(PositionState.getInstance().getRegionId());
            double[] features = (double[])featureData[0];
            int[][] rasters = (int[][])featureData[1];
            int columns = (Integer)featureData[2];
            int rows = (Integer)featureData[3];

            // Raw values are used here without the /50 of preprocess(). They are scaled by 60
            // below, and the inclination stays in radians.
            double magneticFieldNorm = Math.sqrt(magVals[0] * magVals[0] + magVals[1] * magVals[1] + magVals[2] * magVals[2]);
            double magneticFieldX = rMat[0] * magVals[0] + rMat[1] * magVals[1] + rMat[2] * magVals[2];
            double magneticFieldY = rMat[3] * magVals[0] + rMat[4] * magVals[1] + rMat[5] * magVals[2];
            double magneticFieldXY = Math.sqrt(magneticFieldX * magneticFieldX + magneticFieldY * magneticFieldY);
            double magneticFieldZ = rMat[6] * magVals[0] + rMat[7] * magVals[1] + rMat[8] * magVals[2];
            double inclination = inclinationValue;
            
            Logger.log(
                    Logger.LOGGER_TYPE_FILE,
                    "magnetic",
                    String.format(
                            "sample,%f,%f,%f,%f",
                            magneticFieldNorm,
                            magneticFieldZ,
                            magneticFieldXY,
                            inclination));

            // Component order is norm, Z, horizontal magnitude, inclination; the feature columns
            // must use the same order.
            Matrix sample = new Matrix(4, 1);
            sample.set(0, 0, magneticFieldNorm / 60);
            sample.set(1, 0, magneticFieldZ / 60);
            sample.set(2, 0, magneticFieldXY / 60);
            sample.set(3, 0, inclination);

            int size = features.length / 4;
            
            // Jama's Matrix(double[], m) reads the array column-packed, giving 4 rows and one
            // column per feature. A length that is not a multiple of 4 throws and is caught here.
            Matrix standard = new Matrix(features, 4);
            // A size-by-1 column holding 2·fᵢ·s for each feature column fᵢ.
            Matrix m1 = standard.transpose().times(sample).times(2);
            // Squaring each element and then summing each column below gives |fᵢ|².
            Matrix m2 = standard.arrayTimes(standard);
            Matrix m3 = new Matrix(1, size);
            for (int i = 0; i < size; i++) {
            	double sum = m2.get(0, i) + m2.get(1, i) + m2.get(2, i) + m2.get(3, i);
            	m3.set(0, i, sum);
            }
            
            // Score = 2fᵢ·s − |fᵢ|² = |s|² − |s−fᵢ|², so the highest score marks the feature
            // nearest to the sample. Example: |s|²=3 and |s−f|²=1 give a score of 2.
            Matrix r = m1.minus(m3.transpose());
            double[] scores = r.getColumnPackedCopy();
            int featureId = 0;
            double value = 0;
            // Since value starts at 0, only positive scores can be chosen, and on ties the lowest
            // index wins.
            for (int i = 0; i < scores.length; i++) {
            	Logger.log(
                        Logger.LOGGER_TYPE_FILE,
                        "magnetic",
                        String.format("value,%d,%f", i, scores[i]));
            	if (scores[i] > value) {
            		value = scores[i];
            		featureId = i;
            	}
            }
            
            // Scores under 1.6 give no correction.
            if (1.6 > value) {
            	return;
            }
            else {
            	
            	// Ids become 1-based because they are compared with raster cell values.
            	featureId++;
            	double confidence = 2.5 < value ? 2.5 : value; 
            	// The score is clamped to 2.5 and mapped from [1.6,2.5] onto [0,1]. Example: a
            	// score of 2.05 gives (2.05−1.6)/0.9 = 0.5.
            	confidence = (confidence - 1.6) / (2.5 - 1.6);

            	Logger.log(
                        Logger.LOGGER_TYPE_FILE,
                        "magnetic",
                        String.format("feature,%d", featureId));
            	
            	int x = (int)PositionState.getInstance().getX();
            	// The raster row index is the absolute value of Y; calY negates the box centre
            	// back.
            	int y = Math.abs((int)PositionState.getInstance().getY());
            	int pathId = PositionState.getInstance().getPathId();
            	// Half-widths of the search window: 10 columns by 5 rows, turned to 5 by 10 on
            	// paths 1 and 2.
            	int offsetX = 10;
        		int offsetY = 5;
            	if (1 == pathId || 2 == pathId) {
            		offsetX = 5;
            		offsetY = 10;
            	}
            	int x1 = x - offsetX;
            	int y1 = y - offsetY;
            	int x2 = x + offsetX;
            	int y2 = y + offsetY;
            	// The corners are limited to the raster extent before scanning.
            	if (x1 < 0) {
            		x1 = 0;
            	}
            	if (columns < x1) {
            		x1 = columns - 1;
            	}
            	if (x2 < 0) {
            		x2 = 0;
            	}
            	if (columns < x2) {
            		x2 = columns;
            	}
            	if (y1 < 0) {
            		y1 = 0;
            	}
            	if (rows < y1) {
            		y1 = rows - 1;
            	}
            	if (y2 < 0) {
            		y2 = 0;
            	}
            	if (rows < y2) {
            		y2 = rows;
            	}
            	
            	Logger.log(
                        Logger.LOGGER_TYPE_FILE,
                        "magnetic",
                        String.format("bounds-1,%d,%d,%d,%d", x1, y1, x2, y2));
            	
            	// Returns the cells of the window whose value equals featureId.
            	Bounds bounds = this.findFeature(rasters, featureId, x1, y1, x2, y2);
            	// The feature may not occur inside the window; there is then no region to pull toward.
            	if (null == bounds) {
            		return;
            	}
            	Logger.log(
                        Logger.LOGGER_TYPE_FILE,
                        "magnetic",
                        String.format("bounds-2,%d,%d,%d,%d", bounds.topLeftX, bounds.topLeftY, bounds.bottomRightX, bounds.bottomRightY));
            	// Centre of the matched bounding box, in cells.
            	double offX = (bounds.topLeftX + bounds.bottomRightX) / 2.0;
            	double offY = (bounds.topLeftY + bounds.bottomRightY) / 2.0;
            	// The position moves toward the centre by the confidence fraction. Example: X=10,
            	// centre 14, confidence 0.5 give calX=12.
            	double calX = PositionState.getInstance().getX() + (offX - PositionState.getInstance().getX()) * confidence;
            	double calY = PositionState.getInstance().getY() + (-offY - PositionState.getInstance().getY()) * confidence;
            	
            	Logger.log(
                        Logger.LOGGER_TYPE_FILE,
                        "track",
                        String.format(
                                "magnetic,%f,%f,%d,%f",
                                calX,
                                calY,
                                featureId,
                                System.currentTimeMillis() / 1000.0));

                Track track = new Track();
                track.type = Track.TrackType.TrackTypeMagnetic;
                track.x = calX;
                track.y = calY;
                track.confidence = confidence;
                track.timestamp = System.currentTimeMillis();
                this.manager.onMagneticLocationReport(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Scans the half-open rectangle [x1,x2)×[y1,y2) row by row and grows the box around each cell
     * equal to color. It returns null when no cell matches. An out-of-range index is caught, and
     * the box gathered so far is returned.
     */
    public Bounds findFeature(int[][] rasters, int color, int x1, int y1, int x2, int y2) {
    	Bounds bounds = null;
    	try {
    		for (int y = y1; y < y2; y++) {
    			for (int x = x1; x < x2; x++) {
    				int c = rasters[y][x];
    				if (color == c) {
        				if (null != bounds) {
        					if (x < bounds.topLeftX) {
        						bounds.topLeftX = x;
        					}
        					if (y < bounds.topLeftY) {
        						bounds.topLeftY = y;
        					}
        					if (x > bounds.bottomRightX) {
        						bounds.bottomRightX = x;
        					}
        					if (y > bounds.bottomRightY) {
        						bounds.bottomRightY = y;
        					}
        				}
        				else {
        					bounds = new Bounds();
        					bounds.topLeftX = x;
        					bounds.topLeftY = y;
        					bounds.bottomRightX = x;
        					bounds.bottomRightY = y;
        				}
        			}
    			}
    		}
    		
    		if (null != bounds) {
    			// Debug output prints the colour as eight hex digits.
    			Log.d(TAG, String.format("color %08X: (%d, %d)-(%d, %d)", color, bounds.topLeftX, bounds.topLeftY, bounds.bottomRightX, bounds.bottomRightY));
    		}
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return bounds;
    }
}
