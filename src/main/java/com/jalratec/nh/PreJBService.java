/*
 * Subclass of UssdMonitorService that adds nothing, so all of its behavior is inherited.
 */
package com.jalratec.nh;

import app.monitor.UssdMonitorService;

public class PreJBService extends UssdMonitorService {
}
