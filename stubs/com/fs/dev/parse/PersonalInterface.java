// Small stand-in for the missing FS framework interface com.fs.dev.parse.PersonalInterface.
package com.fs.dev.parse;

import java.util.Collection;

public interface PersonalInterface {
	String getIdentity();

	ReferenceInterface addReference(String name, ReferenceInterface reference);

	void addReference(String name, Collection<ReferenceInterface> references);

	void addAccordingReference(String command, ReferenceInterface reference);

	Collection<ReferenceInterface> getAccordingReferences(String command);

	void setAccordingTo(String command, Object value);

	Object getAccordingWith(String command);
}
