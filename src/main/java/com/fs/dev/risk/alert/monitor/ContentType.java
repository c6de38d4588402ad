package com.fs.dev.risk.alert.monitor;

/** The forms a content serializes to. */
public enum ContentType {
	HTML, XML, TEXT, JSON, STRING
}
