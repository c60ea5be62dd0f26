/*
 * Extends H2's row buffer so strings that start with the Subterra URI prefix are stored as a short
 * dictionary tag plus variable-length ints rather than full text. Every other value goes to the H2
 * superclass. A single static dictionary in the database directory's "dict-uri" folder is shared
 * by every instance, so a tag written by one buffer can be read back by another.
 */
package com.cydevia.platform.sql.internal.h2;

import com.cydevia.platform.sql.internal.SqlModule;

import java.io.File;

import org.h2.store.Data;
import org.h2.store.DataHandler;
import org.h2.value.Value;
import org.h2.value.ValueString;
import org.jetbrains.annotations.NotNull;

public class CydeviaData extends Data {
   @NotNull
   private static final SubterraURIDictionary dict = new SubterraURIDictionary(new File(SqlModule.getDatabaseDir(), "dict-uri"));

	/**
	 * The count must match what writeValue produces: one tag byte plus the length of each varint
	 * after it, or one type byte plus the plain string length. The add call already registers the
	 * URI in the dictionary.
	 */
	public static int getStringLength(ValueString vs) {
		int[] data = dict.add(vs.getString());
		if (data != null) {
			int len = 1;
			for (int i = 1; i < data.length; i++) {
				len += getVarIntLen(data[i]);
			}
			return len;
		} else {
			return 1 + getStringLen(vs.getString());
		}
	}

	@NotNull
	private final SubterraURIDictionary.IntReader reader = new SubterraURIDictionary.IntReader() {
		@Override
		public int read() {
			return readVarInt();
		}
	};

	public CydeviaData(DataHandler handler, byte[] data) {
		super(handler, data);
	}

	@Override
	public void writeValue(Value value) {
		int type = value.getType();
		if (type != Value.STRING) {
			super.writeValue(value);
			return;
		}
		ValueString vs = (ValueString) value;
		int[] data = dict.add(vs.getString());
		if (data != null) {
			writeByte((byte) data[0]);
			for (int i = 1; i < data.length; i++) {
				writeVarInt(data[i]);
			}
		} else {
			writeByte((byte) type);
			writeString(vs.getString());
		}
	}

	@Override
	public Value readValue() {
		Value v;
		byte magic = readByte();
		if (magic == Value.STRING) {
			v = ValueString.get(readString());
		} else {
			String s = dict.get(magic, reader);
			if (s == null) {
				// Steps back over the byte just read so the superclass parses its own type byte
				// from the start.
				pos--;
				return super.readValue();
			}
			v = ValueString.get(s);
		}
		return v;
	}
}
