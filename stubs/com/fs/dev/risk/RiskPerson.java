// Small stand-in for the missing FS framework class com.fs.dev.risk.RiskPerson:
// the card an expression is evaluated for, with the references its functions record.
package com.fs.dev.risk;

import com.fs.dev.parse.CardInterface;
import com.fs.dev.parse.ReferenceInterface;
import com.fs.dev.risk.alert.AlertPerson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RiskPerson implements AlertPerson, CardInterface {
	private final String card;
	private final Map<String, List<ReferenceInterface>> references = new LinkedHashMap<>();
	private final Map<String, List<ReferenceInterface>> accordingReferences = new LinkedHashMap<>();
	private final Map<String, Object> accordings = new LinkedHashMap<>();

	public RiskPerson(String card) {
		this.card = card;
	}

	public String getIdentity() {
		return card;
	}

	public String getCard() {
		return card;
	}

	/** The stand-in knows no marketing of the card. */
	public String getMaketing() {
		return null;
	}

	/** The stand-in knows no group of the card. */
	public String getGroup() {
		return null;
	}

	public synchronized ReferenceInterface addReference(String name, ReferenceInterface reference) {
		references.computeIfAbsent(name, key -> new ArrayList<>()).add(reference);
		return reference;
	}

	public synchronized void addReference(String name, Collection<ReferenceInterface> list) {
		if (list != null) references.computeIfAbsent(name, key -> new ArrayList<>()).addAll(list);
	}

	public synchronized Collection<ReferenceInterface> getReference(String name) {
		return references.get(name);
	}

	public synchronized Map<String, List<ReferenceInterface>> getReferences() {
		return references;
	}

	public synchronized void addAccordingReference(String command, ReferenceInterface reference) {
		accordingReferences.computeIfAbsent(command, key -> new ArrayList<>()).add(reference);
	}

	public synchronized Collection<ReferenceInterface> getAccordingReferences(String command) {
		return accordingReferences.get(command);
	}

	public synchronized void setAccordingTo(String command, Object value) {
		accordings.put(command, value);
	}

	public synchronized Object getAccordingWith(String command) {
		return accordings.get(command);
	}

	public String toString() {
		return "RiskPerson[" + card + "]";
	}
}
