// Small stand-in for the missing FS framework interface com.fs.dev.parse.RecordSetInterface.
package com.fs.dev.parse;

import java.util.Collection;

public interface RecordSetInterface {
	String[] getFunctions();

	Collection getRecords();

	String getTable();
}
