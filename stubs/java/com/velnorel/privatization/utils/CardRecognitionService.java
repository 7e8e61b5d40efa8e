// A plain stand-in for the outside business-card recognition (OCR) web service, for the project's
// callers: instead of sending the picture away, it reads the vCard text that the card file carries
// (BEGIN:VCARD ... END:VCARD lines) and answers in the service's JSON form. A file without such text
// is not recognized (null).
package com.velnorel.privatization.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CardRecognitionService {

	/**
	 * @param file       the card picture
	 * @param serviceUrl the service address (not called by the stand-in)
	 * @return the recognized card as JSON, or null when nothing was recognized
	 */
	public static String postFile(File file, String serviceUrl) {
		String text;
		try {
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
		int begin = text.indexOf("BEGIN:VCARD");
		int end = text.indexOf("END:VCARD");
		if (begin < 0 || end < begin) {
			return null;
		}
		JsonObject card = new JsonObject();
		for (String line : text.substring(begin, end).split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String[] keyParts = line.substring(0, colon).split(";");
			String key = keyParts[0].toUpperCase();
			String value = line.substring(colon + 1).trim();
			if ("FN".equals(key)) {
				add(card, "formatted_name", item("item", value));
			} else if ("EMAIL".equals(key)) {
				add(card, "email", item("item", value));
			} else if ("TITLE".equals(key)) {
				add(card, "title", item("item", value));
			} else if ("URL".equals(key)) {
				add(card, "url", item("item", value));
			} else if ("ORG".equals(key)) {
				add(card, "organization", item("name", value.split(";")[0]));
			} else if ("LABEL".equals(key)) {
				add(card, "label", item("address", value));
			} else if ("ADR".equals(key)) {
				// ADR: pobox;ext;street;locality;region;code;country
				String[] parts = value.split(";", -1);
				JsonObject adr = new JsonObject();
				adr.addProperty("street", parts.length > 2 ? parts[2] : "");
				adr.addProperty("locality", parts.length > 3 ? parts[3] : "");
				add(card, "address", adr);
			} else if ("TEL".equals(key)) {
				JsonArray types = new JsonArray();
				for (int i = 1; i < keyParts.length; i++) {
					String p = keyParts[i].toLowerCase();
					if (p.startsWith("type=")) {
						p = p.substring(5);
					}
					for (String t : p.split(",")) {
						types.add("cell".equals(t) ? "cellular" : "fax".equals(t) ? "facsimile" : t);
					}
				}
				JsonObject tel = new JsonObject();
				tel.add("type", types);
				tel.addProperty("number", value);
				add(card, "telephone", tel);
			}
		}
		return card.size() == 0 ? null : card.toString();
	}

	private static JsonObject item(String name, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(name, value);
		return o;
	}

	private static void add(JsonObject card, String key, JsonObject value) {
		if (!card.has(key)) {
			card.add(key, new JsonArray());
		}
		card.getAsJsonArray(key).add(value);
	}
}
