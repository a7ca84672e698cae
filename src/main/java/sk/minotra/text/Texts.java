package sk.minotra.text;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import sk.minotra.util.Utils;

// a UTF-8 text file of KEY=text lines, "\n" for a line break; a text's id is its line number from 0, blank lines not counted
public final class Texts {

	private Hashtable byKey = new Hashtable();
	private Vector byId = new Vector();

	public Texts(String path) {
		String[] lines;
		try {
			lines = Utils.readLines(path);
		} catch (IOException e) {
			return;
		}
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int eq = line.indexOf('=');
			String text = Utils.replace("\\n", "\n", line.substring(eq + 1));
			if (eq > 0) {
				byKey.put(line.substring(0, eq), text);
			}
			byId.addElement(text);
		}
	}

	public final String get(String key) {
		return (String) byKey.get(key);
	}

	public final String getById(int id) {
		return (String) byId.elementAt(id);
	}
}
