// Small stand-in for the missing FS framework interface com.fs.dev.parse.ReferenceInterface.
package com.fs.dev.parse;

public interface ReferenceInterface {
	Long getReference();

	String getRelation();

	Object getVariant();
}
