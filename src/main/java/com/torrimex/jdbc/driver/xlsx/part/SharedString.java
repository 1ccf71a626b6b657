/*
 * Keeps an XLSX shared string pool in memory as two maps, one from index to value and one from
 * value to index, and adds each unseen string at the next index after the existing ones. Write
 * replaces the xl/sharedStrings.xml entry through the file helper. When the pool started empty, it
 * emits the whole pool. Otherwise it streams the stored part and inserts the newer entries before
 * the closing sst tag, with the root counts rewritten. After each successful save,
 * initialUniqueCount moves up to uniqueCount, so the next write appends only entries added after
 * that point.
 */
package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xls.xls.XlsException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Shared string pool for XLSX.
 * <p>
 * Incremental: only new entries ({@code index >= initialUniqueCount}) are
 * appended on {@link #write}. When the pool was initially empty, the whole
 * pool is emitted. Otherwise, the original {@code sharedStrings.xml} part is
 * streamed through verbatim and only the {@code <si>} entries above the
 * initial size are appended. The {@code <sst count=".." uniqueCount="..">}
 * attributes are updated in place.
 * </p>
 */
public class SharedString {

	/**
	 * Total number of string references: addValue increments it on every call, including repeated
	 * values, while uniqueCount is also the next index to hand out.
	 */
	private int count;
	private int uniqueCount;
	/**
	 * Boundary between entries already in the stored part (below it) and entries that write must
	 * still append (at or above it).
	 */
	private int initialUniqueCount;
	/**
	 * Holds only values that can be reused; entries listed as rich text are left out, so addValue
	 * never returns their index for a plain string.
	 */
	private Set<String> knownValues = new HashSet<>();
	/**
	 * Holds every entry, rich text included, so getValue can resolve any index that a cell refers
	 * to.
	 */
	private Map<Integer, String> sharedStringIndexToValue = new LinkedHashMap<>();
	private Map<String, Integer> sharedStringValueToIndex = new LinkedHashMap<>();

	public static final String ROOT_TAG = "sst";
	public static final String ENTRY_TAG = "si";
	public static final String VALUE_TAG = "t";
	public static final String COUNT_TAG = "count";
	public static final String UNIQUE_COUNT_TAG = "uniqueCount";

	private static final String PATH_INSIDE_ZIP = "xl/sharedStrings.xml";

	private final static XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	private final static XMLOutputFactory xmlFactory = XMLOutputFactory.newInstance();

	private static final QName ROOT_QNAME = new QName("http://schemas.openxmlformats.org/spreadsheetml/2006/main", ROOT_TAG);
	private static final QName ENTRY_QNAME = new QName(ENTRY_TAG);
	private static final QName VALUE_QNAME = new QName(VALUE_TAG);

	/**
	 * Immutable events shared by all instances and reused for every entry that is written.
	 */
	private static final StartElement ROOT_START = eventFactory.createStartElement(ROOT_QNAME, null, null);
	private static final Namespace NAMESPACE = eventFactory.createNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
	private static final StartElement ENTRY_START = eventFactory.createStartElement(ENTRY_QNAME, null, null);
	private static final StartElement VALUE_START = eventFactory.createStartElement(VALUE_QNAME, null, null);
	private static final EndElement ROOT_END = eventFactory.createEndElement(ROOT_QNAME, null);
	private static final EndElement ENTRY_END = eventFactory.createEndElement(ENTRY_QNAME, null);
	private static final EndElement VALUE_END = eventFactory.createEndElement(VALUE_QNAME, null);
	/**
	 * Produces xml:space="preserve" on t elements, so spreadsheet readers keep leading and
	 * trailing whitespace.
	 */
	private static final Attribute PRESERVE_SPACE_ATTRIBUTE = eventFactory.createAttribute("xml",
			"http://www.w3.org/XML/1998/namespace", "space", "preserve");

	/**
	 * Builds a shared-string pool from already-read XML content.
	 *
	 * @param count pool {@code count}
	 * @param uniqueCount pool {@code uniqueCount}
	 * @param sharedString index/value map
	 * @param richTextIndexes indexes of {@code <si>} entries with formatted text
	 *        runs ({@code <r>}); those entries are never reused for new
	 *        strings
	 */
	SharedString(int count, int uniqueCount, Map<Integer, String> sharedString, Set<Integer> richTextIndexes) {
		this.count = count;
		this.uniqueCount = uniqueCount;
		this.initialUniqueCount = uniqueCount;
		this.sharedStringIndexToValue.putAll(sharedString);
		for (Map.Entry<Integer, String> entry : sharedString.entrySet()) {
			Integer index = entry.getKey();
			String value = entry.getValue();
			// A rich-text entry's flattened value stays readable by index but is never offered for
			// reuse by value.
			if (richTextIndexes != null && richTextIndexes.contains(index)) {
				continue;
			}
			knownValues.add(value);
			// When several indexes hold the same value, the first one met in the map's iteration
			// order wins; for example, with "a" at 2 and 5 seen in that order, addValue("a")
			// returns 2.
			sharedStringValueToIndex.putIfAbsent(value, index);
		}
	}

	public String getValue(Integer index) {
		return sharedStringIndexToValue.get(index);
	}

	/**
	 * Add the String to the Sharedstring Table.
	 * if the String exist the index of the existing value is return
	 * if not the index of the new value is returned.
	 * Increment count, and uniqueCount for a new value.
	 */
	public int addValue(final String value) {
		// Incremented before the lookup, so duplicates still count; for example, with pool ["a"],
		// addValue("a") returns 0 (count +1, uniqueCount stays 1), then addValue("b") returns 1
		// (uniqueCount becomes 2).
		count++;
		int index;
		if (knownValues.contains(value)) {
			index = sharedStringValueToIndex.get(value).intValue();
		} else {
			knownValues.add(value);
			// The new value takes index uniqueCount, which assumes that indexes 0 to uniqueCount-1
			// are already taken.
			sharedStringIndexToValue.put(uniqueCount, value);
			sharedStringValueToIndex.put(value, uniqueCount);
			index = uniqueCount;
			uniqueCount++;
		}
		return index;
	}

	public int getCount() {
		return count;
	}

	public int getUniqueCount() {
		return uniqueCount;
	}

	public void write(XlsFileHelper fileHelper) throws XlsException {
		try (final XlsFileHelper.TemporaryOutputStream outStream = fileHelper.getEntryTemporaryOutputStream(PATH_INSIDE_ZIP)) {
			final XMLEventWriter writer = xmlFactory.createXMLEventWriter(outStream);
			try {
				if (initialUniqueCount == 0) {
					writeAllEntries(writer);
				} else {
					copyOriginalAndAppendNewEntries(fileHelper, writer);
				}
				writer.flush();
			} finally {
				writer.close();
			}
			outStream.flush();
			// Save commits the temporary stream as the zip entry; nothing replaces the part before
			// this point.
			outStream.save();
			// Reached only after a successful save, so a failed write leaves the boundary in place
			// and a retry appends the same entries again.
			initialUniqueCount = uniqueCount;
		} catch (Exception e) {
			throw new XlsException(e);
		}
	}

	private void writeAllEntries(XMLEventWriter writer) throws XMLStreamException {
		writer.add(ROOT_START);
		writer.add(NAMESPACE);
		// StAX requires attributes to follow their start element directly, before any child
		// content.
		writer.add(eventFactory.createAttribute(COUNT_TAG, String.valueOf(count)));
		writer.add(eventFactory.createAttribute(UNIQUE_COUNT_TAG, String.valueOf(uniqueCount)));
		writeEntries(writer, 0);
		writer.add(ROOT_END);
	}

	private void copyOriginalAndAppendNewEntries(XlsFileHelper fileHelper, XMLEventWriter writer)
			throws Exception {
		final InputStream inputStream = fileHelper.getInputStreamFromZipStream(PATH_INSIDE_ZIP);
		try {
			final XMLEventReader reader = createEventReader(inputStream);
			try {
				while (reader.hasNext()) {
					final XMLEvent event = reader.nextEvent();
					// Matched by local name only, so a prefixed root element is still found.
					if (event.isStartElement() && ROOT_TAG.equals(event.asStartElement().getName().getLocalPart())) {
						writer.add(updateRootCounts(event.asStartElement()));
					} else if (event.isEndElement() && ROOT_TAG.equals(event.asEndElement().getName().getLocalPart())) {
						// New entries go just before the closing tag so that each si element's
						// position still equals its index; for example, with initialUniqueCount 3
						// and uniqueCount 5, indexes 3 and 4 are appended.
						writeEntries(writer, initialUniqueCount);
						writer.add(event);
					} else {
						writer.add(event);
					}
				}
			} finally {
				reader.close();
			}
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Opens the stored part for parsing; SharedStringReader reads it the same way.
	 */
	static XMLEventReader createEventReader(InputStream inputStream) throws XMLStreamException {
		// DTD support and external entities are turned off before the stored part is parsed.
		final XMLInputFactory inFactory = XMLInputFactory.newInstance();
		inFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return inFactory.createXMLEventReader(inputStream);
	}

	/**
	 * Builds a new start element because StAX events cannot be edited. Other attributes and all
	 * namespace declarations are copied, and missing count attributes are added at the end.
	 */
	private StartElement updateRootCounts(StartElement root) {
		final List<Attribute> attributes = new ArrayList<>();
		boolean countFound = false;
		boolean uniqueCountFound = false;

		final Iterator<?> attributeIterator = root.getAttributes();
		while (attributeIterator.hasNext()) {
			final Attribute attribute = (Attribute) attributeIterator.next();
			final String attributeName = attribute.getName().getLocalPart();
			if (COUNT_TAG.equals(attributeName)) {
				// Reuses the original attribute QName, so any prefix on it is kept.
				attributes.add(eventFactory.createAttribute(attribute.getName(), String.valueOf(count)));
				countFound = true;
			} else if (UNIQUE_COUNT_TAG.equals(attributeName)) {
				attributes.add(eventFactory.createAttribute(attribute.getName(), String.valueOf(uniqueCount)));
				uniqueCountFound = true;
			} else {
				attributes.add(attribute);
			}
		}
		if (!countFound) {
			attributes.add(eventFactory.createAttribute(COUNT_TAG, String.valueOf(count)));
		}
		if (!uniqueCountFound) {
			attributes.add(eventFactory.createAttribute(UNIQUE_COUNT_TAG, String.valueOf(uniqueCount)));
		}

		final List<Namespace> namespaces = new ArrayList<>();
		final Iterator<?> namespaceIterator = root.getNamespaces();
		while (namespaceIterator.hasNext()) {
			namespaces.add((Namespace) namespaceIterator.next());
		}

		return eventFactory.createStartElement(root.getName(), attributes.iterator(), namespaces.iterator());
	}

	private void writeEntries(XMLEventWriter writer, int fromIndex) throws XMLStreamException {
		// Covers fromIndex up to uniqueCount-1; when fromIndex equals uniqueCount, nothing is
		// written.
		for (int index = fromIndex; index < uniqueCount; index++) {
			final String value = getValue(index);
			writer.add(ENTRY_START);
			writer.add(VALUE_START);
			if (needsSpacePreservation(value)) {
				// Has to be added right after VALUE_START so that it attaches to the t element and
				// not to later content.
				writer.add(PRESERVE_SPACE_ATTRIBUTE);
			}
			// A null value is written as an empty string.
			writer.add(eventFactory.createCharacters(value != null ? value : ""));
			writer.add(VALUE_END);
			writer.add(ENTRY_END);
		}
	}

	private static boolean needsSpacePreservation(String value) {
		// Checks only the first and last characters; for example, " x" and "x " return true, while
		// "a b", "" and null return false.
		return (value != null) && !value.isEmpty()
				&& (Character.isWhitespace(value.charAt(0)) || Character.isWhitespace(value.charAt(value.length() - 1)));
	}
}
