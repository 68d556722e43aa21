/*
 * Stands in for the Android Gradle plug-in 3.4's PlainFileGsonTypeAdaptor: writes a File as its
 * path string in JSON and reads it back.
 */
package com.android.build.gradle.internal.cxx.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;

public class PlainFileGsonTypeAdaptor extends TypeAdapter<File> {
	@Override
	public void write(JsonWriter out, File file) throws IOException {
		if (file == null) {
			out.nullValue();
		} else {
			out.value(file.getPath());
		}
	}

	@Override
	public File read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return new File(in.nextString());
	}
}
