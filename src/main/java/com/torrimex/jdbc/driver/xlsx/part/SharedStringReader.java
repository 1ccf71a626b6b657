/*
 * Creates the shared string pool of a workbook from its xl/sharedStrings.xml part. Each si element
 * becomes one value, at an index equal to its position, made of the text of every t element inside
 * it, so the runs of a rich-text entry are joined; the t elements of phonetic rPh runs are left
 * out. An si with r runs is listed as rich text. A workbook without the part gives an empty pool.
 */
package com.torrimex.jdbc.driver.xlsx.part;

import com.torrimex.jdbc.driver.xls.xls.XlsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class SharedStringReader {

	private static final String RICH_TEXT_RUN_TAG = "r";
	private static final String PHONETIC_RUN_TAG = "rPh";

	private static final String PATH_INSIDE_ZIP = "xl/sharedStrings.xml";

	private static final QName COUNT_QNAME = new QName(SharedString.COUNT_TAG);

	public static SharedString read(XlsFileHelper fileHelper) throws XlsException {
		final Map<Integer, String> values = new LinkedHashMap<>();
		final Set<Integer> richTextIndexes = new HashSet<>();
		// Stays -1 when the root has no count attribute; the number of si elements is taken then.
		int count = -1;
		try {
			final InputStream inputStream = fileHelper.getInputStreamFromZipStream(PATH_INSIDE_ZIP);
			if (inputStream == null) {
				return new SharedString(0, 0, values, richTextIndexes);
			}
			try {
				final XMLEventReader reader = SharedString.createEventReader(inputStream);
				try {
					StringBuilder value = null;
					boolean inValue = false;
					boolean inPhonetic = false;
					while (reader.hasNext()) {
						final XMLEvent event = reader.nextEvent();
						// Matched by local name only, as SharedString matches the root.
						if (event.isStartElement()) {
							final StartElement element = event.asStartElement();
							final String name = element.getName().getLocalPart();
							if (SharedString.ROOT_TAG.equals(name)) {
								final Attribute countAttribute = element.getAttributeByName(COUNT_QNAME);
								if (countAttribute != null) {
									count = Integer.parseInt(countAttribute.getValue());
								}
							} else if (SharedString.ENTRY_TAG.equals(name)) {
								value = new StringBuilder();
							} else if (RICH_TEXT_RUN_TAG.equals(name)) {
								// The entry being read takes the next index, which is the number read so far.
								richTextIndexes.add(values.size());
							} else if (PHONETIC_RUN_TAG.equals(name)) {
								inPhonetic = true;
							} else if (SharedString.VALUE_TAG.equals(name)) {
								inValue = !inPhonetic;
							}
						} else if (event.isEndElement()) {
							final String name = event.asEndElement().getName().getLocalPart();
							if (SharedString.ENTRY_TAG.equals(name)) {
								values.put(values.size(), value.toString());
							} else if (PHONETIC_RUN_TAG.equals(name)) {
								inPhonetic = false;
							} else if (SharedString.VALUE_TAG.equals(name)) {
								inValue = false;
							}
						} else if (inValue && event.isCharacters()) {
							value.append(event.asCharacters().getData());
						}
					}
				} finally {
					reader.close();
				}
			} finally {
				inputStream.close();
			}
		} catch (IOException | XMLStreamException e) {
			throw new XlsException(e);
		}
		return new SharedString(count < 0 ? values.size() : count, values.size(), values, richTextIndexes);
	}
}
