/*
 * Snaps positions from indoor positioning onto straight paths of the current region's site map,
 * and each lookup reads the path map SiteData returns for PositionState's region id.
 * correctPosition(x, y, heading) pulls a point lying farther than a path's width back to that
 * width. addTrack buffers PDR, BT and Wi-Fi tracks, and analyseTrack checks them for one common
 * path id before snapping the stored PositionState point onto that path. Both corrections become
 * map-type Tracks handed to manager when it is set, and each track list is locked on itself.
 */
package com.talbelix.ips;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IndoorMap {
  private static final String TAG = "com.talbelix.ips.IndoorMap";
  public static final String POSITION_REPORT_BROADCAST = "com.talbelix.ips.MagneticLocator.PositionChanged";

  private static IndoorMap instance;
  private Context context;
  /**
   * Each list holds one track type in arrival order; every method that reads or changes a list
   * first synchronizes on that list object.
   */
  private List<Track> pdrTracks = new ArrayList<Track>();
  private List<Track> btTracks = new ArrayList<Track>();
  private List<Track> wifiTracks = new ArrayList<Track>();
  /**
   * Receives each map correction Track; while null, corrections are computed but delivered
   * nowhere.
   */
  public IPSManager manager;
  
  private IndoorMap() {
  }

  public static IndoorMap getInstance() {
    if (instance == null)
      instance = new IndoorMap();

    return instance;
  }

  public void initialize(Context context) {
    this.context = context;
  }

  /**
   * A missing id gives null from the map lookup, and a failing region lookup also ends in null
   * because the exception is only printed.
   */
  public SiteData.Path queryPath(int pathId) {
    SiteData.Path result = null;

    try {
      result = SiteData.getInstance().getPathes(PositionState.getInstance().getRegionId())
          .get(pathId);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Returns the closest line-type path under 20 whose direction lies within about 45 degrees of
   * the heading, either way along it, or null when none qualifies.
   */
  public SiteData.Path queryNearestPath(double x, double y, double heading) {
    SiteData.Path theNearestPath = null;
    double minDistance = 20.0;

    try {
      Map<Integer, SiteData.Path> pathes = SiteData.getInstance().getPathes(
          PositionState.getInstance().getRegionId());

      for (Map.Entry<Integer, SiteData.Path> entry : pathes.entrySet()) {
        SiteData.Path path = entry.getValue();

        // 垂足在直线上的线段
        if (SiteData.Path.PATH_TYPE_LINE == path.type
            && Utility.isPointOnSegment(path.beginX, path.beginY, path.endX,
                path.endY, x, y)) {
          double distance = Utility.distanceFromPointToLine(path.beginX,
              path.beginY, path.endX, path.endY, x, y);

          // This sum equals cos(heading - direction), so |diff| >= 0.707 accepts travel either way
          // along the path: heading 0 against direction π gives -1 and passes, while direction π/2
          // gives 0 and fails.
          double diff = Math.cos(heading) * Math.cos(path.direction)
              + Math.sin(heading) * Math.sin(path.direction);

          if (Math.abs(diff) >= 0.707 && distance < minDistance) {
            minDistance = distance;
            theNearestPath = path;
          }
        }
      }

      return theNearestPath;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return theNearestPath;
  }

  /**
   * The first qualifying path whose distance is under its own width wins at once, in the map's
   * iteration order; otherwise the two nearest under 20 are compared by how well they align with
   * the heading.
   */
  public SiteData.Path queryMostPossiblePath(double x, double y, double heading) {
    SiteData.Path theMostPossiblePath = null;
    double minDistance = 20.0;
    double nextMinDistance = 20.0;

    SiteData.Path theNearestPath = null;
    SiteData.Path theNextNearestPath = null;

    try {
      Map<Integer, SiteData.Path> pathes = SiteData.getInstance().getPathes(
          PositionState.getInstance().getRegionId());

      for (Map.Entry<Integer, SiteData.Path> entry : pathes.entrySet()) {
        SiteData.Path path = entry.getValue();

        if (SiteData.Path.PATH_TYPE_LINE == path.type
            && Utility.isPointOnSegment(path.beginX, path.beginY, path.endX,
                path.endY, x, y)) {
          double distance = Utility.distanceFromPointToLine(path.beginX,
              path.beginY, path.endX, path.endY, x, y);

          if (distance < path.width) {
            theMostPossiblePath = path;
            break;
          }

          // A new minimum demotes the previous nearest to second place, except on the first hit,
          // when both markers still hold 20 and there is no nearest yet.
          if (distance < minDistance) {
            if (minDistance < nextMinDistance) {
              nextMinDistance = minDistance;
              theNextNearestPath = theNearestPath;
            }

            minDistance = distance;
            theNearestPath = path;
          } else if (distance < nextMinDistance) {
            nextMinDistance = distance;
            theNextNearestPath = path;
          }
        }
      }

      // With two candidates, the larger |cos(heading - direction)| wins: heading 0 with nearest
      // direction π/2 scores 0 and next nearest direction π scores 1, so the farther path is
      // chosen.
      if (null == theMostPossiblePath) {
        if (null != theNearestPath && null != theNextNearestPath) {
          double projectLength1 = Math.abs(Math.sin(heading)
              * Math.sin(theNearestPath.direction)
              + Math.cos(theNearestPath.direction) * Math.cos(heading));
          double projectLength2 = Math.abs(Math.sin(heading)
              * Math.sin(theNextNearestPath.direction)
              + Math.cos(theNextNearestPath.direction) * Math.cos(heading));

          if (projectLength1 > projectLength2)
            theMostPossiblePath = theNearestPath;
          else
            theMostPossiblePath = theNextNearestPath;
        } else if (null != theNearestPath)
          theMostPossiblePath = theNearestPath;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return theMostPossiblePath;
  }

  /**
   * Snaps to the path's reverse direction when the two differ by more than about 135 degrees, and
   * to the path direction in every other case; a missing path is printed and the input heading is
   * returned.
   */
  public double correctHeading(int pathId, double heading) {
    double result = heading;

    try {
      SiteData.Path path = queryPath(pathId);
      double refHeading = path.direction;
      double diff = Math.cos(heading) * Math.cos(refHeading)
          + Math.sin(heading) * Math.sin(refHeading);

      if (diff < -0.707) {
        // Wrapped so the result does not exceed π: direction π/2 with heading -π/2 gives 3π/2,
        // which becomes -π/2.
        result = refHeading + Math.PI;

        if (Math.PI < result)
          result -= 2 * Math.PI;
      } else if (diff > 0.707) {
        result = refHeading;
      } else {
        result = refHeading;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Reports only when the point lies farther from the chosen path's line than its width; a point
   * inside the width, or one with no candidate path, produces no report.
   */
  public void correctPosition(double x, double y, double heading) {
    try {
      Logger.log(Logger.LOGGER_TYPE_FILE, "map", String.format(
          "input,%f,%f,%f", x, y, heading));

      // The angle deviation only steers path selection; the reported track keeps the raw heading.
      SiteData.Path possiblePath = queryMostPossiblePath(x, y, heading + PositionState.getInstance().getAngleDeviation());

      if (null != possiblePath) {
        int pathId = possiblePath.pathId;
        Logger.log(
            Logger.LOGGER_TYPE_FILE,
            "map",
            String.format("possible,%d,%f,%f,%f,%f", possiblePath.pathId,
                possiblePath.beginX, possiblePath.beginY, possiblePath.endX,
                possiblePath.endY));

        double x0 = possiblePath.beginX;
        double x1 = possiblePath.endX;
        double y0 = possiblePath.beginY;
        double y1 = possiblePath.endY;
        double xp = x;
        double yp = y;

        double distance = Utility.distanceFromPointToLine(x0, y0, x1, y1, xp, yp);

        if (distance > possiblePath.width) {
          // l is the point's scalar projection along the segment from its begin point, with length
          // as the segment length, so resultX, resultY is the foot of the perpendicular.
          double l = ((xp - x0) * (x1 - x0) + (yp - y0) * (y1 - y0))
              / possiblePath.length;
          double resultX = x0 + (x1 - x0) * l / possiblePath.length;
          double resultY = y0 + (y1 - y0) * l / possiblePath.length;

          // Moving from the foot toward the point by width/distance leaves it width from the line:
          // path (0,0)-(10,0), length 10, width 1 and point (4,3) give foot (4,0), weight 1/3 and
          // result (4,1).
          double weight = possiblePath.width / distance;
          double possibleX = resultX + (xp - resultX) * weight;
          double possibleY = resultY + (yp - resultY) * weight;

          Track track = new Track();
          track.type = Track.TrackType.TrackTypeMap;
          track.x = possibleX;
          track.y = possibleY;
          track.heading = heading;
          track.pathId = pathId;

          if (null != manager)
            manager.onIndoorMapReport(track);

          Logger.log(
              Logger.LOGGER_TYPE_FILE,
              "map",
              String.format("adjust,%f,%f,%f,%d", track.x, track.y,
                  track.heading, possiblePath.pathId));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Takes the larger distance from path2's two endpoints to path1's line, so swapping the
   * arguments can change the result; it is 0 when either path is missing.
   */
  public double distanceBetweenPath(int pathId1, int pathId2) {
    double result = 0;

    try {
      SiteData.Path path1 = queryPath(pathId1);
      SiteData.Path path2 = queryPath(pathId2);

      double beginX1 = path1.beginX;
      double beginY1 = path1.beginY;
      double endX1 = path1.endX;
      double endY1 = path1.endY;

      double beginX2 = path2.beginX;
      double beginY2 = path2.beginY;
      double endX2 = path2.endX;
      double endY2 = path2.endY;

      double distance1 = Utility.distanceFromPointToLine(beginX1, beginY1,
          endX1, endY1, beginX2, beginY2);
      double distance2 = Utility.distanceFromPointToLine(beginX1, beginY1,
          endX1, endY1, endX2, endY2);

      if (distance1 > distance2)
        result = distance1;
      else
        result = distance2;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Tracks of any other type are ignored, and a null type throws in the switch, which is only
   * printed.
   */
  public void addTrack(Track track) {
    try {
      switch (track.type) {
      case TrackTypePDR: {
        synchronized (pdrTracks) {
          pdrTracks.add(track);
        }
      }
        break;

      case TrackTypeBT: {
        synchronized (btTracks) {
          btTracks.add(track);
        }
      }
        break;
      case TrackTypeWifi: {
        synchronized (wifiTracks) {
          wifiTracks.add(track);
        }
      }
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void analyseTrack() {
    try {
      int pdrPathId = analyseTrack(pdrTracks);
      int btPathId = analyseTrack(btTracks);
      int wifiPathId = analyseTrack(wifiTracks);

      // A snap happens when PDR agrees on a non-zero id that BT or Wi-Fi also agrees on, or when
      // PDR alone holds at least 10 agreeing tracks; an exception from the snap skips cleanTrack
      // and the trims, since all steps share one try.
      if ((0 != pdrPathId && (pdrPathId == btPathId || pdrPathId == wifiPathId))
          || (0 != pdrPathId && 10 <= pdrTracks.size())) {
        correctPosition(pdrPathId);
        cleanTrack();
      }
      
      cleanPDRTrack();//实时移除PDR数据帧
      cleanBTTrack();//实时移除超过5秒的BT数据帧
      cleanWifiTrack();//实时移除超过5秒的Wifi数据帧

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void cleanTrack() {
    try {
      synchronized (pdrTracks) {
        pdrTracks.clear();
      }

      synchronized (btTracks) {
        btTracks.clear();
      }

      synchronized (wifiTracks) {
        wifiTracks.clear();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the id shared by all tracks, skipping leading zero ids, or 0 for an empty list or
   * mixed ids: [0, 5, 5] gives 5, while [5, 0] gives 0.
   */
  private int analyseTrack(List<Track> tracks) {
    int result = 0;
    boolean hit = true;
    int lastValue = 0;

    try {
      synchronized (tracks) {
        for (Track track : tracks) {
          int pathId = track.pathId;

          if (0 == lastValue) {
            lastValue = pathId;
          }

          if (lastValue != pathId) {
            hit = false;
            break;
          }
        }
      }

      if (hit) {
        result = lastValue;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  private int analyseBTTrack(List<Track> tracks) {
    return 0;
  }

  /**
   * Removes only one entry, the oldest, per call.
   */
  private void cleanPDRTrack() {//将缓存PDR帧限制在10帧
    try {
      synchronized (pdrTracks) {
        if (10 < pdrTracks.size()) {
          pdrTracks.remove(0);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void cleanBTTrack() {
    try {
      synchronized (btTracks) {
        // 移除的条件
        Iterator<Track> iterator = btTracks.iterator();
        while (iterator.hasNext()) {
          Track track = iterator.next();
          // Track timestamps must be wall-clock milliseconds like System.currentTimeMillis;
          // removing through the iterator allows deletion during the walk.
          if (5000 < System.currentTimeMillis() - track.timestamp) {
            iterator.remove();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void cleanWifiTrack() {
    try {
      synchronized (wifiTracks) {
        // 移除的条件
        Iterator<Track> iterator = wifiTracks.iterator();
        while (iterator.hasNext()) {
          Track track = iterator.next();
          if (5000 < System.currentTimeMillis() - track.timestamp) {
            iterator.remove();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Snaps only when Utility.isPointOnSegment accepts the current point; it has no try of its own,
   * so a missing path throws up to analyseTrack.
   */
  private void correctPosition(int pathId) {
    Map<Integer, SiteData.Path> pathes = SiteData.getInstance().getPathes(
        PositionState.getInstance().getRegionId());
    SiteData.Path path = pathes.get(pathId);

    double x0 = path.beginX;
    double x1 = path.endX;
    double y0 = path.beginY;
    double y1 = path.endY;
    double xp = PositionState.getInstance().getX();
    double yp = PositionState.getInstance().getY();

    if (Utility.isPointOnSegment(x0, y0, x1, y1, xp, yp)) {
      double heading = correctHeading(pathId, PositionState.getInstance().getHeading());
      
      // Same projection as in the public correctPosition, giving the foot of the perpendicular on
      // the path's line.
      double l = ((xp - x0) * (x1 - x0) + (yp - y0) * (y1 - y0)) / path.length;
      double x = x0 + (x1 - x0) * l / path.length;
      double y = y0 + (y1 - y0) * l / path.length;

      Track track = new Track();
      track.x = x;
      track.y = y;
      track.heading = heading;
      track.pathId = pathId;
      track.type = Track.TrackType.TrackTypeMap;

      if (null != manager)
        manager.onIndoorMapReport(track);
    }
  }
}
