/*
 * Supplies fixed descriptive text for this package. fetchDefinition builds the class name followed
 * by a series of labelled change entries, each on its own line with indented detail lines.
 * fetchVersion returns the class name joined with a revision marker.
 */
package com.fs.dev.risk.alert.monitor;

import com.fs.interfaces.VersionDefinitionInterface;

public class Version implements VersionDefinitionInterface {
		public Version() {
		}

		public String fetchDefinition() {
				StringBuffer buffer	= new StringBuffer();
				// Appending the Class object writes its toString form, the word class followed by
				// the fully qualified name, as the first line.
				buffer.append(new StringBuilder().append(Version.class).append("\n").toString());
				buffer.append("FS-20120119-112233 : Start version definition.\n");
				buffer.append("\t - Modified CreditContent, MarketContent, SectorContent, ShareContent by format value in JSON pattern on serialize method.\n");
				buffer.append("\t - Modified MultipleContent calling serialize method instead of toString on EvaluateContent.\n");
				buffer.append("FS-20120121-144040 : Can serialize content to HTML,XML,TEXT and JSON string.\n");
				buffer.append("FS-20120122-145555 : Provide SerializeInterface to format class contents in MultipleContent.\n");
				buffer.append("FS-20120123-100000 : Fixed bug null pointer exception in class contents.\n");
				buffer.append("FS-20120123-101500 : Fixed resolver null pointer exception.\n");
				buffer.append("FS-20120123-172030 : Synchronized list of content in MultipleContent class.\n");
				buffer.append("FS-20120124-151010 : Modified RKFS002 & RKFS004 return ShareContent in SHARE_XXX command.\n");
				buffer.append("FS-20120126-151515 : Modified serialize to HTML content with table format.\n");
				buffer.append("FS-20120126-180000 : Fixed bug command @ RKFS002,RKFS003&RKFS004.\n");
				buffer.append("FS-20120127-161616 : Modified MultipleContent to override equals method.\n");
				return buffer.toString();
		}

		public String fetchVersion() {
				// The revision label here matches the last entry appended by fetchDefinition, so
				// the two texts stay in step only if both are edited together.
				return new StringBuilder().append(Version.class).append("=$Revision: FS-20120127-161616 $\n").toString();
		}
}
