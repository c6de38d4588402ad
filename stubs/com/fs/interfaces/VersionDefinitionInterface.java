// Small stand-in for the missing FS framework interface com.fs.interfaces.VersionDefinitionInterface.
package com.fs.interfaces;

public interface VersionDefinitionInterface {
	String fetchDefinition();

	String fetchVersion();
}
