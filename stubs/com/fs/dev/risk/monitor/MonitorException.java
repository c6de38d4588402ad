// Small stand-in for the missing FS framework class com.fs.dev.risk.monitor.MonitorException.
package com.fs.dev.risk.monitor;

public class MonitorException extends Exception {
	public MonitorException(String message) {
		super(message);
	}
}
