package com.fs.dev.risk.alert;

import com.fs.dev.risk.RiskMonitor;
import com.fs.dev.risk.alert.monitor.RKFS002;
import com.fs.dev.risk.alert.monitor.RKFS003;
import com.fs.dev.risk.alert.monitor.RKFS004;

import java.net.URL;

/**
 * The alert program: evaluates the alert expressions over the product's monitors for the cards.
 */
public class RiskAlertMonitor extends RiskMonitor {
	public static void main(String[] args) {
		try {
			new RiskAlertMonitor().runApplication(args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void loading(URL url) throws Exception {
		addMonitor(new RKFS002());
		addMonitor(new RKFS003());
		addMonitor(new RKFS004());
	}
}
