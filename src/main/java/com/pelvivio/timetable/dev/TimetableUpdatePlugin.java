package com.pelvivio.timetable.dev;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered beside the backup and vault plugins under the name TimetableUpdate; it has no plugin
 * methods yet.
 */
@CapacitorPlugin(name = "TimetableUpdate")
public class TimetableUpdatePlugin extends Plugin {}
