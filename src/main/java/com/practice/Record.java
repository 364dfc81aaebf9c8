package com.practice;

/**
 * The home grid's attendance tile: the attendance record screen under the name the tile starts.
 */
public class Record extends MyRecord {
}
