package game.GPS;

import math.GeoPoint;

// One sample of the position history kept by GpsManager: position, speed,
// course and the time in deciseconds since the program started.
public final class HistoryEntry {
   public GeoPoint point = new GeoPoint();
   public int speed;
   public int course;
   public int time;
}
