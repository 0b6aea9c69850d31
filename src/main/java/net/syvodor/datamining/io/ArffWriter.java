package net.syvodor.datamining.io;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Writes the header and the data lines of an ARFF file.
 */
public class ArffWriter {
	public final String relation;
	public final ImmutableList<ArffAttribute> attributes;

	public ArffWriter(String relation, ArffAttribute... attributes) {
		this.relation = relation;
		this.attributes = ImmutableList.copyOf(attributes);
	}

	public void writeHeader(Writer w) throws IOException {
		w.write("@relation " + ArffAttribute.quote(relation) + "\n\n");
		for (ArffAttribute attribute : attributes)
			w.write("@attribute " + ArffAttribute.quote(attribute.name) + " " + attribute.type() + "\n");
		w.write("\n@data\n");
	}

	/**
	 * Writes one data line: the values by attribute name, in the attributes' order; a missing one as '?'.
	 */
	public void writeEntry(Writer w, Map<String, Object> values) throws IOException {
		w.write(attributes.stream()
				.map(a -> values.get(a.name) == null ? "?" : a.format(values.get(a.name)))
				.collect(Collectors.joining(",", "", "\n")));
	}
}
